/*
 * Shows the app preferences from R.xml.preferences and keeps two labels current: the
 * preferred-unit summary and the version title. Any preference change while the screen is resumed
 * calls loadPref again, through the listener registered in onResume and removed in onPause. One
 * click listener dispatches help, feedback, about and the ad-free purchase by preference key. If
 * "adfree" is already purchased, the whole ads category is removed instead of wiring up its
 * purchase row.
 */
package de.sylalix.sylalix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import de.sylalix.sylalix.helper.RawHelper;
import de.sylalix.sylalix.lib.purchase.IabHelper;
import de.sylalix.sylalix.lib.purchase.IabResult;
import de.sylalix.sylalix.lib.purchase.Purchase;
import de.sylalix.sylalix.model.purchase.InAppBilling;

import timber.log.Timber;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate, so the fragment never adds action bar items.
		setHasOptionsMenu(false);
		super.onCreate(savedInstanceState);
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.setting_title);

		// Load preferences from resources
		addPreferencesFromResource(R.xml.preferences);
		
		// Runs after addPreferencesFromResource, since it looks up the inflated preferences by
		// key.
		loadPref();
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
       ListView listView = (ListView) view.findViewById(android.R.id.list);
       // Removes the default list padding so the rows reach the edges.
       listView.setPadding(0, 0, 0, 0);
       
       // Listen for click on specific rows to show a WebView or the FeedbackActivity
       findPreference("setting_help").setOnPreferenceClickListener(clickedSetting);
       findPreference("setting_feedback").setOnPreferenceClickListener(clickedSetting);
       findPreference("setting_about").setOnPreferenceClickListener(clickedSetting);

	   // Hide ads button if user purchase the ads free option
	   if (((MainActivity) getActivity()).getInAppBilling().purchasedProduct("adfree")) {
		   PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preferences");
		   PreferenceCategory category = (PreferenceCategory) findPreference("setting_ads");

		   // Removal is skipped if either key is missing from the XML.
		   if (preferenceScreen != null && category != null) {
               preferenceScreen.removePreference(category);
           }
	   }
	   else {
		   // Wired only when not purchased, because otherwise the category holding this row has
		   // been removed.
		   findPreference("setting_adfree").setOnPreferenceClickListener(clickedSetting);
	   }
    }
    
    @Override
    public void onResume() {
        super.onResume();

		try {
			App.getTracker().trackScreenView("/settings");
		} catch (NullPointerException e) {}

		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.setting_title);

        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Every key rebuilds both labels, whichever setting changed.
		loadPref();
    }

    private void loadPref() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        
    	// Edit setting_preferred_unit to append the current value to the label "convert to..."
    	Preference preferredUnit = findPreference("setting_preferred_unit");
    	// "cl" is the default when nothing is stored; an empty stored value means no conversion.
    	String unit = sharedPref.getString("setting_preferred_unit", "cl");
    	
    	if (unit.isEmpty()) {
    		preferredUnit.setSummary(getResources().getString(R.string.setting_preferred_unit_not_convert));
    	} else {
    		preferredUnit.setSummary(getResources().getString(R.string.setting_preferred_unit_convert) + " " + unit);
    	}

    	// Edit setting_version to append the current value (from PackageManager) to "Version ..."
    	Preference version = findPreference("setting_version");
    	String title = getResources().getString(R.string.setting_version);

    	// If the package lookup fails, the title ends as the version label followed by a space and
    	// nothing more.
    	String versionName = "";
    	try {
			versionName = App.getAppContext().getPackageManager().getPackageInfo(App.getAppContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

    	version.setTitle(title + " " + versionName);
    }

    /**
     * Shared by all clickable rows; the key decides which branch runs, and unknown keys only log.
     */
    Preference.OnPreferenceClickListener clickedSetting = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			Log.i("Setting", "clicked on setting: " + preference.getKey());


			if(preference.getKey().equals("setting_help")) {
				Intent intent = new Intent(getActivity(), WebviewActivity.class);
				// The help screen gets the raw resource's text as the "data" extra rather than a
				// resource id.
				intent.putExtra("data", RawHelper.readTextFile(getActivity(), R.raw.help));
				startActivity(intent);

				try {
					App.getTracker().trackScreenView("/settings/help");
				} catch (NullPointerException e) {}
				
			} else if(preference.getKey().equals("setting_feedback")) {
				Intent intent = new Intent(getActivity(), FeedbackActivity.class);
				startActivity(intent);
				
				try {
					App.getTracker().trackScreenView("/settings/feedback");
				} catch (NullPointerException e) {}
				
			} else if(preference.getKey().equals("setting_about")) {
				Intent intent = new Intent(getActivity(), WebviewActivity.class);
				intent.putExtra("data", RawHelper.readTextFile(getActivity(), R.raw.about));
				startActivity(intent);

				try {
					App.getTracker().trackScreenView("/settings/about");
				} catch (NullPointerException e) {}

			} else if(preference.getKey().equals("setting_adfree")) {

				// Only logs the outcome and counts a successful purchase; it does not change the
				// settings screen.
				IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
					@Override
					public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
						if (result.isFailure()) {
							Timber.d("IAB - Error purchasing: " + result);
						} else {
							Timber.d("IAB - Purchased " + purchase.getSku());
							try {
								Answers.getInstance().logCustom(new CustomEvent("PurchasedProVersion"));
							} catch (NullPointerException e) {}

						}
					}
				};

				try {
					App.getTracker().trackScreenView("/settings/adfree");
				} catch (NullPointerException e) {}

				InAppBilling inAppBilling = ((MainActivity) getActivity()).getInAppBilling();
				// The purchase starts only when billing reports it can make purchases; otherwise a
				// short toast says billing is not supported.
				if (inAppBilling.canMakePurchases()) {
					String token = "tokenAdFree";
					String skuId = "adfree";
					inAppBilling.purchaseProduct(skuId, mPurchaseFinishedListener, token);
				} else {
                    Toast.makeText(App.getAppContext(), getResources().getString(R.string.inappbilling_not_supported), Toast.LENGTH_SHORT).show();
				}

			}

			// Returning false does not mark the click as handled.
			return false;
		}

    };
}
