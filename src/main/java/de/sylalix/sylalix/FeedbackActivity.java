/*
 * Shows the feedback screen as a full activity. It sets up the action bar with a tinted back
 * arrow, places a FeedbackFragment in the content_feedback container, and closes itself when the
 * home button is tapped.
 */
package de.sylalix.sylalix;

import android.app.FragmentManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import de.sylalix.sylalix.helper.ImageHelper;

public class FeedbackActivity extends AppCompatActivity {
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_feedback);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);
    // The tint helper may yield null, for instance when the drawable cannot be loaded. In that
    // case the platform's default up indicator is kept.
    Drawable homeIcon = ImageHelper.colorTint(ContextCompat.getDrawable(App.getAppContext(), R.drawable.icon_back), R.color.main_tint);
    if (homeIcon != null) {
      getSupportActionBar().setHomeAsUpIndicator(homeIcon);
    }

    FragmentManager fragmentManager = getFragmentManager();
    FeedbackFragment feedbackFragment = new FeedbackFragment();
    // Using replace rather than add leaves only one feedback form in the container.
    fragmentManager.beginTransaction().replace(R.id.content_feedback, feedbackFragment).commit();
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The up button finishes this activity and returns to whatever screen opened it.
      case android.R.id.home:
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }
}
