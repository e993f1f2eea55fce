// Stand-in for the Crashlytics kit (crash reporting service, not served here): a kit object
// handed to Fabric.with; it reports nothing.
package com.crashlytics.android;

public class Crashlytics {

    public Crashlytics() {
    }
}
