/*
 * Hosts the recipe search over the user's bar ingredients as its own screen: onCreate sets the
 * layout, turns on the action bar's up button with a tinted back icon, and puts a new
 * MybarSearchFragment into the content container. The up button finishes the activity, which
 * returns to the screen that opened it.
 */
package de.sylalix.sylalix;

import android.app.FragmentManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import de.sylalix.sylalix.helper.ImageHelper;

public class MybarSearchActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mybarsearchlist);

		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		//Configure ActionBar back Item
		Drawable upArrow = ContextCompat.getDrawable(App.getAppContext(), R.drawable.icon_back);
		upArrow = ImageHelper.colorTint(upArrow, R.color.main_tint);
		// When the tint yields no drawable, the action bar keeps its default up indicator.
		if (upArrow != null) {
			getSupportActionBar().setHomeAsUpIndicator(upArrow);
		}

		FragmentManager fragmentManager = getFragmentManager();
		MybarSearchFragment fragment = new MybarSearchFragment();
		fragmentManager.beginTransaction().replace(R.id.content_mybarsearchlist, fragment).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
