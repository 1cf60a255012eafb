/*
 * Stores learner progress in a SQLite file that holds three tables: one progress row, the phrase
 * list and one review row per phrase. On first creation it seeds the progress row at level 1 and
 * the 16 phrases below at level 1 with status 90. Every query and update method uses the database
 * field, which only open() sets, so open() must be called first and close() afterwards. Each
 * screen that reads progress opens its own instance.
 */
package com.solretor.beginnerchichewa;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;

public class ProgressDatabase extends SQLiteOpenHelper {

	//First phrases, all at level 1: Chichewa, then English
	private static final String[][] PHRASES = {
		{ "Moni", "Hello" },
		{ "Muli bwanji?", "How are you?" },
		{ "Ndili bwino", "I am fine" },
		{ "Zikomo", "Thank you" },
		{ "Zikomo kwambiri", "Thank you very much" },
		{ "Dzina lanu ndani?", "What is your name?" },
		{ "Inde", "Yes" },
		{ "Ayi", "No" },
		{ "Pepani", "Sorry" },
		{ "Tsalani bwino", "Goodbye (to those staying)" },
		{ "Pitani bwino", "Goodbye (to those leaving)" },
		{ "Mwadzuka bwanji?", "Good morning" },
		{ "Madzi", "Water" },
		{ "Chakudya", "Food" },
		{ "Ndi ndalama zingati?", "How much is it?" },
		{ "Sindikudziwa", "I don't know" }
	};

	/**
	 * Set only by open() and left null until then; the tests reach it directly to run their own
	 * SQL.
	 */
	SQLiteDatabase database;

