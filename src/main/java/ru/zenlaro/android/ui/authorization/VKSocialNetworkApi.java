/*
 * Wraps the VK SDK for login, wall posts and permission checks. The constructor builds an SDK
 * listener and initializes the SDK with the app id and any token saved under getTokenKey. login
 * stores the caller's delegate and starts authorization with either the offline scope or the wall
 * scope. The listener answers that delegate once, with VkontakteBindData or a denial, and then
 * clears it. When a new token arrives, the listener also marks the auth type as VK and saves the
 * email (when present) and the token to preferences.
 */
package ru.zenlaro.android.ui.authorization;

import android.content.Context;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.dialogs.VKCaptchaDialog;

import java.lang.ref.WeakReference;

import ru.zenlaro.android.App;
import ru.zenlaro.android.client.PreferencesManager;
import ru.zenlaro.android.client.parse.ParseApi;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.SimpleLogger;
import ru.zenlaro.android.restapi.data.UserBindSocialData;
import ru.zenlaro.android.restapi.data.VkontakteBindData;

public class VKSocialNetworkApi {

	private static final String VK_ACCESS_TOKEN = "VK_ACCESS_TOKEN";

	/**
	 * Holds the latest login's delegate until the first denial or new token. A second login before
	 * then replaces it, so only the latest caller hears back.
	 */
	private IUserLoginDelegate mUserBindDataDelegate;
	
	protected String[] mVKScope = new String[]{"offline", "email"};
	
	private String[] mSVKScopeReview = new String[]{"offline", "wall", "email"};

	
	/**
	 * Static and overwritten by every construction, each of which also calls VKSdk.initialize
	 * again.
	 */
	private static VKSdkListener sVKSdkListener;
	
	private SimpleLogger mLogger = new SimpleLogger(getClass().getName());
		
	public VKSocialNetworkApi() {
		final Context context = App.getAppContext();

		final WeakReference<Context> weakContext = new WeakReference<>(context);

		sVKSdkListener = new VKSdkListener() {

			@Override
			public void onCaptchaError(VKError captchaError) {

				mLogger.d("VKSdkListener : onCaptchaError");

                new VKCaptchaDialog(captchaError).show();
			}

			@Override
			public void onTokenExpired(VKAccessToken expiredToken) {

				mLogger.d("VKSdkListener : onTokenExpired");

				// Re-authorizes with the offline scope whatever mode the earlier login used; the
				// stored delegate is left unchanged.
				VKSdk.authorize(mVKScope);
			}

			@Override
			public void onAccessDenied(VKError authorizationError) {

				mLogger.d("VKSdkListener : onAccessDenied");

				if (mUserBindDataDelegate != null) {
					mUserBindDataDelegate.onAccessDenied();
					mUserBindDataDelegate = null;
				}
			}

			@Override
			public void onReceiveNewToken(VKAccessToken newToken) {

				mLogger.d("VKSdkListener : onReceiveNewToken");

				ParseApi.changeAuthTypeVkontakte();
				
				// The email is saved only when non-empty, using the context captured directly,
				// while the token is saved below through the weak reference.
				if (newToken.email != null && !newToken.email.isEmpty()) {
					PreferencesManager.saveUserEmail(context, newToken.email);
				}

                final VkontakteBindData data = new VkontakteBindData();
                data.setAccessToken(newToken.accessToken);
                data.setType(UserBindSocialData.Type.Vkontakte);
                // userId is parsed as a long, so a non-numeric id throws NumberFormatException
                // before the delegate is called.
                data.setUserId(Long.valueOf(newToken.userId));

				final Context context = weakContext.get();
				if (context != null) {
                    newToken.saveTokenToSharedPreferences(context, VK_ACCESS_TOKEN);
                }

				// The delegate is called once and then cleared, so later token refreshes do not
				// reach the caller.
				if (mUserBindDataDelegate != null) {
					mUserBindDataDelegate.onReceiveData(data);
                    mUserBindDataDelegate = null;
				}
			}
		};

		VKSdk.initialize(sVKSdkListener, context.getResources().getString(R.string.app_id_vkontakte), VKAccessToken.tokenFromSharedPreferences(context, getTokenKey()));
	}

	public synchronized void login(final IUserLoginDelegate userBindDataDelegate, final SocialLoginManager.LoginMode loginMode) {
		mUserBindDataDelegate = userBindDataDelegate;

        // WALL adds the wall scope; any other mode, including null, falls back to the offline
        // scope.
        if (loginMode == SocialLoginManager.LoginMode.WALL) {
            VKSdk.authorize(mSVKScopeReview, false, true);
        } else { // LoginMode.OFFLINE
            VKSdk.authorize(mVKScope, false, true);
        }
	}

    /**
     * Used only to load the saved token at initialization; onReceiveNewToken saves under the
     * constant directly, so an override changes only which token is loaded.
     */
    protected String getTokenKey() {
        return VK_ACCESS_TOKEN;
    }

    /**
     * With no token, or an expired one, the listener's onComplete is called synchronously with a
     * null response, so listeners must accept null.
     */
    public void postToWall(final String comment, final VKRequest.VKRequestListener listener) {

        mLogger.d("postToWall");

        final VKAccessToken vKAccessToken = VKSdk.getAccessToken();
        if ((vKAccessToken == null) || vKAccessToken.isExpired()) {
            listener.onComplete(null);
        } else {
            // owner_id is the token's own user id, so the post goes to the logged-in user's wall.
            VKRequest request = VKApi.wall().post(VKParameters.from("owner_id", vKAccessToken.userId, "message", comment));
            request.executeWithListener(listener);

            mLogger.d("postToWall message = " + comment);
        }
    }

    /**
     * Does nothing when publish is false, and the listener is then never called. Otherwise it
     * wakes the saved session before asking VK for the app's permission mask.
     */
    public void checkSocialNetworkPermissions(final SocialLoginManager.Review review, final VKRequest.VKRequestListener checkPermissionsVKRequestListener) {

        if (review.publish) {

            VKSdk.wakeUpSession();
            VKRequest request = new VKRequest("account.getAppPermissions");
            request.executeWithListener(checkPermissionsVKRequestListener);
        }
    }
}
