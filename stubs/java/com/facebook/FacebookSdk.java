// Stand-in for the Facebook Android SDK (not served by the registries): initialization only records that it happened.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
    }
}
