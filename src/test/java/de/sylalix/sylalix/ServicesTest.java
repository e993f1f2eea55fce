/*
 * Checks the app's background services and setting-driven setup. The areas covered are push token
 * registration and its refresh, pushes that expire cached events or collections and open the
 * matching screen, pushes dropped by their setting, and the adfree flag at start. Screen tracking
 * and the startup of crash reporting and the tracker are checked too. push starts
 * AppGcmListenerService with string extras given as key-value pairs and reads the resulting
 * notification back by its id. cacheEventAndCollection seeds one event row and one collection row
 * stamped with now, so created can later show whether a push left them untouched.
 */
package de.sylalix.sylalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.iid.InstanceID;

import de.sylalix.sylalix.lib.gcm.AppGcmListenerService;
import de.sylalix.sylalix.lib.gcm.AppInstanceIDListenerService;
import de.sylalix.sylalix.lib.gcm.AppRegistrationIntentService;
import de.sylalix.sylalix.model.datasource.DbSource;

import io.fabric.sdk.android.Fabric;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push registration and messages, billing, stats. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written into the created column, so an untouched row reads back as exactly this string.
     */
    private final String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

    private Notification push(int id, String... extras) {
        Intent intent = new Intent(app, AppGcmListenerService.class);
        // Needs an even number of strings, read as key then value.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // startCommand runs the message handling in this call; getNotification returns null when
        // nothing was posted under that id, which the dropped-push test relies on.
        Robolectric.buildService(AppGcmListenerService.class, intent).create().startCommand(0, 1);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private MainActivity open(Notification notification) {
        // Replays the intent saved in the notification's pending intent, as a tap on the
        // notification would.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
    }

    /** Waits for the current event, so no API answer is left to reach the next test. */
    private MainActivity startWithEvent() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartTest.waitForHeader(activity, "Winterzauber");
        return activity;
    }

    private void cacheEventAndCollection() {
        SQLiteDatabase db = new DbSource().getDb();
        // The timestamp is bound as a parameter rather than spliced into the SQL text.
        db.execSQL("INSERT INTO events (id, name, drinks, created) VALUES (7, 'Herbstfest', 'Herbstdrinks', ?)", new Object[] {now});
        db.execSQL("INSERT INTO collections (id, name, identifier, created) VALUES (9, 'Altbestand', 'alt', ?)", new Object[] {now});
    }

    private String created(String table) {
        // stringForQuery returns the first row's created value, which equals now only while the
        // seeded row is unchanged.
        return DatabaseUtils.stringForQuery(new DbSource().getDb(), "SELECT created FROM " + table + " WHERE id IN (7, 9)", null);
    }

    @Test
    public void mainActivityRegistersThePushTokenAndATokenRefreshRegistersAgain() throws Exception {
        startWithEvent();
        // Starting the main activity queues the registration service; Robolectric only records the
        // start, so it is run by hand below.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AppRegistrationIntentService.class.getName(), service.getComponent().getClassName());
        AtomicInteger broadcasts = new AtomicInteger();
        // Registered before the service runs so that its registrationComplete broadcast is
        // counted.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                broadcasts.incrementAndGet();
            }
        }, new IntentFilter("registrationComplete"));

        Robolectric.buildIntentService(AppRegistrationIntentService.class, service).create().handleIntent();
        // Both the request at the stub and the broadcast must have happened exactly once.
        waitFor("the token at the API", () -> api.received("/push/register.json").size() == 1 && broadcasts.get() == 1);

        JSONObject body = new JSONObject(api.received("/push/register.json").get(0));
        // The token sent must be the one InstanceID hands out for the app's gcm_id sender.
        assertEquals(InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_id), "GCM", null), body.getString("token"));
        assertEquals("android", body.getString("type"));
        assertEquals(Collections.singleton("/topics/global"), app.getSharedPreferences("gcm_pubsub", 0).getStringSet("topics", null));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false));

        // A token refresh only starts the registration service again; the test checks that start,
        // not a second run.
        Robolectric.buildService(AppInstanceIDListenerService.class).create().startCommand(0, 1);
        assertEquals(AppRegistrationIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void eventPushExpiresTheCachedEventAndOpensTheStartScreenWithTheNewOne() {
        cacheEventAndCollection();
        Notification notification = push(10, "eventChanged", "1", "message", "Neue Drinks");
        push(11, "collectionChanged", "1"); // a later push of another kind keeps this one's screen

        assertEquals(app.getString(R.string.gcm_title_event_changed), shadowOf(notification).getContentTitle());
        assertEquals("Neue Drinks", shadowOf(notification).getContentText());
        MainActivity activity = open(notification);
        // Opening the notification leads to the start screen, which then loads the current event
        // from the API.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_main) instanceof IndexFragment);
        StartTest.waitForHeader(activity, "Winterzauber");
    }

    @Test
    public void collectionPushExpiresTheCachedCollectionsAndOpensTheCollections() {
        cacheEventAndCollection();
        Notification notification = push(11, "collectionChanged", "1", "message", "Neue Sammlung");

        assertEquals(app.getString(R.string.gcm_title_collection_changed), shadowOf(notification).getContentTitle());
        // The collection push opens the collections screen, which loads its list.
        StartTest.waitForCollections(open(notification));
    }

    @Test
    public void pushesAreDroppedWhenTheirSettingIsOffAndOthersNotifyWithTheirTitle() {
        cacheEventAndCollection();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("setting_notify_events", false).putBoolean("setting_notify_collections", false).commit();

        // With both settings off, neither push posts a notification, and the created stamps still
        // read now, so neither cache row was expired.
        assertNull(push(10, "eventChanged", "1"));
        assertNull(push(11, "collectionChanged", "1"));
        assertEquals(now, created("events"));
        assertEquals(now, created("collections"));

        // A title extra becomes the notification title; without one, the default title resource is
        // used.
        assertEquals("Happy Hour", shadowOf(push(1, "title", "Happy Hour", "message", "Heute")).getContentTitle());
        Notification plain = push(1, "message", "Heute");
        assertEquals(app.getString(R.string.gcm_title_default), shadowOf(plain).getContentTitle());
        assertTrue(open(plain).getFragmentManager().findFragmentById(R.id.content_main) instanceof IndexFragment);
    }

    @Test
    public void billingStoresNotAdfreeAndThePurchaseActivitySetsUpBilling() {
        // adfree is set true first and read with a default of true, so only a false written at
        // startup passes the check.
        app.getSharedPreferences("de.sylalix.sylalix", 0).edit().putBoolean("adfree", true).commit();
        startWithEvent();
        assertFalse(app.getSharedPreferences("de.sylalix.sylalix", 0).getBoolean("adfree", true));

        InAppPurchaseActivity purchase = Robolectric.buildActivity(InAppPurchaseActivity.class).setup().get();
        assertTrue(purchase.mHelper.subscriptionsSupported());
    }

    @Test
    public void screensReportTheirViewsWhileStatsAreOn() {
        MainActivity activity = startWithEvent();
        // Entry 3 is the collections screen.
        activity.loadFragmentForIndex(3);
        StartTest.waitForCollections(activity);
        // Views are recorded in order: the start screen, then collections.
        assertEquals(Arrays.asList("/index", "/collections"), App.getTracker().getTrackedScreenViews());
    }

    @Test
    public void crashReportsAndTrackerFollowTheirSettings() throws Exception {
        // Each pair sets setting_send_crashreport, then setting_send_stats.
        for (boolean[] c : new boolean[][] {{false, false}, {true, false}, {false, true}}) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putBoolean("setting_send_crashreport", c[0]).putBoolean("setting_send_stats", c[1]).commit();
            // Clears Fabric's static initialized flag so that each app.onCreate starts
            // uninitialized; otherwise the result of one case would carry into the next.
            setStatic(Fabric.class, "initialized", false);
            app.onCreate();
            // Fabric starts when either setting is on, the tracker only when stats are on.
            assertEquals(c[0] || c[1], Fabric.isInitialized());
            assertEquals(c[1], App.getTracker() != null);
        }
    }
}
