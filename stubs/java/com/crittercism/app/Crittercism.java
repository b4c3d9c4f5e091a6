// Stand-in for the Crittercism crash-report agent: the served agent accepts only app ids of its hosted
// service and then reports to that service, which cannot be reached from here. It only accepts the call.
package com.crittercism.app;

import android.content.Context;

public final class Crittercism {

    private Crittercism() {
    }

    public static void initialize(Context context, String appId) {
    }
}
