// Stand-in for the Facebook Android SDK (not served by the registries): answers Graph requests locally on the main Looper, without any network.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local answers: no token gives error 2500. POST "/me/feed" needs "publish_actions" in the token's
 * permissions (else error 200) and answers {"id": "&lt;userId&gt;_&lt;n&gt;"}; "/me" answers the
 * test profile (id, name, e-mail); anything else answers {"success": true}.
 */
public class GraphRequest {

    public static final String TEST_EMAIL = "fb-test@local.test";

    private static int sNextPostId = 1;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final String mGraphPath;
    private final Bundle mParameters;
    private final HttpMethod mHttpMethod;
    private final Callback mCallback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mAccessToken = accessToken;
        mGraphPath = graphPath;
        mParameters = parameters != null ? parameters : new Bundle();
        mHttpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        mCallback = callback;
    }

    /**
     * Returns nothing here, unlike the SDK's executeAsync, which returns the GraphRequestAsyncTask
     * it starts. The answer is only built when the main Looper runs the posted task, so a token
     * set afterwards but before that run is not seen, since mAccessToken is fixed at construction.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = answer();
                if (mCallback != null) {
                    mCallback.onCompleted(response);
                }
            }
        });
    }

    private GraphResponse answer() {
        if (mAccessToken == null) {
            return new GraphResponse(null, new FacebookRequestError(2500,
                    "An active access token must be used to query information about the current user."));
        }
        try {
            String path = mGraphPath != null && mGraphPath.startsWith("/") ? mGraphPath.substring(1) : mGraphPath;
            if ("me/feed".equals(path) && mHttpMethod == HttpMethod.POST) {
                if (!mAccessToken.getPermissions().contains("publish_actions")) {
                    return new GraphResponse(null, new FacebookRequestError(200,
                            "(#200) The user hasn't authorized the application to perform this action"));
                }
                return new GraphResponse(new JSONObject().put("id", mAccessToken.getUserId() + "_" + nextPostId()), null);
            } else if ("me".equals(path)) {
                return new GraphResponse(new JSONObject()
                        .put("id", mAccessToken.getUserId())
                        .put("name", "Test User")
                        .put("email", TEST_EMAIL), null);
            }
            return new GraphResponse(new JSONObject().put("success", true), null);
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(-1, e.getMessage()));
        }
    }

    private static synchronized int nextPostId() {
        return sNextPostId++;
    }
}
