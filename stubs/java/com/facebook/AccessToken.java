// Stand-in for the Facebook Android SDK (not served by the registries): an access token; the current one lives in memory only.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

    private static AccessToken sCurrentAccessToken;

    private final String mToken;
    private final String mUserId;
    private final Set<String> mPermissions;

    public AccessToken(String token, String userId, Collection<String> permissions) {
        mToken = token;
        mUserId = userId;
        mPermissions = Collections.unmodifiableSet(
                permissions != null ? new HashSet<>(permissions) : new HashSet<String>());
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrentAccessToken;
    }

    /** Null signs out (also lets tests start from a signed-out state). */
    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        sCurrentAccessToken = accessToken;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }
}
