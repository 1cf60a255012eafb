/*
 * Shows the main menu and starts the phrase screen when its button is pressed. The button sends
 * the extra "bk_gx" as {0, 0}, the same value the tests pass when they open that screen directly.
 */
package com.solretor.beginnerchichewa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class MainMenuActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.y_mm);

		Button start = findViewById(R.id.mm_but);
		start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// PhraseActivity reads the lesson and unit index from "bk_gx"; there is one lesson.
				Intent phraseActivity = new Intent(MainMenuActivity.this, PhraseActivity.class);
				phraseActivity.putExtra("bk_gx", new int[] { 0, 0 });
				startActivity(phraseActivity);
			}
		});
	}
}
