/*
 * Routes login, publish-permission checks and wall posts to the VK or Facebook wrapper, and sends
 * analytics events on login. login wraps the caller's delegate in UserLoginDelegate, which stores
 * any received bind data in mUserBindData before passing it on. bindUserDataIfPending then sends
 * that pending data to the server once and, for social data, saves its type to preferences.
 * getNetworkPermissions and postToWall read that saved type to pick a network. Host activities
 * must forward their results through onActivityResult so both SDK login flows can finish.
 */
package ru.zenlaro.android.ui.authorization;

import android.app.Activity;
import android.content.Intent;

import com.facebook.GraphRequest;
import com.google.android.gms.analytics.Tracker;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;

import ru.zenlaro.android.GoogleAnalyticsUtils;
import ru.zenlaro.android.client.PreferencesManager;
import ru.zenlaro.android.restapi.RestClient;
import ru.zenlaro.android.restapi.SimpleLogger;
import ru.zenlaro.android.restapi.data.UserBindData;
import ru.zenlaro.android.restapi.data.UserBindServerData;
import ru.zenlaro.android.restapi.data.UserBindSocialData;
import ru.zenlaro.android.restapi.data.VkontakteBindData;
import ru.zenlaro.android.restapi.models.response.UserBindResponse;
import ru.zenlaro.android.ui.movie.review.MovieReviewFragment;

import rx.Observable;

public class SocialLoginManager {

	/**
	 * Created lazily by vKSocialNetworkApi; each creation re-initializes the VK SDK with its own
	 * listener.
	 */
	private VKSocialNetworkApi mVKSocialNetworkApi;

    private static final SimpleLogger LOGGER = new SimpleLogger(SocialLoginManager.class.getName());

    /**
     * A review to be published; when publish is false, both getNetworkPermissions and postToWall
     * skip all network work.
     */
    public static class Review implements Serializable {

        private static final long serialVersionUID = 5793961834820688060L;

        public final int rating;
        public final String text;
        public final boolean publish;

        public Review(final int rating, final String text, final boolean publish) {
            this.rating = rating;
            this.text = text;
            this.publish = publish;
        }
    }

