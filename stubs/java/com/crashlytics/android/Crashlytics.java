// Stand-in for Crashlytics' com.crashlytics.android.Crashlytics kit: an inert kit object for Fabric.with.
package com.crashlytics.android;

public class Crashlytics {

    public Crashlytics() {
    }
}
