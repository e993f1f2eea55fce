// Stand-in for Answers (usage reporting service, not served here): keeps the logged events in
// memory while Fabric is started; nothing leaves the device.
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.fabric.sdk.android.Fabric;

public class Answers {

    private static final Answers INSTANCE = new Answers();

    private final List<CustomEvent> events = new ArrayList<>();

    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    public synchronized void logCustom(CustomEvent event) {
        if (Fabric.isInitialized() && event != null) {
            events.add(event);
        }
    }

    public synchronized List<CustomEvent> getLoggedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }
}
