/*
 * Keeps process-wide state for the app as static fields: the application context, the cached
 * analytics tracker, and the in-app billing helper with its request code. onCreate stores the
 * context first, because every static helper here, including the preference checks that decide
 * whether Crashlytics starts, reads it through getAppContext. The screen, status bar and action
 * bar helpers and the settings checks all resolve resources through that stored context.
 * getTracker builds the Piwik tracker lazily and only while statistics are allowed, so callers
 * must handle a null result.
 */
package de.sylalix.sylalix;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import de.sylalix.sylalix.lib.purchase.IabHelper;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.net.MalformedURLException;

import org.piwik.sdk.Piwik;
import org.piwik.sdk.Tracker;

import timber.log.Timber;

public class App extends Application {

    private static IabHelper mHelper;
    private static int mRequestCode;
    private static Tracker mPiwikTracker;

    private static Context _context;

    public void onCreate()
    {
        super.onCreate();

        App.setAppContext(getApplicationContext());

        // Both preference keys default to true when unset, so on a fresh install Crashlytics
        // starts unless the user has turned off both settings.
        if (canSendCrashReports() || App.canSendStats()) {
            Fabric.with(this, new Crashlytics());
        }

        Timber.d("Application created ...");
    }

    public static Context getAppContext() {
        return App._context;
    }

    public static void setAppContext(Context c) {
        App._context = c;
    }

    /**
     * Delegates to the sliding menu of the activity held in MainActivity.activity.
     */
    public static SlidingMenu getSlidingMenu() {
        return MainActivity.activity.getSlidingMenu();
    }

    public static Point getScreenSize() {
        WindowManager wm = (WindowManager) App.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        Display display  = wm.getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        return size;
    }

    public static int getStatusBarHeight() {
        int result = 0;
        int resourceId = App.getAppContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource does not exist, so the height then stays 0.
        if (resourceId > 0) {
            result = App.getAppContext().getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static int getActionBarHeight(){

        TypedArray styledAttrs = App.getAppContext().getTheme().obtainStyledAttributes(
                new int[] { android.R.attr.actionBarSize });
        // Falls back to 0 when the theme does not define actionBarSize; recycle must come after
        // the read because the array cannot be used afterwards.
        int actionBarHeight = (int) styledAttrs.getDimension(0, 0);
        styledAttrs.recycle();

        return actionBarHeight;
    }

    public static File getFilesPath() {
        return App.getAppContext().getFilesDir();
    }

    public static boolean canSendStats() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());

        return preferences.getBoolean("setting_send_stats", true);
    }

    public static boolean canSendCrashReports() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());

        return preferences.getBoolean("setting_send_crashreport", true);
    }

    /**
     * Synchronized so that concurrent first calls create at most one tracker; null is returned
     * when stats are disabled or the URL is malformed, and a null is not cached, so a later call
     * retries.
     */
    synchronized public static Tracker getTracker() {

        if (!App.canSendStats()) {
            return null;
        }

        if (mPiwikTracker != null)
        {
            return mPiwikTracker;
        } else
        {
            try {
                mPiwikTracker = Piwik.getInstance(App.getAppContext()).newTracker("http://stats.example/piwik.php", 5);
                return mPiwikTracker;
            } catch (MalformedURLException e) {
                Timber.w("Piwik url is malformed", e);
                return null;
            }

        }
    }

    /**
     * The billing helper and request code are plain static holders that other code sets and reads;
     * nothing here persists them.
     */
    public static void setIabHelper(IabHelper helper) {
        mHelper = helper;
    }

    public static IabHelper getIabHelper() {
        return mHelper;
    }

    public static void setRequestCode(int intValue) {
        mRequestCode = intValue;
    }

    public static int getRequestCode(){
        return mRequestCode;
    }
}
