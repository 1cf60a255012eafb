/*
 * Runs a study session of phrase cards. onCreate opens the progress database and reads the
 * progress record into fields. It sets a daily goal of 12 when progress is not suspended, then
 * either shows a phrase or leaves for the menu or result screen. Each phrase runs two countdown
 * timers in turn: the first locks both buttons and then enables next, the second enables check
 * after a longer wait. A check press records a review and may raise the stored level; a next press
 * marks the phrase, advances a turn counter and decides whether to show another phrase, end early
 * with results, or return to the menu.
 */
package com.solretor.beginnerchichewa;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

public class PhraseActivity extends Activity {    


	//common Variables
	private String separator = " ";
	ProgressDatabase db; //Instance of Database class
	CountDownTimer revealTimer;
	CountDownTimer promptTimer;
	/**
	 * 38 means the current phrase has not yet been counted by a check press; the check listener
	 * switches it to 65 after counting, and the next button sets it back to 38.
	 */
	int stage = 38;
	int wordsLearnt = 0;
	/**
	 * Stays 0 unless onCreate finds progress not suspended, in which case it becomes 12.
	 */
	int dailyGoal = 0;
	private AdView adView;
	private String localeCode = "za";
	int lessonIndex = 0;
	int unitIndex = 0;
	/**
	 * Counts next presses; its value selects the turns on which the session may end early.
	 */
	int turnCount = 0;
	String dateFormat = "dd MMMM yyyy";
	/**
	 * Set in onCreate; reviews recorded since this moment decide whether leaving goes to results
	 * or to the menu.
	 */
	long startTime = 0;
	String todayDate = " ";
	long lastSeen = 0;
	long nextReview = 0;
	int shareState = 0;
	int flag = 0;


	//Variables specific for Progress Table
	int rowId = 0;
	int streak = 0;
	long createdAt = 0;
	String extraText = " ";
	long lastAnswered = 0;
	String extraNote = " ";
	int level = 0;
	int savedCount = 0;
	/**
	 * Filled from progress column 4; selects which phrase set is queried and which level window
	 * updateLevel applies.
	 */
	int cardId = 0;
	int repeats = 0;
	int suspended = 0;

	//Specific for Phrase Table
	int phraseId = 0;
	long addedDate = 0;
	String phrase = " ";
	int reps = 0;
	String translation = " ";
	int failCount = 0;
	String pronunciation = " ";
	String example = " ";
	int category = 0;
	long updatedAt = 0;
	long dueDate = 0;
	int easeA = 0;
	int easeB  = 0;
	String comment = " ";
	long lastShown= 0;
	int timesCorrect = 0;
	int wrongCount = 0;
	int sessionCount = 0;


	//Read Progress Table and Retrieve data
	private void readProgress(Cursor cursor){  
		// Each row overwrites the same fields, so only the last row's values remain; an empty
		// cursor leaves earlier values in place, and the cursor is closed either way.
		if (cursor.moveToFirst()) {
			do{
				rowId = cursor.getInt(0);
				createdAt = cursor.getLong(1);
				lastAnswered = cursor.getLong(2);
				level = cursor.getInt(3);
				cardId = cursor.getInt(4);
				streak = cursor.getInt(5);
				extraText = cursor.getString(6);
				extraNote = cursor.getString(7);  
				savedCount = cursor.getInt(8);  
				repeats = cursor.getInt(9);
				suspended = cursor.getInt(10);



			} while(cursor.moveToNext());
		}
		cursor.close();       	
	}

	/**
	 * True about three times in four.
	 */
	public static boolean chance75() {
		return Math.random()<.75;
	}


	//Read Phrase Table and Retrieve data
	private void readPhrase(Cursor cursor){  
		// As with progress, only the last row's values are kept.
		if (cursor.moveToFirst()) {
			do{
				phraseId = cursor.getInt(0);
				phrase = cursor.getString(1);
				translation = cursor.getString(2);
				pronunciation = cursor.getString(3);
				category = cursor.getInt(4);
				dueDate = cursor.getLong(5);
				addedDate = cursor.getLong(6);
				reps = cursor.getInt(7);
				failCount = cursor.getInt(8);
				example = cursor.getString(9);
				updatedAt = cursor.getLong(10);
				easeA = cursor.getInt(11);
				easeB = cursor.getInt(12);
				comment = cursor.getString(13);  
				lastShown = cursor.getLong(14);  
				timesCorrect = cursor.getInt(15);
				wrongCount = cursor.getInt(16);



			} while(cursor.moveToNext());
		}
		cursor.close();
	}

