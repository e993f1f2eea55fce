// Stand-in for the push SDK's topic subscription (push service, not served here): checks the
// topic and keeps the subscribed topics in the app's preferences; no network.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Subscribing here only records the topic in the app's private preferences and contacts no server,
 * unlike the push SDK, whose subscribe sends a blocking network request.
 */
public class GcmPubSub {

    private static final Pattern TOPIC = Pattern.compile("/topics/[a-zA-Z0-9\\-_.~%]{1,900}");

    private final Context context;

    private GcmPubSub(Context context) {
        this.context = context;
    }

    public static GcmPubSub getInstance(Context context) {
        Context app = context.getApplicationContext();
        return new GcmPubSub(app != null ? app : context);
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (registrationToken == null || registrationToken.isEmpty()) {
            throw new IllegalArgumentException("Invalid registration token: " + registrationToken);
        }
        if (topic == null || !TOPIC.matcher(topic).matches()) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        synchronized (GcmPubSub.class) {
            SharedPreferences prefs = context.getSharedPreferences("gcm_pubsub", Context.MODE_PRIVATE);
            Set<String> topics = new HashSet<>(prefs.getStringSet("topics", new HashSet<String>()));
            topics.add(topic);
            if (!prefs.edit().putStringSet("topics", topics).commit()) {
                throw new IOException("Could not store subscription to " + topic);
            }
        }
    }
}
