// Stand-in for the Piwik SDK entry point (stats service, not served here): hands out trackers
// for a checked URL; nothing leaves the device.
package org.piwik.sdk;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;

public class Piwik {

    private static Piwik instance;

    private Piwik() {
    }

    public static synchronized Piwik getInstance(Context context) {
        if (instance == null) {
            instance = new Piwik();
        }
        return instance;
    }

    public Tracker newTracker(String url, int siteId) throws MalformedURLException {
        new URL(url);
        return new Tracker();
    }
}
