/*
 * Shows how many words were learnt today, read once from the progress row when the screen is
 * created.
 */
package com.solretor.beginnerchichewa;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

public class ResultActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.y_rs);

		//Read today's saved count from the Progress Table
		ProgressDatabase db = new ProgressDatabase(this);
		db.open();
		Cursor cursor = db.getProgress();
		// onCreate always inserts a progress row, so moveToFirst has a row to land on.
		cursor.moveToFirst();
		// Index 8 is the CASE column of getProgress, which is already 0 if nothing was saved
		// today.
		int wordsLearnt = cursor.getInt(8);
		// Closes the cursor before the database it reads from.
		cursor.close();
		db.close();

		TextView result = findViewById(R.id.rs_t);
		result.setText(wordsLearnt + " words learnt today.");
	}
}
