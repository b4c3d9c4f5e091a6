// Stand-in for Google Analytics (Play services, not served by the registries): keeps the screen name and the last hit in memory; nothing is sent.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final String mTrackingId;
    private String mScreenName;
    private Map<String, String> mLastHit;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = params != null ? new HashMap<>(params) : new HashMap<String, String>();
        if (mScreenName != null && !hit.containsKey("&cd")) {
            hit.put("&cd", mScreenName);
        }
        mLastHit = hit;
    }

    /** The last hit passed to send (keys "&t", "&ec", "&ea", "&el", "&cd"), or null. */
    public Map<String, String> getLastHit() {
        return mLastHit;
    }
}
