// Stand-in for Google Play services base (not served by the registries): a client that only tracks connect/disconnect.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

    private boolean mConnected;

    GoogleApiClient() {
    }

    public void connect() {
        mConnected = true;
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public static final class Builder {

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