    /**
     * VK always receives the result, while Facebook receives it only after a Facebook SDK login
     * has created its callback manager.
     */
    public static void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        VKUIHelper.onActivityResult(requestCode, resultCode, data);
        FacebookSocialNetworkApi.onActivityResult(requestCode, resultCode, data);
    }
	
	private VKSocialNetworkApi vKSocialNetworkApi() {

		if (mVKSocialNetworkApi == null) {
			mVKSocialNetworkApi = new VKSocialNetworkApi();
		}
		
		return mVKSocialNetworkApi;
	}

    /**
     * Set by UserLoginDelegate on a successful login, then consumed and cleared by
     * bindUserDataIfPending.
     */
    private UserBindData mUserBindData;

    public enum Service {
        VKONTAKTE,
        FACEBOOK,
        OTHER
    }

    public enum RequestStatus {
        INITIAL,
        SUCCESS,
        FAILURE,
        AUTHORIZATION
    }

    /**
     * Set only on the VK branch of getNetworkPermissions, because that answer arrives
     * asynchronously in VKRequestVKRequestListener, which reads it from here.
     */
    private INetworkPermissionDelegate mNetworkPermissionDelegate;

    public interface INetworkPermissionDelegate {

        public void onRequestStatus(RequestStatus status, Service service);
    }

    public enum LoginMode {
        OFFLINE, WALL
    }

	/**
	 * tag must be non-null for VKONTAKTE and FACEBOOK. "menu" and "loyalty" each pick an analytics
	 * event, and any other tag sends none. OTHER does nothing and never calls the delegate.
	 */
	public void login(final Activity activity, final Service service, final Tracker tracker, final IUserLoginDelegate userLoginDelegate, final LoginMode loginMode, final String tag) {

        // The wrapper lets this manager keep the bind data before the caller's delegate sees it.
        final IUserLoginDelegate _userLoginDelegate = new UserLoginDelegate(this, userLoginDelegate);

        switch (service) {
            case VKONTAKTE:
                if(tag.equals("menu")){
                    GoogleAnalyticsUtils.sendGAMenuEnterViaVkontakteEvent(activity, tracker);
                } else if(tag.equals("loyalty")){
                    GoogleAnalyticsUtils.sendGALoyaltyEnterViaVkontakteEvent(activity, tracker);
                }
                vKSocialNetworkApi().login(_userLoginDelegate, loginMode);
                break;

            case FACEBOOK:

                if(tag.equals("menu")){
                    GoogleAnalyticsUtils.sendGAMenuEnterViaFacebookEvent(activity, tracker);
                } else if(tag.equals("loyalty")){
                    GoogleAnalyticsUtils.sendGALoyaltyEnterViaFacebookEvent(activity, tracker);
                }
                FacebookSocialNetworkApi.getSharedInstance().login(activity, _userLoginDelegate);
                break;

            default:
                break;
        }
	}

    /**
     * Answers through the delegate, synchronously except on the VK branch. Outcomes: publish
     * false, no saved type, or an unknown type give INITIAL with OTHER. Facebook gives
     * AUTHORIZATION when publish permission is held and INITIAL otherwise. VK answers later from
     * VKRequestVKRequestListener.
     */
    public void getNetworkPermissions(final Activity activity, final Tracker tracker, final Review review, final INetworkPermissionDelegate networkPermissionDelegate) {

        RequestStatus request = RequestStatus.INITIAL;
        if (!review.publish) {
            networkPermissionDelegate.onRequestStatus(request, Service.OTHER);
        } else {
            // The saved type is the one written by bindUserDataIfPending after a social login.
            final String authorizationType = PreferencesManager.restoreUserBindDataSocialTypeFromPreferences(activity);

            LOGGER.d("checkSocialNetworkPermissions autorizationType = " + authorizationType);
            if (authorizationType == null) {
                networkPermissionDelegate.onRequestStatus(request, Service.OTHER);
            } else if (authorizationType.equals(UserBindSocialData.Type.Vkontakte.getName())) {
                mNetworkPermissionDelegate = networkPermissionDelegate;
                final VKRequest.VKRequestListener checkPermissionsVKRequestListener = new VKRequestVKRequestListener(this);
                vKSocialNetworkApi().checkSocialNetworkPermissions(review, checkPermissionsVKRequestListener);
            } else if (authorizationType.equals(UserBindSocialData.Type.Facebook.getName())) {
                boolean hasPublishPermission = FacebookSocialNetworkApi.getSharedInstance().hasPublishPermission();
                // For example, a current token whose permissions include publish_actions gives
                // AUTHORIZATION with FACEBOOK; a token without it gives INITIAL.
                request = hasPublishPermission ? RequestStatus.AUTHORIZATION : RequestStatus.INITIAL;
                networkPermissionDelegate.onRequestStatus(request, Service.FACEBOOK);
            } else {
                networkPermissionDelegate.onRequestStatus(request, Service.OTHER);
            }
        }
    }

    /**
     * The returned status only reflects dispatch. SUCCESS means nothing needed publishing, FAILURE
     * means no saved type (an error dialog is also shown), and INITIAL means a post was handed off
     * or the type was unknown. The actual post result arrives through the supplied listener or
     * callback.
     */
    public RequestStatus postToWall(final Activity activity, final Review review, final String comment, final VKRequest.VKRequestListener vkRequestListener, final GraphRequest.Callback facebookCallback) {
        RequestStatus request;
        if (!review.publish) {
            request = RequestStatus.SUCCESS;
        } else {
            final String authorizationType = PreferencesManager.restoreUserBindDataSocialTypeFromPreferences(activity);
            LOGGER.d("movieLikeUpdateSucceeded autorizationType = " + authorizationType);
            if (authorizationType == null) {
                MovieReviewFragment.showErrorDialog();
                request = RequestStatus.FAILURE;
            } else if (authorizationType.equals(UserBindSocialData.Type.Vkontakte.getName())) {
                vKSocialNetworkApi().postToWall(comment, vkRequestListener);
                request = RequestStatus.INITIAL;
            } else if (authorizationType.equals(UserBindSocialData.Type.Facebook.getName())) {
                FacebookSocialNetworkApi.getSharedInstance().postToWall(activity, comment, facebookCallback);
                request = RequestStatus.INITIAL;
            } else {
                // An unrecognized saved type returns INITIAL without posting or calling either
                // listener.
                request = RequestStatus.INITIAL;
            }
        }

        return request;
    }

	/**
	 * Returns null when no login is pending, otherwise the matching RestClient.userBind call.
	 */
	public Observable<UserBindResponse> bindUserDataIfPending(final Activity activity) {

        Observable<UserBindResponse> result = null;

		if (mUserBindData != null) {

			if (mUserBindData instanceof UserBindSocialData) {

				PreferencesManager.saveUserBindDataSocialTypeToPreferences(activity, ((UserBindSocialData)mUserBindData).getType());

				// This check sits inside the social branch, so VK data reaches its own userBind
				// overload only after its social type has been saved.
				if (mUserBindData instanceof VkontakteBindData) {
					result = RestClient.userBind((VkontakteBindData)mUserBindData);
				} else {
					result = RestClient.userBind((UserBindSocialData)mUserBindData);
				}
			} else {
                // Any data that is not social is cast to UserBindServerData; any other subtype
                // would throw ClassCastException here.
                result = RestClient.userBind((UserBindServerData)mUserBindData);
			}
		}

        // Cleared on every call, so each pending value is sent at most once and a repeat call
        // returns null.
        mUserBindData = null;

        return result;
	}

    /**
     * Holds the manager weakly so a pending VK request does not keep it alive; once the manager is
     * collected, every callback does nothing.
     */
    private static class VKRequestVKRequestListener extends VKRequest.VKRequestListener {

        private WeakReference<SocialLoginManager> mWeakThis;

        VKRequestVKRequestListener(final SocialLoginManager thiz) {
            mWeakThis = new WeakReference<SocialLoginManager>(thiz);
        }

        @Override
        public void onComplete(final VKResponse response) {
            final SocialLoginManager thiz = mWeakThis.get();
            if (thiz != null) {
                LOGGER.d("checkPermissionsVKRequestListener Vkontakte getAppPermission success");
                // A missing or non-integer "response" value is only printed, which leaves 0 to be
                // parsed as the permission mask.
                int permissionsValue = 0;
                try {
                    permissionsValue = response.json.getInt("response");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                List<String> _permissionsArray = VKScope.parseVkPermissionsFromInteger(permissionsValue);
                // Wall access present gives INITIAL; absent gives AUTHORIZATION. Both are sent
                // only if a permission delegate was stored.
                if (_permissionsArray.contains("wall")) {	// Did we obtain permission after auth?
                    if (thiz.mNetworkPermissionDelegate != null) {
                        thiz.mNetworkPermissionDelegate.onRequestStatus(RequestStatus.INITIAL, Service.VKONTAKTE);
                    }
                } else {
                    if (thiz.mNetworkPermissionDelegate != null) {
                        thiz.mNetworkPermissionDelegate.onRequestStatus(RequestStatus.AUTHORIZATION, Service.VKONTAKTE);
                    }
                }
            }
        }

        @Override
        public void onError(final VKError error) {
            final SocialLoginManager thiz = mWeakThis.get();
            if (thiz != null) {
                // The delegate hears FAILURE before logging. The log reads apiError for API errors
                // and httpError for every other code.
                if (thiz.mNetworkPermissionDelegate != null) {
                    thiz.mNetworkPermissionDelegate.onRequestStatus(RequestStatus.FAILURE, Service.VKONTAKTE);
                }
                if (error.errorCode == VKError.VK_API_ERROR) {
                    LOGGER.e("checkSocialNetworkPermissions Vkontakte getAppPermission apiError.errorMessage = " + error.apiError.errorMessage);
                } else {
                    LOGGER.e("checkSocialNetworkPermissions Vkontakte getAppPermission httpError.errorMessage = " + error.httpError.getMessage());
                }
            }
        }

        @Override
        public void attemptFailed(final VKRequest request, final int attemptNumber, final int totalAttempts) {
            final SocialLoginManager thiz = mWeakThis.get();
            if (thiz != null) {
                LOGGER.e("checkSocialNetworkPermissions Vkontakte getAppPermission attemptFailed attemptNumber = " + attemptNumber + " totalAttempts " + totalAttempts);
            }
        }
    }

    /**
     * If the manager has been collected, neither callback is forwarded, so the caller's delegate
     * is never answered.
     */
    private static class UserLoginDelegate implements IUserLoginDelegate {

        private final WeakReference<SocialLoginManager> mWeakThiz;
        private final IUserLoginDelegate mUserLoginDelegate;

        UserLoginDelegate(final SocialLoginManager thiz, final IUserLoginDelegate userLoginDelegate) {
            mWeakThiz = new WeakReference<SocialLoginManager>(thiz);
            mUserLoginDelegate = userLoginDelegate;
        }

        @Override
        public void onReceiveData(final UserBindData userBindData) {

            final SocialLoginManager thiz = mWeakThiz.get();
            if (thiz != null) {
                thiz.mUserBindData = userBindData;
                mUserLoginDelegate.onReceiveData(userBindData);
            }
        }

        @Override
        public void onAccessDenied() {

            final SocialLoginManager thiz = mWeakThiz.get();
            if (thiz != null) {
                mUserLoginDelegate.onAccessDenied();
            }
        }
    }
}
