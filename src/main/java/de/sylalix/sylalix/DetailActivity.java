/*
 * Shows one recipe's detail screen. onCreate sets the layout and turns the action bar's home
 * button into an up button with the tinted back icon. It then places a new DetailFragment in
 * content_detail, and that fragment reads the recipe from this activity's intent. Tapping up
 * finishes the activity; any other menu item goes to the superclass.
 */
package de.sylalix.sylalix;

import android.app.FragmentManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import de.sylalix.sylalix.helper.ImageHelper;

/**
 * Hosts DetailFragment, which reads the "recipe" extra (JSON text) from this activity's intent.
 */
public class DetailActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // When the tint yields null, the action bar keeps its default up indicator.
        Drawable upArrow = ImageHelper.colorTint(ContextCompat.getDrawable(App.getAppContext(), R.drawable.icon_back), R.color.main_tint);
        if (upArrow != null) {
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }

        FragmentManager fragmentManager = getFragmentManager();
        // Replace rather than add, so content_detail holds a single DetailFragment.
        fragmentManager.beginTransaction().replace(R.id.content_detail, new DetailFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up simply finishes this activity and returns to the list.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
