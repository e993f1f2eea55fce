/*
 * Robolectric tests of the settings screen, which MainActivity shows at navigation index 6, and of
 * what it opens: the help and about pages, the stats switch, the social buttons, the ad-free
 * purchase and the feedback form. showSettings keeps the activity, its fragment and the preference
 * list in fields. position, click and row find a preference's row by key and act on it; click
 * returns the intent the tap started. The feedback tests read what the ApiServer received through
 * sent, and restoreApi starts the default server again after each test, so a test may stop it.
 */
package de.sylalix.sylalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import apistub.ApiServer;

import de.sylalix.sylalix.lib.purchase.IabHelper;
import de.sylalix.sylalix.model.purchase.InAppBilling;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestCase {

    private MainActivity main;
    private SettingsFragment settings;
    private ListView list;

    @After
    public void restoreApi() throws Exception {
        startApi(ApiServer.defaultData());
    }

    private void showSettings() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.loadFragmentForIndex(6);
        // loadFragmentForIndex only commits the transaction; idling the main looper runs it, so
        // findFragmentById returns the SettingsFragment and not the start screen.
        shadowOf(main.getMainLooper()).idle();
        settings = (SettingsFragment) main.getFragmentManager().findFragmentById(R.id.content_main);
        list = settings.getView().findViewById(android.R.id.list);
    }

    /**
     * Compares each adapter item by identity with the preference object for key; there is no end
     * check, so a key with no shown row makes getItem be asked past the last row.
     */
    private int position(String key) {
        int i = 0;
        while (list.getAdapter().getItem(i) != settings.findPreference(key)) i++;
        return i;
    }

    /** Taps the row and returns the activity it started. */
    private Intent click(String key) {
        // The position doubles as the id and no row view is passed; getNextStartedActivity gives
        // null when the tap started nothing.
        list.performItemClick(null, position(key), position(key));
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Builds a new row view from the adapter, not the one on screen, so each call shows the stored
     * value of that moment, as the stats test needs after its first click.
     */
    private View row(String key) {
        return list.getAdapter().getView(position(key), null, list);
    }

    @Test
    public void settingsShowUnitVersionAndOpenHelp() {
        showSettings();
        assertEquals("Mengen umrechnen in cl", settings.findPreference("setting_preferred_unit").getSummary().toString());
        assertEquals("Version 1.2.1", settings.findPreference("setting_version").getTitle().toString());
        // Building WebviewActivity from the started intent runs it with exactly the extras the
        // settings screen set.
        WebviewActivity help = Robolectric.buildActivity(WebviewActivity.class, click("setting_help")).setup().get();
        String page = shadowOf((WebView) help.findViewById(R.id.content_webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<title>Hilfe</title>"));
    }

    @Test
    public void unitSummaryFollowsStoredUnitAndAboutLinksOpenPagesOrTheSystem() {
        showSettings();
        ListPreference unit = (ListPreference) settings.findPreference("setting_preferred_unit");
        // Each setValue updates the summary at once: the empty value reads as no conversion, any
        // other value is named in the text.
        unit.setValue("");
        assertEquals("Mengen nicht umrechnen", unit.getSummary().toString());
        unit.setValue("oz");
        assertEquals("Mengen umrechnen in oz", unit.getSummary().toString());

        WebviewActivity about = Robolectric.buildActivity(WebviewActivity.class, click("setting_about")).setup().get();
        WebView web = about.findViewById(R.id.content_webView);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<title>Über sylalix</title>"));
        // Returning true keeps the WebView from loading the link itself; an asset link opens a new
        // WebviewActivity with the url extra, any other link goes to the system as ACTION_VIEW.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/more.html"));
        Intent asset = shadowOf(about).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName() + " file:///android_asset/more.html",
                asset.getComponent().getClassName() + " " + asset.getStringExtra("url"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://sylalix.example/hilfe"));
        Intent other = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://sylalix.example/hilfe", other.getAction() + " " + other.getDataString());
    }

    @Test
    public void switchRowAndSwitchStoreTheSettingAndSocialButtonsSendIntents() {
        showSettings();
        // The first click, on the row's switchPreference area, leaves sending off; a new row then
        // shows the switch unchecked, and a click on the switch itself turns sending on again.
        row("setting_send_stats").findViewById(R.id.switchPreference).performClick();
        assertFalse(App.canSendStats());
        Switch stats = row("setting_send_stats").findViewById(R.id.switchWidget);
        assertFalse(stats.isChecked());
        stats.performClick();
        assertTrue(App.canSendStats());

        ViewGroup social = (ViewGroup) row("setting_social");
        String schemes = "";
        for (int id : new int[] {R.id.social_facebook, R.id.social_twitter, R.id.social_google, R.id.social_mail}) {
            social.findViewById(id).performClick();
            // The social buttons start their activities through the application, so each intent is
            // read from the application's shadow rather than from main's.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The first three intents carry a data URI and add its scheme plus a space; the mail
            // intent has no data and wraps another intent in EXTRA_INTENT, as a chooser does, and
            // adds that intent's action.
            schemes += intent.getData() != null ? intent.getData().getScheme() + " "
                    : ((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction();
        }
        assertEquals("fb twitter gplus " + Intent.ACTION_SEND, schemes);
    }

    @Test
    public void adFreeIsUnpaidOrNotSupportedAndOnceStoredHidesAds() throws Exception {
        showSettings();
        // With billing set up the tap shows no toast and stores false under adfree; the default of
        // true passed to getBoolean shows the key was really written.
        click("setting_adfree");
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(main.getSharedPreferences("de.sylalix.sylalix", 0).getBoolean("adfree", true));
        assertNotNull(settings.findPreference("setting_ads"));

        // InAppBilling keeps its IabHelper in a private field, which reflection replaces before
        // the second tap.
        Field helper = InAppBilling.class.getDeclaredField("helper");
        helper.setAccessible(true);
        helper.set(main.getInAppBilling(), new IabHelper(main, "")); // billing that did not set up
        click("setting_adfree");
        assertEquals("Käufe werden auf diesem Gerät nicht unterstützt.", ShadowToast.getTextOfLatestToast());

        // A new activity has its own fragments array, so index 6 builds a new SettingsFragment
        // that reads the flag stored on the next line and drops the ads preference.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getSharedPreferences("de.sylalix.sylalix", 0).edit().putBoolean("adfree", true).commit();
        main.loadFragmentForIndex(6);
        shadowOf(main.getMainLooper()).idle();
        assertNull(((SettingsFragment) main.getFragmentManager().findFragmentById(R.id.content_main)).findPreference("setting_ads"));
        main.loadFragmentForIndex(5);
        shadowOf(main.getMainLooper()).idle();
        // The favorites screen then gets no ad: its adView container stays empty.
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.adView)).getChildCount());
    }

    private static String sent(String name) {
        // The first body received for feedback is parsed as a query string; a form-encoded body
        // writes spaces as '+', which getQueryParameter keeps, so they become %20 first and "a+b"
        // reads back as "a b".
        return Uri.parse("?" + api.received("/contact/feedback.json").get(0).replace("+", "%20")).getQueryParameter(name);
    }

    private static AlertDialog send(FeedbackActivity form) {
        // Clearing the latest dialog first makes the wait end only on a dialog from this send;
        // waitFor fails after ten seconds without one.
        ShadowAlertDialog.reset();
        form.findViewById(R.id.send_feedback).performClick();
        waitFor("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void feedbackIsSentAndClosesTheForm() {
        showSettings();
        FeedbackActivity form = Robolectric.buildActivity(FeedbackActivity.class, click("setting_feedback")).setup().get();
        ((EditText) form.findViewById(R.id.feedback_message)).setText("Mehr alkoholfreie Drinks");
        ((EditText) form.findViewById(R.id.feedback_mail)).setText("gast@sylalix.example");
        assertTrue(form.findViewById(R.id.send_feedback).isEnabled());

        AlertDialog dialog = send(form);
        assertEquals(form.getString(R.string.feedback_success), shadowOf(dialog).getMessage().toString());
        assertEquals("Mehr alkoholfreie Drinks gast@sylalix.example", sent("message") + " " + sent("from"));
        dialog.dismiss();
        // The form finishes after the success dialog is dismissed; waitFor keeps idling the main
        // looper until it has.
        waitFor("the form to close", form::isFinishing);
    }

    @Test
    public void formLeftWhileSendingTakesTheAnswerQuietly() {
        // Opened directly and destroyed right after the tap, so the answer arrives for a form that
        // is gone.
        ActivityController<FeedbackActivity> form = Robolectric.buildActivity(FeedbackActivity.class).setup();
        ((EditText) form.get().findViewById(R.id.feedback_message)).setText("Mehr Minze");
        ShadowAlertDialog.reset();
        form.get().findViewById(R.id.send_feedback).performClick();
        form.pause().stop().destroy();

        waitFor("the feedback at the API", () -> api.received("/contact/feedback.json").size() == 1);
        // This wait only passes time: for one more second the main looper keeps being idled so the
        // answer's callback can run, and the gone form must show no dialog.
        long answered = System.currentTimeMillis() + 1000;
        waitFor("the answer", () -> System.currentTimeMillis() > answered);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void feedbackFailureKeepsTheFormAndRecipeReportSendsMeta() throws Exception {
        // As a recipe's report opens it: the header names the recipe and goes along as meta.
        String header = App.getAppContext().getString(R.string.feedback_message_header_recipe, "Mojito");
        FeedbackActivity form = Robolectric.buildActivity(FeedbackActivity.class,
                new Intent(App.getAppContext(), FeedbackActivity.class).putExtra("message", header)).setup().get();
        EditText message = form.findViewById(R.id.feedback_message);
        message.setText("Zu wenig Minze");
        // Clearing the text disables the button; setting it again enables it for the sends below.
        message.setText("");
        assertFalse(form.findViewById(R.id.send_feedback).isEnabled());
        message.setText("Zu wenig Minze");

        stopApi();
        AlertDialog failure = send(form);
        assertEquals(form.getString(R.string.feedback_failure), shadowOf(failure).getMessage().toString());
        failure.dismiss();
        // Idling runs whatever the dismiss posted, so the check that the form stays open is not
        // made too early.
        shadowOf(form.getMainLooper()).idle();
        assertFalse(form.isFinishing());
        assertEquals("Zu wenig Minze", message.getText().toString());

        // The first send reached no server, so sent reads this second send, whose meta must equal
        // the recipe header.
        startApi(ApiServer.defaultData());
        send(form);
        assertEquals(header, sent("meta"));
    }
}
