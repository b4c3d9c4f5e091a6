// Stand-in for the Facebook Android SDK app events (not served by the registries): activation is accepted and nothing is sent.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
    }
}
