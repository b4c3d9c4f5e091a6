/*
 * Wraps the Facebook SDK login and feed posting behind one shared instance. login reuses the
 * current access token when there is one. Otherwise it creates a CallbackManager, registers a
 * callback for the caller's delegate and starts a read-permission login; the answer arrives later
 * through onActivityResult, which feeds that static manager. Both paths mark the auth type as
 * Facebook and hand the delegate a UserBindSocialData holding the token string. Posting needs
 * publish_actions; without it, a publish-permission login is started instead of a post.
 */
package ru.zenlaro.android.ui.authorization;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.zenlaro.android.client.parse.ParseApi;
import ru.zenlaro.android.restapi.SimpleLogger;
import ru.zenlaro.android.restapi.data.UserBindSocialData;

public class FacebookSocialNetworkApi {

    private static final SimpleLogger LOGGER = new SimpleLogger(FacebookSocialNetworkApi.class.getName());

    private static final FacebookSocialNetworkApi SHARED_INSTANCE = new FacebookSocialNetworkApi();

    /**
     * Static, and replaced only on logins that go through the SDK dialog. Until the first such
     * login it is null, so onActivityResult drops every result.
     */
    private static CallbackManager mCallbackManager;

    public static final List<String> PUBLIC_PROFILE = Arrays.asList("public_profile", "email");
    public static final List<String> PUBLISH_ACTIONS = Collections.singletonList("publish_actions");

    /**
     * Adapts the SDK login outcome to the delegate: success becomes bind data, while cancel and
     * error are both reported as access denied.
     */
    private static class LoginResultFacebookCallback implements FacebookCallback<LoginResult> {

        private final IUserLoginDelegate mUserBindDataDelegate;

        public LoginResultFacebookCallback(final IUserLoginDelegate userBindDataDelegate) {
            mUserBindDataDelegate = userBindDataDelegate;
        }

        @Override
        public void onSuccess(final LoginResult loginResult) {
            ParseApi.changeAuthTypeFacebook();
            // Goes through the shared instance because this nested class is static and
            // createBindData is an instance method.
            SHARED_INSTANCE.createBindData(loginResult.getAccessToken().getToken(), mUserBindDataDelegate);
        }

        @Override
        public void onCancel() {
            mUserBindDataDelegate.onAccessDenied();
        }

        @Override
        public void onError(final FacebookException exception) {
            mUserBindDataDelegate.onAccessDenied();
        }
    }

    /**
     * Package-private and reached through SocialLoginManager.onActivityResult, which host
     * activities call with their results.
     */
    static void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private FacebookSocialNetworkApi() {
    }

    public static FacebookSocialNetworkApi getSharedInstance() {
        return SHARED_INSTANCE;
    }

    private void createBindData(final String accessToken, final IUserLoginDelegate userBindDataDelegate) {
        final UserBindSocialData data = new UserBindSocialData();
        data.setAccessToken(accessToken);
        data.setType(UserBindSocialData.Type.Facebook);
        userBindDataDelegate.onReceiveData(data);
    }

    /**
     * With a current token the delegate is answered synchronously, before this returns. Only the
     * SDK path checks the delegate for null, and it throws before any callback is registered.
     */
    public synchronized void login(final Activity activity, final IUserLoginDelegate userBindDataDelegate) {

        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            ParseApi.changeAuthTypeFacebook();
            createBindData(accessToken.getToken(), userBindDataDelegate);
        } else {

            if (userBindDataDelegate == null) {
                throw new RuntimeException("Login delegate can't be null");
            }

            // A fresh manager is made on each SDK login, so the callback registered below carries
            // this call's delegate.
            mCallbackManager = CallbackManager.Factory.create();

            LoginManager.getInstance().registerCallback(mCallbackManager, new LoginResultFacebookCallback(userBindDataDelegate));

            LoginManager.getInstance().logInWithReadPermissions(activity, PUBLIC_PROFILE);
        }
    }

    /**
     * Sends the text as the "message" parameter of an asynchronous POST to /me/feed. With no
     * current token nothing happens, and the listener is never called.
     */
    public void postToWall(final Activity activity, final String message, final GraphRequest.Callback listener) {

        LOGGER.d("postToWall");

        final Bundle params = new Bundle();

        params.putString("message", message);

        final AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken != null) {

            if (hasPublishPermission()) {
                final GraphRequest request = new GraphRequest(accessToken, "/me/feed", params, HttpMethod.POST, listener);
                request.executeAsync();
            } else {
                // No post is made on this path and the listener is not called; nothing here posts
                // the message once the permission is granted.
                LoginManager.getInstance().logInWithPublishPermissions(activity, PUBLISH_ACTIONS);
            }
        }
    }

    /**
     * True only when a current token exists and its granted permissions include publish_actions.
     */
    public boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && accessToken.getPermissions().contains("publish_actions");
    }
}
