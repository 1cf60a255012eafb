/*
 * Drives the phrase screen, the main menu and the results screen under Robolectric, and checks
 * their effects in the progress database. The test keeps its own ProgressDatabase on the same file
 * as the activity, opened before each test, so it can seed rows and read back what the screen
 * wrote. idle() advances the main looper's clock, which stands in for waiting in real time. The
 * main-screen tests build the activity with the same "bk_gx" extra the menu sends.
 */
package com.solretor.beginnerchichewa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PhraseActivityTest {

	private final ProgressDatabase db = new ProgressDatabase(RuntimeEnvironment.getApplication());

	@Before
	public void openDatabase() {
		db.open();
	}

	/**
	 * Runs the activity through create, start and resume, so the database is open and the unlock
	 * timers are queued.
	 */
	private ActivityController<PhraseActivity> controller() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhraseActivity.class);
		intent.putExtra("bk_gx", new int[] { 0, 0 });
		return Robolectric.buildActivity(PhraseActivity.class, intent).setup();
	}

	private PhraseActivity open() {
		return controller().get();
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static ImageButton button(Activity activity, int id) {
		return activity.findViewById(id);
	}

	private static int image(Activity activity, int id) {
		// Reads back which drawable resource the button's image came from, so the tests can
		// compare icons by id.
		return shadowOf(button(activity, id).getDrawable()).getCreatedFromResId();
	}

	private static String started(Activity activity) {
		// Takes the next intent from the activity's queue of started intents; each call consumes
		// one.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	private int progress(int column) {
		Cursor cursor = db.getProgress();
		cursor.moveToFirst();
		int value = cursor.getInt(column);
		cursor.close();
		return value;
	}

	private void sql(String statement, Object... values) {
		// Takes raw SQL so tests can set columns that ProgressDatabase has no method for.
		db.database.execSQL(statement, values);
	}

	//Phrases at level 1, reviewed long before the screen opened, up to the running total
	private void reviewUpTo(int total) {
		// Adds only the shortfall between the current level-1 review total and the target. Later
		// calls in one test must therefore raise the target: a lower one adds nothing. Ids start
		// at 100 plus the current total so they stay clear of the 16 seeded phrases, and
		// reviewed_at 0 dates every review far in the past.
		db.database.beginTransaction();
		for (long n = db.getLevel1Total(); n < total; n++) {
			sql("INSERT INTO phrase (_id, phrase, translation, level, status) VALUES (?, ?, ?, ?, ?)", 100 + n, "x", "y", 1, 35);
			db.updateReview(new long[] { 100 + n, 0, 0, 0, 0, 1 });
		}
		db.database.setTransactionSuccessful();
		db.database.endTransaction();
	}

	@Test
	public void startOpensPhraseScreenFromLauncher() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.solretor.beginnerchichewa");
		assertEquals(MainMenuActivity.class.getName(), launch.getComponent().getClassName());
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, launch).setup().get();
		menu.findViewById(R.id.mm_but).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(PhraseActivity.class.getName(), intent.getComponent().getClassName());
		PhraseActivity phrase = Robolectric.buildActivity(PhraseActivity.class, intent).setup().get();
		assertEquals("Moni", text(phrase, R.id.mld_t));
	}

	@Test
	public void newPhraseShowsTranslationAndTitle() {
		PhraseActivity first = open();
		assertEquals("Moni", text(first, R.id.mld_t));
		assertEquals("Hello", text(first, R.id.mld_c));
		// With nothing saved today the title greets a new phrase; once 3 are saved, a fresh screen
		// shows the count instead.
		assertEquals("  New Phrase! ", first.getActionBar().getTitle());
		db.saveWordsLearnt(3);
		assertEquals("3 words learnt today. ", open().getActionBar().getTitle());
	}

	@Test
	public void buttonsUnlockInTurn() {
		PhraseActivity activity = open();
		assertFalse(button(activity, R.id.lwl_but).isEnabled());
		// The left button unlocks within 600 ms and the right one by 2100 ms. With 11 words
		// already saved, the left button shows the list icon instead of the arrow.
		idle(600);
		assertTrue(button(activity, R.id.lwl_but).isEnabled());
		assertEquals(R.drawable.ic_arrow_forward_white_48dp, image(activity, R.id.lwl_but));
		assertFalse(button(activity, R.id.lwr_but).isEnabled());
		idle(1500);
		assertTrue(button(activity, R.id.lwr_but).isEnabled());
		assertEquals(R.drawable.ic_add_white_48dp, image(activity, R.id.lwr_but));

		db.saveWordsLearnt(11);
		PhraseActivity lastCard = open();
		idle(600);
		assertEquals(R.drawable.ic_list_white_48dp, image(lastCard, R.id.lwl_but));
	}

	@Test
	public void checkSavesReviewAndCountsWordOnce() {
		PhraseActivity activity = open();
		idle(2100);
		button(activity, R.id.lwr_but).performClick();
		button(activity, R.id.lwr_but).performClick();
		// Subtracting reviewed_at gives the due offsets: 60000 ms is one minute, and 691200000 ms
		// is 8 × 86400000, eight days.
		Cursor review = db.database.rawQuery("SELECT phrase_id, first_due - reviewed_at, second_due - reviewed_at, seen_order"
				+ " FROM review", null);
		review.moveToFirst();
		// Two clicks leave one review row and a count of 1, so a second check neither adds a row
		// nor counts the word again.
		assertEquals(1, review.getCount());
		assertEquals(1, review.getInt(0));
		assertEquals(60000, review.getLong(1));
		assertEquals(691200000, review.getLong(2));
		assertEquals(2, review.getInt(3));
		review.close();
		assertEquals(1, progress(8));
		assertEquals(R.drawable.ic_check_black_48dp, image(activity, R.id.lwr_but));
		assertEquals(Color.BLACK, ((TextView) activity.findViewById(R.id.mld_t)).getCurrentTextColor());
	}

	@Test
	public void checkMovesLevelUpInWindow() {
		// 143 earlier reviews bring the screen's own review to 144, which moves card_id from 1 to
		// 2.
		reviewUpTo(143);
		PhraseActivity activity = open();
		idle(2100);
		button(activity, R.id.lwr_but).performClick();
		assertEquals(2, progress(4));
	}

	@Test
	public void levelWindowsAtTheirEdges() {
		PhraseActivity activity = open();
		// Each case is {starting level, level-1 review total, expected card_id}. At level 1,
		// totals 144 through 154 move to 2, while 143 and 155 stay at 1. At level 6, only 936
		// moves to 7. The totals rise from case to case, so reviewUpTo only ever adds rows.
		int[][] cases = { { 1, 143, 1 }, { 1, 144, 2 }, { 1, 154, 2 }, { 1, 155, 1 }, { 6, 935, 6 }, { 6, 936, 7 }, { 6, 937, 6 } };
		for (int[] c : cases) {
			reviewUpTo(c[1]);
			db.setLevel(c[0]);
			activity.cardId = c[0];
			activity.updateLevel();
			assertEquals("total " + c[1], c[2], progress(4));
		}
	}

	@Test
	public void nextMarksPhraseDoneAndShowsAnother() {
		PhraseActivity activity = open();
		idle(600);
		button(activity, R.id.lwl_but).performClick();
		// Next changes the shown phrase away from status 90, so 15 of the 16 remain, and the next
		// one by id is shown.
		assertEquals(15, db.getPhraseCount(1));
		assertEquals("Muli bwanji?", text(activity, R.id.mld_t));
	}

	@Test
	public void daysGoalEndsSession() {
		// With 11 already saved, one check followed by Next reaches the day's goal: the results
		// screen starts and this one finishes. Opening again the same day goes straight to the
		// menu.
		db.saveWordsLearnt(11);
		PhraseActivity activity = open();
		idle(2100);
		button(activity, R.id.lwr_but).performClick();
		button(activity, R.id.lwl_but).performClick();
		assertEquals(ResultActivity.class.getName(), started(activity));
		assertTrue(activity.isFinishing());

		PhraseActivity reopened = open();
		assertEquals(MainMenuActivity.class.getName(), started(reopened));
	}

	@Test
	public void todaysCountReadsZeroOnLaterDay() {
		db.saveWordsLearnt(5);
		assertEquals(5, progress(8));
		// Moves the stamp back one day, 86400000 ms, past midnight, so the same stored count now
		// reads 0.
		sql("UPDATE progress SET last_answered = last_answered - ?", 86400000);
		assertEquals(0, progress(8));
	}

	@Test
	public void sessionEndsAtResultsOnlyAfterReview() {
		PhraseActivity idle = open();
		idle(600);
		// A high turnCount ends the session. Without any review it leads to the menu, and after a
		// review it leads to the results.
		idle.turnCount = 100;
		button(idle, R.id.lwl_but).performClick();
		assertEquals(MainMenuActivity.class.getName(), started(idle));

		PhraseActivity reviewed = open();
		idle(2100);
		button(reviewed, R.id.lwr_but).performClick();
		reviewed.turnCount = 100;
		button(reviewed, R.id.lwl_but).performClick();
		assertEquals(ResultActivity.class.getName(), started(reviewed));
	}

	@Test
	public void newPhrasesLeftDecideWhereSessionGoes() {
		// Changing the status of ids 1 to 14 leaves 15 and 16 at 90, so id 15 is shown first. Next
		// then goes to the menu. Once id 16 also changes status, a status-90 phrase at level 2
		// still sends a fresh screen to the menu, because it is above the current level.
		for (long id = 1; id <= 14; id++) {
			db.updatePhraseStatus(new long[] { 35, id });
		}
		PhraseActivity activity = open();
		assertEquals("Ndi ndalama zingati?", text(activity, R.id.mld_t));
		idle(600);
		button(activity, R.id.lwl_but).performClick();
		assertEquals(MainMenuActivity.class.getName(), started(activity));

		db.updatePhraseStatus(new long[] { 35, 16 });
		sql("INSERT INTO phrase (phrase, translation, level, status) VALUES (?, ?, ?, ?)", "x", "y", 2, 90);
		assertEquals(MainMenuActivity.class.getName(), started(open()));
	}

	@Test
	public void suspendedProgressEndsAtOnce() {
		// A suspended progress row makes the screen go to the menu on creation, leaving its phrase
		// field as a single space.
		sql("UPDATE progress SET suspended = ?", 1);
		PhraseActivity activity = open();
		assertEquals(MainMenuActivity.class.getName(), started(activity));
		assertEquals(" ", activity.phrase);
	}

	@Test
	public void textSizesFollowAnswerCounts() {
		// 5 correct and 29 wrong give text sizes 52 and 26; 6 correct and 30 wrong shrink them to
		// 26 and 22.
		sql("UPDATE phrase SET times_correct = ?, wrong_count = ? WHERE _id = ?", 5, 29, 1);
		PhraseActivity before = open();
		assertEquals(52f, ((TextView) before.findViewById(R.id.mld_t)).getTextSize(), 0);
		assertEquals(26f, ((TextView) before.findViewById(R.id.mld_c)).getTextSize(), 0);
		sql("UPDATE phrase SET times_correct = ?, wrong_count = ? WHERE _id = ?", 6, 30, 1);
		PhraseActivity after = open();
		assertEquals(26f, ((TextView) after.findViewById(R.id.mld_t)).getTextSize(), 0);
		assertEquals(22f, ((TextView) after.findViewById(R.id.mld_c)).getTextSize(), 0);
	}

	@Test
	public void shareSendsPlainText() {
		PhraseActivity activity = open();
		shadowOf(activity).clickMenuItem(R.id.bpm_sh);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		String message = share.getStringExtra(Intent.EXTRA_TEXT);
		// The shared message may be either of two texts, and both must name the app.
		assertTrue(message, message.contains("Beginner Chichewa")
				&& (message.startsWith("Check out") || message.contains("Moni means Hello")));
	}

	@Test
	public void saveHomeAndBackReturnToMenu() {
		// Save, Home and Back are each checked on a fresh screen. Each must start the menu with
		// FLAG_ACTIVITY_CLEAR_TASK, finish, and leave the left button locked after the unlock
		// delay has passed.
		for (int way = 0; way < 3; way++) {
			PhraseActivity activity = open();
			if (way == 0) {
				shadowOf(activity).clickMenuItem(R.id.bpm_sv);
			} else if (way == 1) {
				shadowOf(activity).clickMenuItem(android.R.id.home);
			} else {
				activity.onBackPressed();
			}
			Intent menu = shadowOf(activity).getNextStartedActivity();
			assertEquals(MainMenuActivity.class.getName(), menu.getComponent().getClassName());
			assertTrue((menu.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
			assertTrue(activity.isFinishing());
			idle(2100);
			assertFalse(button(activity, R.id.lwl_but).isEnabled());
		}
	}

	@Test
	public void pauseAndResumeCloseAndReopenDatabase() {
		ActivityController<PhraseActivity> controller = controller();
		PhraseActivity activity = controller.get();
		assertEquals(activity.findViewById(R.id.bp_adv), ReflectionHelpers.getField(activity, "adView"));
		// Pausing closes the activity's database and holds back the unlocks. Resuming reopens it
		// and schedules them again.
		controller.pause();
		assertFalse(activity.db.database.isOpen());
		idle(2100);
		assertFalse(button(activity, R.id.lwl_but).isEnabled());
		controller.resume();
		assertTrue(activity.db.database.isOpen());
		idle(2100);
		assertTrue(button(activity, R.id.lwr_but).isEnabled());
		controller.pause().stop().destroy();
		assertTrue(activity.isDestroyed());
	}

	@Test
	public void resultsShowTodaysCount() {
		db.saveWordsLearnt(7);
		// Builds the results screen with no extras; it only reads today's count, here 7.
		ResultActivity result = Robolectric.setupActivity(ResultActivity.class);
		assertEquals("7 words learnt today.", text(result, R.id.rs_t));
	}
}
