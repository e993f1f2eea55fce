/*
 * Shows SeasonListFragment in a screen with an up button whose back icon is tinted; pressing that
 * button closes the activity.
 */
package de.sylalix.sylalix;

import android.app.FragmentManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import de.sylalix.sylalix.helper.ImageHelper;

public class SeasonListActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seasonlist);

        // Define the ActionBar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle(R.string.section_season);

        // When tinting returns null, the action bar keeps its default up indicator.
        Drawable drawable = ImageHelper.colorTint(ContextCompat.getDrawable(App.getAppContext(), R.drawable.icon_back), R.color.main_tint);
        if (drawable != null) {
            getSupportActionBar().setHomeAsUpIndicator(drawable);
        }

        FragmentManager fragmentManager = getFragmentManager();
        SeasonListFragment season = new SeasonListFragment();
        // The fragment fills content_seasonlist through the framework FragmentManager.
        fragmentManager.beginTransaction().replace(R.id.content_seasonlist, season).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // Finishing returns to whichever screen started this one.
                this.finish();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

}
