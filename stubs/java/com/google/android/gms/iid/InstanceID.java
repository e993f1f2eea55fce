// Stand-in for the push SDK's instance id (push service, not served here): makes a random token
// per sender and scope once and keeps it in the app's preferences; no network.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        Context app = context.getApplicationContext();
        return new InstanceID(app != null ? app : context);
    }

    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty() || scope == null || scope.isEmpty()) {
            throw new IllegalArgumentException("Sender and scope are required");
        }
        String key = "token|" + authorizedEntity + "|" + scope;
        synchronized (InstanceID.class) {
            SharedPreferences prefs = context.getSharedPreferences("gcm_instance_id", Context.MODE_PRIVATE);
            String token = prefs.getString(key, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "")
                        + UUID.randomUUID().toString().replace("-", "");
                if (!prefs.edit().putString(key, token).commit()) {
                    throw new IOException("Could not store token");
                }
            }
            return token;
        }
    }
}