	public static boolean coinFlip() {
		return Math.random()<.5;
	}
	
	private void openDatabase(){
		db = new ProgressDatabase(this);
		db.open();
	}       
	
	private void loadAds(){
		adView = findViewById(R.id.bp_adv);
		adView.loadAd(new AdRequest.Builder().build());
	}  
	
	private void loadProgress(){

		//Create a cursor and do a Query for Progress Table
		readProgress(db.getProgress());
	}
	
	private void loadPhrase(){

		//Create a cursor and do a Query for Phrase Table
		readPhrase(db.getPhrase(new int[] { 90, cardId }));
	}
	
	private void setupNextButton(){
		ImageButton nextButton = findViewById(R.id.lwl_but);
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {    		

				ImageButton checkButton = findViewById(R.id.lwr_but);
				checkButton.setImageResource(R.drawable.ic_purp); 

				// Resetting the stage lets the next check press count the new phrase as learnt.
				stage = 38;
				long reviewCount = db.countReviewsSince(startTime);

				db.updatePhraseStatus(new long[] { 35, phraseId });

				// Drives navigation: an ID from 2 through 937 shows another phrase, and an ID of 1
				// goes to the menu.
				int ID = (int) db.getPhraseCount(cardId);

				// With a goal of 12, turns continue while wordsLearnt is 11 or less; at 12 the
				// session ends below.
				if (wordsLearnt <= dailyGoal-1){

					// On certain turns the session may end early and show the results
					if (  (turnCount > 2) && !((turnCount >= 4) & (turnCount <= 6)) &&  !((turnCount >= 8) & (turnCount <= 12)) && !((turnCount >= 14) & (turnCount <= 20)) &&  !((turnCount >= 22) & (turnCount <= 34)) && !((turnCount >= 36) & (turnCount <= 50)) &&  !((turnCount >= 52) & (turnCount <= 76)) && !((turnCount >= 78) & (turnCount <= 94)) &&  !((turnCount >= 96) & (turnCount <= 99))  ){

						// The outer test lets through only turnCount 3, 7, 13, 21, 35, 51, 77, 95,
						// 100 and values above 100. On turns 35, 51, 77 and 95 a 75% chance
						// decides whether reviews are checked; if any exist, the session ends with
						// results, otherwise the turn advances and another phrase shows.
						if ((turnCount == 35) || (turnCount == 51) || (turnCount == 77) || (turnCount == 95)){
							if (chance75()){

								if (reviewCount < 1){
									turnCount = turnCount + 1;
									if (suspended == 0){
										if ( (ID <= 937) & (ID >= 2) ){
											showPhrase();
										} else if ( (suspended == 0) & (ID ==    1)  ) { 
											goToMenu();
										}
									}

								} else {
									goToResult();
								}

							} else {	
								turnCount = turnCount + 1;
								if (suspended == 0){
									if ( (ID <= 937) & (ID >= 2) ){
										showPhrase();
									} else if ( (suspended == 0) & (ID ==    1)  ) { 
										goToMenu();
									}
								}

							}

						} 

						else if ((turnCount == 3) || (turnCount == 7) || (turnCount == 13) || (turnCount == 21))
						{
							// Turns 3, 7, 13 and 21 use an even chance instead; e.g. at turn 7
							// with two reviews recorded, a true flip goes to results and a false
							// one shows the next phrase as turn 8.
							if (coinFlip()){	
								if (reviewCount < 1){
									turnCount = turnCount + 1;
									if (suspended == 0){
										if ( (ID <= 937) & (ID >= 2) ){
											showPhrase();
										} else if ( (suspended == 0) & (ID ==    1)  ) { 
											goToMenu();
										}
									}
								} else {
									goToResult();
								}

							} else {
								turnCount = turnCount + 1;
								if (suspended == 0){
									if ( (ID <= 937) & (ID >= 2) ){
										showPhrase();
									} else if ( (suspended == 0) & (ID ==    1)  ) { 
										goToMenu();
									}
								}

							}

						}
						else  if (turnCount == 100){
							// Turn 100 ends the session, with results only when at least one
							// review was recorded.
							if (reviewCount >= 1){goToResult();}
							else {goToMenu();}


						}


					} else {
						// Turns the outer test rejects advance and show the next phrase.
						turnCount++;
						if (suspended == 0){
							if ( (ID <= 937) & (ID >= 2) ){
								showPhrase();
							} else if ( (suspended == 0) & (ID ==    1)  ) { 
								goToMenu();
							}
						}

					}




				} else {
					// Goal reached: the session ends.
					if (reviewCount >= 1){goToResult();}
					else {goToMenu();}
				}




			}
		});
	}
	/**
	 * Loads the phrase for the current cardId into the fields and shows it in grey; the prompt
	 * timer started at the end re-arms the buttons.
	 */
	public void showPhrase() { 

		//Calculate session count
		sessionCount++;

		// Set actionBar colour
		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#013E60")));
		shareState = 0 ;

		if (wordsLearnt == 0 )	{ 
			actionBar.setTitle("  New Phrase! "); 
		} 
		else if (wordsLearnt != 0 ) {  
			actionBar.setTitle(wordsLearnt + " words learnt today. ");
		}

		loadPhrase();

		TextView mld_t = findViewById(R.id.mld_t);           
		TextView mld_c = findViewById(R.id.mld_c); 	

		mld_t.setTextColor(getResources().getColor(R.color.grsv));
		mld_c.setTextColor(getResources().getColor(R.color.silv));


		// Smaller text is used when these counters are high, e.g. timesCorrect 6 gives 26 instead
		// of 52.
		if (timesCorrect >=6){
			mld_t.setTextSize(26);
		} else {
			mld_t.setTextSize(52);
		}

		if (wrongCount >=30){
			mld_c.setTextSize(22);
		} else {
			mld_c.setTextSize(26);
		}

		mld_t.setText(phrase);
		mld_c.setText(translation);
		startPromptTimer();

	}





	/**
	 * Locks both buttons for 500 ms, repeating the icon choice on each 100 ms tick.
	 */
	public void startPromptTimer() {

		final ImageButton nextButton = findViewById(R.id.lwl_but);
		final ImageButton checkButton = findViewById(R.id.lwr_but);

		promptTimer = new CountDownTimer(500, 100) {

			public void onTick(long millisUntilFinished) 
			{ 
				// With a goal of 12, wordsLearnt 0 to 10 shows the forward arrow and 11 shows the
				// list icon for the last card.
				int switchToCheck = dailyGoal-2;
				int lastCard = dailyGoal-1;

				if (wordsLearnt <= switchToCheck){
					nextButton.setImageResource(R.drawable.ic_arrow_forward_white_48dp);

				}

				else if (wordsLearnt == lastCard ) {
					nextButton.setImageResource(R.drawable.ic_list_white_48dp);
				}				

				nextButton.setEnabled(false);  

				checkButton.setImageResource(R.drawable.ic_purp);
				checkButton.setEnabled(false);    
			}
			public void onFinish() 
			{  
				nextButton.setEnabled(true); 
				// The next listener is attached only after the lock ends; each phrase attaches a
				// new listener that replaces the previous one.
				setupNextButton();
				startRevealTimer();
			}
		}.start();

	}

	public void startRevealTimer() {

		final ImageButton checkButton = findViewById(R.id.lwr_but);
		// Keeps check disabled for 1500 ms after next is enabled, then gives it the add icon and
		// its listener.
		revealTimer = new CountDownTimer(1500, 100) {

			public void onTick(long millisUntilFinished) 
			{					

				checkButton.setImageResource(R.drawable.ic_purp);
				checkButton.setEnabled(false);

			}
			public void onFinish() {

				checkButton.setImageResource(R.drawable.ic_add_white_48dp);
				checkButton.setEnabled(true);  
				setupCheckButton();  
			}
		}.start();

	}

	public void setupCheckButton(){

		final ImageButton checkButton = findViewById(R.id.lwr_but);
		checkButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Calendar calendar = Calendar.getInstance();
				long currentTime = calendar.getTimeInMillis();

				lastSeen = db.getLastSeenOrder();
				// The review gets an order one past the last seen order, so it follows earlier
				// reviews.
				nextReview = lastSeen + 1;
				// 691200000 ms is eight days; the review row also carries a time one minute ahead
				// and the value 1.
				long day8 = currentTime + 691200000;

				// Only the first check press per phrase adds to wordsLearnt and saves it; later
				// presses on the same phrase only record the review again.
				if (stage == 38){

					db.updateReview(new long[] { phraseId, currentTime, (currentTime + 60*1000), day8, nextReview, 1 });
					wordsLearnt += 1;	
					db.saveWordsLearnt(wordsLearnt); 

					stage = 65; 

				}
				else {
					db.updateReview(new long[] { phraseId, currentTime, (currentTime + 60*1000), day8, nextReview, 1 });
				} 


				//Update new level
				updateLevel();

				// Check icon and black text show the phrase as answered.
				checkButton.setImageResource(R.drawable.ic_check_black_48dp);			


				TextView mld_t = findViewById(R.id.mld_t);           
				TextView mld_c = findViewById(R.id.mld_c); 
				mld_t.setTextColor(getResources().getColor(R.color.black));
				mld_c.setTextColor(getResources().getColor(R.color.black)); 
			}
		});

	}		    


	/**
	 * Each cardId has its own total and window; e.g. cardId 1 with a total of 150 sets level 2,
	 * while 143 or 155 changes nothing. cardId 6 needs exactly 936, and other cardIds are not
	 * handled.
	 */
	public void updateLevel(){

		if (cardId ==  1 ){

			int total = (int) db.getLevel1Total();
			if ( (total <= 154) & (total >= 144) ){
				//Update progress to new level
				db.setLevel( 2 );   
			}		         



		}

		if (cardId == 2){

			int total = (int) db.getLevel2Total();
			if ( (total <= 309) & (total >= 300) ){   
				//Update progress to new level
				db.setLevel( 3 );

			}

		}

		if (cardId == 3){

			int total = (int) db.getLevel3Total();
			if ( (total <= 464) & (total >= 454) ){   
				//Update progress to new level
				db.setLevel( 4 );




			}

		}






		if (cardId == 4){

			int total = (int) db.getLevel4Total();
			if ( (total <= 619) & (total >= 610) ){  
				//Update progress to new level
				db.setLevel( 5 );








			}

		}

		if (cardId == 5){

			int total = (int) db.getLevel5Total();
			if ( (total <= 774) & (total >= 764) ){    
				//Update progress to new level
				db.setLevel( 6 );





			}

		}
		if (cardId == 6){

			int total = (int) db.getLevel6Total();
			if (total == 936) {
				//Update progress to new level
				db.setLevel( 7 );





			}

		}     

	}

	public void checkSpecialCase(){

		if ((suspended == 0) & (cardId == 7)){

			int iD = (int) db.getPhraseCount( cardId );
			if (iD == 937){

			}

		}  


	}

	//Go to MainMenu Activity
	public void goToMenu(){

		// Timers are cancelled first so a pending onFinish cannot enable buttons or start a timer
		// after leaving.
		cancelTimers();
		Intent mainMenuActivity = new Intent(this, MainMenuActivity.class);
		// The flags clear the task, so back from the menu does not return here.
		mainMenuActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(mainMenuActivity);
		finish();

	}

	public void cancelTimers(){

		// The null checks cover leaving before any phrase was shown, when neither timer exists
		// yet.
		if (revealTimer != null) { 
			revealTimer.cancel();  		
		}

		if (promptTimer != null) { 
			promptTimer.cancel(); 
		}

	}
	//Go to Result Activity
	public void goToResult(){

		cancelTimers();
		Bundle extras = new Bundle();
		extras.putIntArray("yk_gx", new int[] { 33, 0, 0 } );

		Intent resultActivity = new Intent(this, ResultActivity.class);
		resultActivity.putExtras(extras);
		resultActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(resultActivity);
		finish();

	}   


	@Override
	public void onBackPressed() {
		// Back behaves like the up button and the save item.
		goToMenu();
	}	 



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.y_bp);

		openDatabase();

		//Implement Back Button Navigation
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		loadAds();

		Calendar c = Calendar.getInstance();
		SimpleDateFormat s = new SimpleDateFormat(dateFormat);
		todayDate  = s.format(c.getTime());
		startTime = c.getTimeInMillis();

		loadProgress();

		// Left at 0 otherwise, so wordsLearnt <= -1 fails and the session goes straight to results
		// or the menu.
		if (suspended == 0){dailyGoal = 12;}

		wordsLearnt = savedCount;

		checkSpecialCase();

		//Read the indices passed with the intent
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry a "bk_gx" int array with at least two elements.
		int[] intArray = extras.getIntArray("bk_gx");
		lessonIndex = intArray[0];
		unitIndex = intArray[1]; 

		int ID = (int) db.getPhraseCount(cardId);

		if (wordsLearnt <= dailyGoal-1){

			if (suspended == 0){
				// Unlike the next button, an ID of 0 rather than 1 leads to the menu here.
				if ( (ID <= 937) & (ID >= 2) ){
					showPhrase();
				} else if ( (suspended == 0) & (ID ==    0)  ) { 
					goToMenu();
				}

			}
		} else {
			long reviewCount = db.countReviewsSince(startTime);
			if (reviewCount >= 1){goToResult();}
			else { goToMenu();}
		}

	}    		                               		

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.bp, menu);
		return true;
	}                                          

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The database opened in onCreate is released with the activity.
		db.close();
		if (adView !=null){adView.destroy();};  
		cancelTimers();

	}

	//On Click Functions
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		int id = item.getItemId();  								

		if(id ==  R.id.bpm_sh)
		{                     

			String shared_message = "";
			// Only while shareState is 0 is a message picked: n is 1 to 6, 1 and 2 quote the
			// current phrase and translation, and 3 to 6 send the store message, two times in
			// three. Otherwise an empty text is shared.
			if (shareState == 0){    
				Random rand = new Random();
				int  n = rand.nextInt(6) + 1;
				if( n == 1 ) {
					shared_message = "I just learnt " +phrase+ " means " + translation + " on Beginner Chichewa App! ";
				}
				else if( n == 2 ) {
					shared_message = "I just learnt on Beginner Chichewa App that " + phrase + " means " + translation;     

				}
				else if( n >= 3 ) {
					shared_message = "Check out Beginner Chichewa on Google Play Store !";     
				}
			} 
			Intent share = new Intent();
			share.setAction(Intent.ACTION_SEND);
			share.putExtra(Intent.EXTRA_TEXT, shared_message );
			share.setType("text/plain");
			startActivity(share);

			handled = true;
		}
		else if(id == R.id.bpm_sv)
		{         

			//Call goToMenu Function  
			goToMenu();

			handled = true;
		}
		else if(id == android.R.id.home)
		{         

			//Call goToMenu Function  
			goToMenu();

			handled = true;
		}    
		else
			handled = super.onOptionsItemSelected(item);

		return handled;
	}    	

	@Override
	protected void onPause() {
		super.onPause();

		//Only pause the AdView if it has been created
		if (adView !=null){adView.pause();};  

		// The database is closed while paused and reopened in onResume; timers are cancelled so no
		// callback queries it in between.
		db.close();    
		cancelTimers();  

	} 

	@Override
	protected void onResume() {
		super.onResume();        	

		// The database is reopened before timers restart, so listeners set up when they finish
		// find it open.
		db.open();

		// Timers cancelled in onPause start again while the check button is still locked.
		if (!findViewById(R.id.lwr_but).isEnabled()) { cancelTimers(); startPromptTimer(); }

		//Only resume the AdView if it has been created
		if (adView !=null){adView.resume();};  

	}        	
}
