// Stand-in for a Piwik tracker (stats service, not served here): keeps the tracked screen paths
// in memory; nothing leaves the device.
package org.piwik.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Tracker {

    private final List<String> screenViews = new ArrayList<>();

    Tracker() {
    }

    public synchronized void trackScreenView(String path) {
        screenViews.add(path);
    }

    public synchronized List<String> getTrackedScreenViews() {
        return Collections.unmodifiableList(new ArrayList<>(screenViews));
    }
}
