/*
 * Turns incoming push messages into user notifications. A message with "eventChanged" or
 * "collectionChanged" first marks the cached events or collections as expired, then notifies. Each
 * of these is gated by its own preference, which defaults to on. Any other message shows a general
 * notification, with an optional "title". notifyUser adds the icon, auto-cancel, the default sound
 * and a tap intent that opens MainActivity with the given extras. It then posts the notification
 * under an id per kind of push.
 */
package de.sylalix.sylalix.lib.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import de.sylalix.sylalix.MainActivity;
import de.sylalix.sylalix.R;
import de.sylalix.sylalix.model.Collection;
import de.sylalix.sylalix.model.Event;

import timber.log.Timber;

public class AppGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle bundle) {
        // A message without data is dropped: nothing is logged, marked or shown.
        if (bundle == null) return;

        Timber.d("onMessageReceived data = " + bundle.toString());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // If a message carries both keys, only the event branch runs. With the setting off, the
        // cache is not marked expired either.
        if (bundle.containsKey("eventChanged")) {
            if (sharedPreferences.getBoolean("setting_notify_events", true)) {
                new Event().markAsExpired();
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                        .setContentTitle(getString(R.string.gcm_title_event_changed))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(bundle.getString("message")))
                        .setContentText(bundle.getString("message"));
                Bundle notificationBundle = new Bundle();
                // Passed on to MainActivity as an intent extra when the notification is tapped.
                notificationBundle.putInt("loadFragmentId", 0);
                // A later event push reuses id 10, so it replaces the one still shown.
                notifyUser(notificationBuilder, 10, notificationBundle);
            }
        } else if (bundle.containsKey("collectionChanged")) {
            if (sharedPreferences.getBoolean("setting_notify_collections", true)) {
                // Sets "created" on the cached collection rows to a past date. The next find then
                // sees expired data in isExpiredData and reloads from the API.
                new Collection().markAsExpired();
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                        .setContentTitle(getString(R.string.gcm_title_collection_changed))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(bundle.getString("message")))
                        .setContentText(bundle.getString("message"));
                Bundle notificationBundle = new Bundle();
                notificationBundle.putInt("loadFragmentId", 3);
                notifyUser(notificationBuilder, 11, notificationBundle);
            }
        } else {
            // The title falls back to the default string when the message has no "title".
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle(bundle.getString("title", getString(R.string.gcm_title_default)))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(bundle.getString("message")))
                    .setContentText(bundle.getString("message"));
            // All general pushes share id 1 and carry no extras, so each one replaces the last.
            notifyUser(notificationBuilder, 1, new Bundle());
        }
    }

    private void notifyUser(NotificationCompat.Builder notificationBuilder,
                            int notifyId, Bundle bundle) {
        notificationBuilder.setSmallIcon(R.drawable.icon_notification);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        Intent pushIntent = new Intent(this, MainActivity.class);
        // Tapping clears the app's existing task and starts MainActivity fresh.
        pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        pushIntent.putExtras(bundle);
        // The notification id is the request code, so each kind of push keeps a PendingIntent of
        // its own. FLAG_UPDATE_CURRENT replaces its extras with those of the latest push of that
        // kind.
        PendingIntent pushPendingIntent = PendingIntent.getActivity(this, notifyId, pushIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pushPendingIntent);

        NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id already shown replaces that notification instead of adding one.
        mNotificationManager.notify(notifyId, notificationBuilder.build());
    }

}
