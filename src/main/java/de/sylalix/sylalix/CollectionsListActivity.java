/*
 * Hosts a CollectionsListFragment under an action bar whose tinted back arrow closes the screen.
 * The fragment reads the collection extra from this activity's intent, so the activity must be
 * started with that extra.
 */
package de.sylalix.sylalix;

import android.app.FragmentManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import de.sylalix.sylalix.helper.ImageHelper;

public class CollectionsListActivity extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collectionslist);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Drawable upArrow = ContextCompat.getDrawable(App.getAppContext(), R.drawable.icon_back);
        // The tinted drawable is null-checked before use; without a drawable the action bar keeps
        // its default up indicator.
        upArrow = ImageHelper.colorTint(upArrow, R.color.main_tint);
        if (upArrow != null) {
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }

        FragmentManager fragmentManager =  this.getFragmentManager();
        CollectionsListFragment listFragment = new CollectionsListFragment();
        // replace ensures the container holds only this one list fragment.
        fragmentManager.beginTransaction().replace(R.id.content_collectionslist, listFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button finishes the activity, returning to the screen that started it.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
