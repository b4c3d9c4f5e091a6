// Stand-in for Firebase Cloud Messaging (not served by the registries): a delivered message (sender, data map, optional notification), built from a Bundle or with Builder.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private static final String KEY_FROM = "from";
    private static final String KEY_TITLE = "gcm.notification.title";
    private static final String KEY_BODY = "gcm.notification.body";

    private final String mFrom;
    private final Map<String, String> mData;
    private final Notification mNotification;

    /**
     * Reads a message as the device delivers it: "from" is the sender, "gcm.notification.title" and
     * "gcm.notification.body" make the notification (absent when neither is present), and every
     * other String entry not starting with "google." or "gcm." goes to getData().
     */
    public RemoteMessage(Bundle bundle) {
        mFrom = bundle.getString(KEY_FROM);
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.equals(KEY_FROM) && !key.equals("message_type")
                    && !key.equals("collapse_key") && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                data.put(key, (String) value);
            }
        }
        mData = Collections.unmodifiableMap(data);
        String title = bundle.getString(KEY_TITLE);
        String body = bundle.getString(KEY_BODY);
        mNotification = (title != null || body != null) ? new Notification(title, body) : null;
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {

        private final String mTitle;
        private final String mBody;

        Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }

    /** For tests and device stand-ins: new Builder(from).addData(k, v).setNotification(title, body).build(). */
    public static class Builder {

        private final Bundle mBundle = new Bundle();

        public Builder(String from) {
            mBundle.putString(KEY_FROM, from);
        }

        public Builder addData(String key, String value) {
            mBundle.putString(key, value);
            return this;
        }

        public Builder setNotification(String title, String body) {
            mBundle.putString(KEY_TITLE, title);
            mBundle.putString(KEY_BODY, body);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(mBundle);
        }
    }
}
