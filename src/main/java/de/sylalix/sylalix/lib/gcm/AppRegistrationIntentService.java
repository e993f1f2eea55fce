package de.sylalix.sylalix.lib.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import de.sylalix.sylalix.App;
import de.sylalix.sylalix.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Fetches the GCM registration token, registers it with the app server
 * and subscribes to the GCM topics.
 */
public class AppRegistrationIntentService extends IntentService {

    /**
     * Each entry is subscribed as "/topics/<entry>".
     */
    private static final String[] TOPICS = {"global"};

    public AppRegistrationIntentService() {
        // This only names the worker thread.
        super("Reg2IntentService");
    }

    /**
     * Runs on the IntentService worker thread, so the blocking getToken and subscribe calls are
     * allowed here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Timber.d("GCM onHandleIntent ...");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            InstanceID instanceID = InstanceID.getInstance(this);

            String token = instanceID.getToken(getString(R.string.gcm_id),
                    "GCM", null);
            Timber.i("GCM Registration Token received");

            // The HTTP request finishes before this returns, but its outcome is only logged. So
            // "sentTokenToServer" = true means the token was fetched and the topics were
            // subscribed, not that the server accepted it.
            sendRegistrationToServer(token);
            subscribeTopics(token);
            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
        } catch (Exception e) {
            Timber.d(e, "Failed to complete token refresh");
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }

        // Sent on both success and failure. Receivers must read "sentTokenToServer" to tell which.
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * very basic registration on server via http request with data token, type, name, locale, lang, timezone
     *
     * @param token GCM registration token
     */
    private void sendRegistrationToServer(String token) {
        Timber.d("GCM sendRegistrationToServer ...");

        JSONObject jsonPush = new JSONObject();
        try {
            jsonPush.put("type", "android");
            jsonPush.put("token", token);
            jsonPush.put("name", Build.MODEL);
            // Language and country joined by an underscore, e.g. "de_DE", with "lang" then "de".
            jsonPush.put("locale", this.getResources().getConfiguration().locale.getLanguage() + "_" + this.getResources().getConfiguration().locale.getCountry());
            jsonPush.put("lang", this.getResources().getConfiguration().locale.getLanguage());

            // timezone offset of the device
            DateFormat df = new SimpleDateFormat("ZZZZ", Locale.getDefault());
            // Formats the current moment, so the offset includes daylight saving when it applies.
            String gmt = df.format(System.currentTimeMillis());
            jsonPush.put("timezone", gmt);
        } catch (JSONException ignored) {
        }

        // If the encoding fails, this stays null and the request is still posted.
        StringEntity datEntity = null;
        try {
            datEntity = new StringEntity(jsonPush.toString());
            datEntity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            Log.i("AppRegistrationIntentService", "UTF-8 is unknown");
        }

        // Synchronous on this worker thread: an asynchronous answer would be posted to the
        // worker's loop, which ends with onHandleIntent.
        final AsyncHttpClient client = new SyncHttpClient();
        final String appRequestUrl = App.getAppContext().getString(R.string.app_api);
        final String appKey = App.getAppContext().getString(R.string.app_api_device_key);

        // The device key goes in the query string. The response is only logged and the request is
        // never retried.
        client.post(App.getAppContext(), appRequestUrl + "/push/register.json?key=" + appKey,
                datEntity, "application/json", new TextHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        Timber.i("GCM onSuccess - sendRegistrationToServer / response: " + responseString);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Timber.i("GCM onError - sendRegistrationToServer / response: " + statusCode + " - " + responseString + " - " + throwable);
                    }

                    @Override
                    public void onFinish() {
                        Timber.i("GCM Finished");
                    }
                });
    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        Timber.d("GCM subscribeTopics ...");

        for (String topic : TOPICS) {
            // subscribe blocks. Its IOException reaches onHandleIntent, which then stores the
            // failure.
            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

}