	public ProgressDatabase(Context context) {
		// Version 1 of "progress.db"; onCreate runs only when the file does not exist yet.
		super(context, "progress.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Columns in the order PhraseActivity reads them; card_id is the learner's current level.
		db.execSQL("CREATE TABLE progress (_id INTEGER PRIMARY KEY, created INTEGER, last_answered INTEGER DEFAULT 0,"
				+ " level INTEGER, card_id INTEGER, streak INTEGER DEFAULT 0, text TEXT DEFAULT '', note TEXT DEFAULT '',"
				+ " saved_count INTEGER DEFAULT 0, repeats INTEGER DEFAULT 0, suspended INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE phrase (_id INTEGER PRIMARY KEY, phrase TEXT, translation TEXT, pronunciation TEXT DEFAULT '',"
				+ " level INTEGER, due INTEGER DEFAULT 0, added INTEGER DEFAULT 0, reps INTEGER DEFAULT 0, fails INTEGER DEFAULT 0,"
				+ " example TEXT DEFAULT '', updated INTEGER DEFAULT 0, ease_a INTEGER DEFAULT 0, ease_b INTEGER DEFAULT 0,"
				+ " comment TEXT DEFAULT '', last_shown INTEGER DEFAULT 0, times_correct INTEGER DEFAULT 0,"
				+ " wrong_count INTEGER DEFAULT 0, status INTEGER)");
		db.execSQL("CREATE TABLE review (phrase_id INTEGER PRIMARY KEY, reviewed_at INTEGER, first_due INTEGER,"
				+ " second_due INTEGER, seen_order INTEGER, count INTEGER)");

		// Seeds the single progress row that getProgress, setLevel and saveWordsLearnt act on,
		// with both level and card_id at 1.
		db.execSQL("INSERT INTO progress (created, level, card_id) VALUES (?, ?, ?)",
				new Object[] { System.currentTimeMillis(), 1, 1 });
		for (String[] p : PHRASES) {
			// Every seeded phrase gets status 90, the value getPhraseCount counts, so a fresh
			// database reports 16 at level 1.
			db.execSQL("INSERT INTO phrase (phrase, translation, level, status) VALUES (?, ?, ?, ?)",
					new Object[] { p[0], p[1], 1, 90 });
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void open() {
		database = getWritableDatabase();
	}

	public Cursor getProgress() {
		// The saved count is today's only: on a later day it reads 0.
		Calendar today = Calendar.getInstance();
		// Clears the time fields so the cutoff is today's midnight in the default time zone.
		// Called at 15:30, the cutoff is 00:00 today: a last_answered of 09:00 today returns
		// saved_count, and one of 23:59 yesterday returns 0.
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		// Column order is fixed, because callers read by index: 4 is card_id and 8 is today's
		// count.
		return database.rawQuery("SELECT _id, created, last_answered, level, card_id, streak, text, note,"
				+ " CASE WHEN last_answered >= ? THEN saved_count ELSE 0 END, repeats, suspended FROM progress",
				new String[] { Long.toString(today.getTimeInMillis()) });
	}

	public void setLevel(int level) {
		// Has no WHERE clause, so it sets every progress row, and onCreate inserts only one.
		// card_id always follows level.
		database.execSQL("UPDATE progress SET level = ?, card_id = ?", new Object[] { level, level });
	}

	public void saveWordsLearnt(int wordsLearnt) {
		// Stamps last_answered with the current time, and getProgress compares that against
		// midnight to report the count.
		database.execSQL("UPDATE progress SET saved_count = ?, last_answered = ?",
				new Object[] { wordsLearnt, System.currentTimeMillis() });
	}

	//{status, level}: the last row is the first phrase in stored order
	public Cursor getPhrase(int[] statusAndLevel) {
		// Includes all lower levels. With {90, 1}, every status-90 phrase at level 1 is returned,
		// highest _id first.
		return database.rawQuery("SELECT * FROM phrase WHERE status = ? AND level <= ? ORDER BY _id DESC",
				new String[] { Integer.toString(statusAndLevel[0]), Integer.toString(statusAndLevel[1]) });
	}

	//{status, phraseId}
	public void updatePhraseStatus(long[] statusAndId) {
		// The long[] packs the status at index 0 and the row id at index 1.
		database.execSQL("UPDATE phrase SET status = ? WHERE _id = ?", new Object[] { statusAndId[0], statusAndId[1] });
	}

	public long getPhraseCount(int level) {
		// Counts only status-90 rows up to the level, so marking a phrase with another status
		// lowers it, as from 16 to 15.
		return DatabaseUtils.longForQuery(database, "SELECT COUNT(*) FROM phrase WHERE status = ? AND level <= ?",
				new String[] { "90", Integer.toString(level) });
	}

	//{phraseId, reviewedAt, firstDue, secondDue, order, count}
	public void updateReview(long[] review) {
		// phrase_id is the primary key, so reviewing the same phrase again replaces its row
		// instead of adding one. Values go in the table's column order.
		database.execSQL("INSERT OR REPLACE INTO review VALUES (?, ?, ?, ?, ?, ?)",
				new Object[] { review[0], review[1], review[2], review[3], review[4], review[5] });
	}

	public long getLastSeenOrder() {
		// COALESCE makes an empty review table return 0 instead of null.
		return DatabaseUtils.longForQuery(database, "SELECT COALESCE(MAX(seen_order), 0) FROM review", null);
	}

	public long countReviewsSince(long time) {
		// The bound is inclusive: a review stamped exactly at time is counted.
		return DatabaseUtils.longForQuery(database, "SELECT COUNT(*) FROM review WHERE reviewed_at >= ?",
				new String[] { Long.toString(time) });
	}

	//Phrases reviewed at this level or below
	private long reviewedUpTo(int level) {
		// Joins each review to its phrase, so a review row whose phrase id matches no phrase is
		// not counted.
		return DatabaseUtils.longForQuery(database,
				"SELECT COUNT(*) FROM review JOIN phrase ON phrase._id = review.phrase_id WHERE phrase.level <= ?",
				new String[] { Integer.toString(level) });
	}

	public long getLevel1Total() {
		// The totals are cumulative: getLevel2Total also counts every level-1 review, and so on up
		// to level 6.
		return reviewedUpTo(1);
	}

	public long getLevel2Total() {
		return reviewedUpTo(2);
	}

	public long getLevel3Total() {
		return reviewedUpTo(3);
	}

	public long getLevel4Total() {
		return reviewedUpTo(4);
	}

	public long getLevel5Total() {
		return reviewedUpTo(5);
	}

	public long getLevel6Total() {
		return reviewedUpTo(6);
	}
}
