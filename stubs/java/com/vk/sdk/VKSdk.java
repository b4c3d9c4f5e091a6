// Stand-in for the VK Android SDK 1.x (not served by the registries): authorize() signs in a local test identity and reports it to the listener on the main Looper.
package com.vk.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.UUID;

/**
 * authorize(...) makes a token "vk-test-token-&lt;random&gt;" for user TEST_USER_ID with e-mail
 * TEST_EMAIL and the requested scopes, makes it current and calls onReceiveNewToken on the listener
 * given to initialize (posted to the main Looper, no activity is started). logout() forgets it.
 */
public class VKSdk {

    public static final String TEST_USER_ID = "100000001";
    public static final String TEST_EMAIL = "vk-test@local.test";

    private static VKSdkListener sListener;
    private static VKAccessToken sAccessToken;

    private VKSdk() {
    }

    public static void initialize(VKSdkListener listener, String appId, VKAccessToken token) {
        sListener = listener;
        if (token != null) {
            sAccessToken = token;
        }
    }

    public static void authorize(String... scope) {
        authorize(scope, false, false);
    }

    public static void authorize(final String[] scope, boolean revoke, boolean forceOAuth) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                VKAccessToken token = new VKAccessToken();
                token.accessToken = "vk-test-token-" + UUID.randomUUID().toString().replace("-", "");
                token.userId = TEST_USER_ID;
                token.email = TEST_EMAIL;
                token.expiresIn = 0;
                if (scope != null) {
                    token.scope.addAll(Arrays.asList(scope));
                }
                sAccessToken = token;
                if (sListener != null) {
                    sListener.onReceiveNewToken(token);
                }
            }
        });
    }

    public static VKAccessToken getAccessToken() {
        return sAccessToken;
    }

    public static boolean wakeUpSession() {
        return sAccessToken != null && !sAccessToken.isExpired();
    }

    /** Forgets the current token (also lets tests start from a signed-out state). */
    public static void logout() {
        sAccessToken = null;
    }
}
