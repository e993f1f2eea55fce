// Stand-in for the Fabric SDK entry point (crash and usage reporting service, not served here):
// only remembers that it was started; nothing leaves the device.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static boolean initialized;

    private Fabric() {
    }

    public static synchronized void with(Context context, Object... kits) {
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
