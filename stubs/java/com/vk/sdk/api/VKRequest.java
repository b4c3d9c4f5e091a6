// Stand-in for the VK Android SDK 1.x (not served by the registries): answers requests locally, on the main Looper, without any network.
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local answers: without a valid token every request fails with an API error 5 ("User
 * authorization failed"). With one, "account.getAppPermissions" answers {"response": bits of the
 * token's scopes}, "wall.post" answers {"response": {"post_id": n}}, any other method {"response": 1}.
 */
public class VKRequest {

    private static int sNextPostId = 1;

    public final String methodName;
    private final VKParameters mParameters;

    public VKRequest(String method) {
        this(method, null);
    }

    public VKRequest(String method, VKParameters parameters) {
        methodName = method;
        mParameters = parameters != null ? parameters : new VKParameters();
    }

    public void executeWithListener(final VKRequestListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                VKAccessToken token = VKSdk.getAccessToken();
                if (token == null || token.isExpired()) {
                    listener.onError(VKError.apiError(VKRequest.this, 5, "User authorization failed: no access_token passed."));
                    return;
                }
                try {
                    JSONObject json = new JSONObject();
                    if ("account.getAppPermissions".equals(methodName)) {
                        json.put("response", VKScope.toInteger(token.scope));
                    } else if ("wall.post".equals(methodName)) {
                        json.put("response", new JSONObject().put("post_id", nextPostId()));
                    } else {
                        json.put("response", 1);
                    }
                    VKResponse response = new VKResponse();
                    response.request = VKRequest.this;
                    response.json = json;
                    response.responseString = json.toString();
                    listener.onComplete(response);
                } catch (JSONException e) {
                    VKError error = new VKError(VKError.VK_API_REQUEST_HTTP_FAILED);
                    error.httpError = e;
                    error.request = VKRequest.this;
                    listener.onError(error);
                }
            }
        });
    }

    private static synchronized int nextPostId() {
        return sNextPostId++;
    }

    public abstract static class VKRequestListener {

        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }

        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
        }
    }
}
