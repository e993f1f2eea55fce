package de.sylalix.sylalix;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import de.sylalix.sylalix.helper.ImageHelper;
import de.sylalix.sylalix.lib.gcm.AppRegistrationIntentService;
import de.sylalix.sylalix.model.purchase.InAppBilling;

/**
 * Launcher. Shows the screen of a navigation index in content_main, keeps NavigationFragment in the
 * left sliding menu and owns the in-app billing. An intent extra "loadFragmentId" (sent by push
 * notifications) picks the first screen.
 */
public class MainActivity extends AppCompatActivity {

    public static MainActivity activity;

    private SlidingMenu slidingMenu;
    private InAppBilling inAppBilling;
    // One instance per navigation index, so a screen shown again keeps its view and data.
    private Fragment[] fragments = new Fragment[7];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_main);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        Drawable menuIcon = ImageHelper.colorTint(ContextCompat.getDrawable(App.getAppContext(), R.drawable.icon_menu), R.color.main_tint);
        getSupportActionBar().setHomeAsUpIndicator(menuIcon);

        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        slidingMenu.setMenu(R.layout.fragment_menu_left);

        inAppBilling = new InAppBilling(this);

        int index = getIntent().getIntExtra("loadFragmentId", 0);
        NavigationFragment navigationFragment = new NavigationFragment();
        navigationFragment.activeItem = index;
        getFragmentManager().beginTransaction().replace(R.id.menu_left, navigationFragment).commit();
        loadFragmentForIndex(index);

        startService(new Intent(this, AppRegistrationIntentService.class));
    }

    /**
     * Index order follows navigation_drawer_items: start, search, suggestions, collections, my bar,
     * favorites, settings. Unknown indexes show the start screen.
     */
    public void loadFragmentForIndex(int index) {
        if (index < 0 || index >= fragments.length) {
            index = 0;
        }
        if (fragments[index] == null) {
            switch (index) {
                case 1: fragments[index] = new SearchFragment(); break;
                case 2: fragments[index] = new SuggestionFragment(); break;
                case 3: fragments[index] = new CollectionsFragment(); break;
                case 4: fragments[index] = new MybarFragment(); break;
                case 5: fragments[index] = new FavoritesFragment(); break;
                case 6: fragments[index] = new SettingsFragment(); break;
                default: fragments[index] = new IndexFragment(); break;
            }
        }
        getFragmentManager().beginTransaction().replace(R.id.content_main, fragments[index]).commit();
        slidingMenu.showContent();
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    public InAppBilling getInAppBilling() {
        return inAppBilling;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            slidingMenu.toggle();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The purchase flow answers here; anything else goes the usual way.
        if (!inAppBilling.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        inAppBilling.destroy();
        super.onDestroy();
    }
}
