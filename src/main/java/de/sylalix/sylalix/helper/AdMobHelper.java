/*
 * Builds an AdMob banner, adds it to a caller's container and returns it, unless the boolean
 * "adfree" in the app's private preferences is true, in which case nothing is added and null is
 * returned. The container's visibility then tracks the load result. showAd and hideAd accept that
 * possibly null result.
 */
package de.sylalix.sylalix.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import de.sylalix.sylalix.App;

import timber.log.Timber;

/**
 * Helper class to display, show and hide an AdView
 */
public class AdMobHelper
{
    /**
     * Display a AdView in the given ViewGroup and return it
     * When Pro-Version (product 'adfree') is available, skip and return null
     * @param container Container to display the ad
     * @return Return an AdView
     */
    public static AdView displayAd (final ViewGroup container, String adUnitId)
    {
        return displayAd(container, adUnitId, AdSize.BANNER);
    }
    public static AdView displayAd (final ViewGroup container, String adUnitId, AdSize size)
    {
        SharedPreferences prefs = App.getAppContext().getSharedPreferences("de.sylalix.sylalix", Context.MODE_PRIVATE);
        // A missing key counts as not ad-free, so ads show by default.
        boolean productAdfree = prefs.getBoolean ("adfree", false);
        if(productAdfree)
        {
            Timber.d("Product 'adfree' is available. Showing NO ads.");
            return null;
        }
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        AdView adView = new AdView(App.getAppContext());
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(size);
        adView.loadAd(adRequestBuilder.build());
        adView.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded ()
            {
                // It is the container that is shown or hidden, not the AdView, so a failed load
                // collapses the whole slot.
                container.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAdFailedToLoad (int errorCode)
            {
                container.setVisibility(View.GONE);
            }
        });
        // Added at once, before any load result arrives; the container stays as it was until a
        // listener call.
        container.addView(adView);
        return adView;
    }

    public static void showAd (AdView adView)
    {
        if(adView != null)
            adView.setVisibility(View.VISIBLE);
    }
    public static void hideAd (AdView adView)
    {
        if(adView != null)
            adView.setVisibility(View.GONE);
    }
}
