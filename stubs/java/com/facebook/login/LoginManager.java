// Stand-in for the Facebook Android SDK login (not served by the registries): a login completes at once for a local test identity, reported on the main Looper.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * logInWith...Permissions makes a token "fb-test-token-&lt;random&gt;" for user TEST_USER_ID with the
 * permissions already granted plus the requested ones, makes it the current AccessToken and calls
 * onSuccess of the callback registered last (posted to the main Looper; no activity is started).
 */
public class LoginManager {

    public static final String TEST_USER_ID = "200000002";

    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> mCallback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    private void logIn(Collection<String> permissions) {
        final Set<String> granted = new HashSet<>();
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (current != null) {
            granted.addAll(current.getPermissions());
        }
        if (permissions != null) {
            granted.addAll(permissions);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken token = new AccessToken("fb-test-token-" + UUID.randomUUID().toString().replace("-", ""),
                        TEST_USER_ID, granted);
                AccessToken.setCurrentAccessToken(token);
                if (mCallback != null) {
                    mCallback.onSuccess(new LoginResult(token));
                }
            }
        });
    }
}
