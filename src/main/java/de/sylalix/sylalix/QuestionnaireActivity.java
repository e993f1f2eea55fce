/*
 * Shows the questionnaire full screen by placing a new QuestionnaireFragment in its container.
 * Pressing back stores the "closed" flag in the "questionnaire" preferences, as the fragment's
 * cancel button does, and then finishes.
 */
package de.sylalix.sylalix;

import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class QuestionnaireActivity extends AppCompatActivity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_questionnaire);
		FragmentManager fragmentManager = getFragmentManager();
		QuestionnaireFragment fragment = new QuestionnaireFragment();
		//insert questionnaire fragment
		fragmentManager.beginTransaction().replace(R.id.content_questionnaire, fragment).commit();
    }

	@Override
	public void onBackPressed() {
		//set closed flag
		SharedPreferences sP = App.getAppContext().getSharedPreferences("questionnaire", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sP.edit();
		edit.putBoolean("closed", true);
		// apply writes to disk in the background, so finishing does not wait for it.
		edit.apply();
		finish();
		super.onBackPressed();
	}
}
