/*
 * When the instance ID token is refreshed, starts AppRegistrationIntentService to fetch and
 * register the new token.
 */
package de.sylalix.sylalix.lib.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

import timber.log.Timber;

public class AppInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Timber.d("GCM onTokenRefresh");
        Intent intent = new Intent(this, AppRegistrationIntentService.class);
        startService(intent);
    }

}
