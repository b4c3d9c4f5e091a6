// Stand-in for the AppsFlyer SDK (not served by the registries): remembers the settings and the last event in memory, sends nothing.
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib {

    private static String sAppsFlyerKey;
    private static String sCurrencyCode;
    private static String sAppUserId;
    private static String sLastEventName;

    private AppsFlyerLib() {
    }

    public static void setAppsFlyerKey(String key) {
        sAppsFlyerKey = key;
    }

    public static void setCurrencyCode(String currencyCode) {
        sCurrencyCode = currencyCode;
    }

    public static void setAppUserId(String id) {
        sAppUserId = id;
    }

    public static void sendTracking(Context context) {
    }

    public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
        sLastEventName = eventName;
    }

    /** The name of the last event passed to sendTrackingWithEvent, or null. */
    public static String getLastEventName() {
        return sLastEventName;
    }
}
