/*
 * Runs the review flow. It shows an edit page when a user token is stored and a login page
 * otherwise, then sends the rating and text to the movie-likes endpoint with retry. After that it
 * either shows a completion page or, for a published review, checks social network permissions,
 * logs in if needed and posts a formatted message to a VK or Facebook wall. Two status fields, one
 * for the like request and one for the wall post, are shared by the asynchronous callbacks to
 * decide whether to move on or reset the edit page. Callbacks hold the fragment weakly and act
 * only while it is added, onStop cancels the pending subscriptions, and onStart reloads the movie
 * info.
 */
package ru.zenlaro.android.ui.movie.review;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;

import junit.framework.Assert;

import ru.zenlaro.android.client.AppLocationManager;
import ru.zenlaro.android.client.BundleManager;
import ru.zenlaro.android.client.MovieNotification;
import ru.zenlaro.android.client.PreferencesManager;
import ru.zenlaro.android.client.parse.ParseApi;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.RestClient;
import ru.zenlaro.android.restapi.SimpleLogger;
import ru.zenlaro.android.restapi.data.MovieLikeData;
import ru.zenlaro.android.restapi.data.UserBindData;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;
import ru.zenlaro.android.restapi.models.response.MovieLikeResponse;
import ru.zenlaro.android.restapi.requestWithRetry.RequestHelper;
import ru.zenlaro.android.restapi.requestWithRetry.SubscriptionObserver;
import ru.zenlaro.android.ui.BaseFragment;
import ru.zenlaro.android.ui.authorization.IUserLoginDelegate;
import ru.zenlaro.android.ui.authorization.SocialLoginManager;
import ru.zenlaro.android.ui.dialogs.OneOptionDialog;
import ru.zenlaro.android.ui.dialogs.error.ErrorModalDialog;
import ru.zenlaro.android.ui.dialogs.error.MovieReviewErrorModalDialog;
import ru.zenlaro.android.ui.movie.view.MovieView;

import rx.Observable;
import rx.Observer;
import rx.Subscription;

/**
 * The fragment registers itself as the listener on whichever child page it creates: for sends on
 * the edit page and for login choices on the login page.
 */
public class MovieReviewFragment extends BaseFragment implements MovieReviewPageEditFragment.OnSendListener, MovieReviewPageNoLoginFragment.OnLoginListener {
	private static final String PAGE_EDIT_REVIEW_FRAGMENT_TAG = "review_edit";
	private static final String PAGE_COMPLETED_FRAGMENT_TAG = "review_completed";
	private static final String PAGE_NO_LOGIN_FRAGMENT_TAG = "review_no_login";
	private SimpleLogger mLogger = new SimpleLogger(getClass().getName());
	/**
	 * This is the page currently placed in movie_review_page. Callbacks check it with instanceof
	 * before resetting the edit page's send state.
	 */
	private Fragment mPageFragment;
	/**
	 * Subscription of the like request. RetrySubscription replaces it whenever the retry helper
	 * reports a new subscription, so onStop cancels the latest one.
	 */
	private Subscription mResponseSubscription;
	private Subscription mBitmapSubscription;
	/**
	 * The dialog is static so that static showErrorDialog can reach it. Each onActivityCreated
	 * replaces it with a dialog tied to the current activity.
	 */
	private static OneOptionDialog sShareViaSocialNetworkErrorDialog;
	/**
	 * This holds the review from the last send. The like observer reads its publish flag, and
	 * buildShareMessage reads its rating and text.
	 */
	private SocialLoginManager.Review mReview;
	private SocialLoginManager.RequestStatus mShareViaSocialNetworkRequest = SocialLoginManager.RequestStatus.INITIAL;
	/**
	 * This is set to SUCCESS or FAILURE by the like observer and reset to INITIAL at each send.
	 * The wall-post callbacks read it to choose between the completion page and resetting the edit
	 * page.
	 */
	private SocialLoginManager.RequestStatus mMovieLikeRequest = SocialLoginManager.RequestStatus.INITIAL;
	private MovieView mMovieView;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// When this dialog is closed, the send state of the edit page is reset, but only if the
		// edit page is the current page.
		sShareViaSocialNetworkErrorDialog = new OneOptionDialog(getActivity(), null, getString(R.string.share_via_social_network_error), getString(R.string.ok_button_title)) {
			@Override
			protected void onClosing() {
				if (mPageFragment != null) {
					if (mPageFragment instanceof MovieReviewPageEditFragment) {
						if (mPageFragment instanceof MovieReviewPageEditFragment) {
							((MovieReviewPageEditFragment) mPageFragment).setMovieReviewPageEditSendState(false);
						}
					}
				}
			}
		};
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_movie_review, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The page goes into movie_review_page through the activity's fragment manager, not
		// through the child manager.
		FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		String token = PreferencesManager.restoreUserTokenFromPreferences(getActivity());
		// A stored token selects the edit page. Without one the login page is shown, and a later
		// successful login swaps in the edit page through changePageFragment.
		if (token != null) {
			mPageFragment = new MovieReviewPageEditFragment();
			fragmentTransaction.replace(R.id.movie_review_page, mPageFragment, PAGE_EDIT_REVIEW_FRAGMENT_TAG);
			((MovieReviewPageEditFragment) mPageFragment).setOnSend(this);
		} else {
			mPageFragment = new MovieReviewPageNoLoginFragment();
			fragmentTransaction.replace(R.id.movie_review_page, mPageFragment, PAGE_NO_LOGIN_FRAGMENT_TAG);
			((MovieReviewPageNoLoginFragment) mPageFragment).setOnLoginListener(this);
		}
		fragmentTransaction.commit();
		mMovieView = (MovieView) view.findViewById(R.id.info_movie);
	}

	@Override
	protected void onUserBoundFailure(Exception e, boolean isNeedCheck) {
		super.onUserBoundFailure(e, isNeedCheck);
		// The bind failure is reported through this fragment's loadingFailed with the check flag
		// on and no specific dialog class.
		loadingFailed(getContext(), e, true, null);
	}

	@Override
	public boolean onBackPressed() {
		// This never handles back, so the activity always falls through to its default back
		// handling.
		return false;
	}

	@Override
	protected void loadingFailed(Context context, Exception e, boolean isNeedCheck, Class<? extends ErrorModalDialog> errorClass) {
		super.loadingFailed(context, e, isNeedCheck, errorClass);
	}

	@Override
	public void onSend(MovieReviewPageEditFragment movieReviewPageEditFragment, SocialLoginManager.Review review) {
		// The location may be null, and movieLike then sends no coordinates.
		Location location = AppLocationManager.getSharedInstance().getLocation();
		mReview = review;
		// This is reset so that a result from an earlier send does not count for this one.
		mMovieLikeRequest = SocialLoginManager.RequestStatus.INITIAL;
		ParseApi.changeLastReviewDate();
		// The request is sent only while the fragment is attached, because it needs the activity
		// for the notification and its intent.
		if (isAdded()) {
			MovieInfoResponse movieInfoResponse = BundleManager.getMoviesNotification(getActivity());
			assert movieInfoResponse != null;
			movieLike(getActivity(), review.rating, review.text, location, movieInfoResponse.getId(), new MovieLikeObserver(this));
		}
	}

	public void movieLike(Activity activity, int rating, String text, Location location, int movieId, Observer<MovieLikeResponse> observer) {
		MovieLikeData movieLikeData = new MovieLikeData();
		movieLikeData.setRating(rating);
		movieLikeData.setMessage(text);
		// The order id is read from the notification bundle in the activity's intent, stored under
		// bundle_id_movie_notification, and not from the movie info.
		Bundle movieNotificationBundle = activity.getIntent().getBundleExtra("bundle_id_movie_notification");
		MovieNotification movieNotification = MovieNotification.fromBundle(movieNotificationBundle);
		movieLikeData.setOrderId(movieNotification.getOrderId().intValue());
		// Latitude and longitude are set only when a location fix is available.
		if (location != null) {
			movieLikeData.setLatitude(location.getLatitude());
			movieLikeData.setLongitude(location.getLongitude());
		}
		movieLike(movieLikeData, movieId, observer);
	}

	public void movieLike(MovieLikeData movieLikeData, int movieId, Observer<MovieLikeResponse> observer) {
		Observable<MovieLikeResponse> observable = RestClient.movieLikes(movieId, movieLikeData);
		// This stores the first subscription, and RetrySubscription swaps in later ones.
		mResponseSubscription = RequestHelper.subscribeWithRetry(observable, observer, new RetrySubscription(this));
	}

	/**
	 * Receives the like result. It holds the fragment weakly so a slow request does not keep a
	 * finished fragment alive, and it drops results once the fragment is detached.
	 */
	private static class MovieLikeObserver implements Observer<MovieLikeResponse> {
		private WeakReference<MovieReviewFragment> mWeakThis;

		MovieLikeObserver(MovieReviewFragment activity) {
			mWeakThis = new WeakReference<>(activity);
		}

		@Override
		public void onCompleted() {
		}

		@Override
		public void onError(Throwable e) {
			MovieReviewFragment thiz = mWeakThis.get();
			if (thiz != null && thiz.isAdded()) {
				if (thiz.mPageFragment instanceof MovieReviewPageEditFragment) {
					// On failure, the like status becomes FAILURE and the edit page's send state
					// is reset, and then the review-specific error dialog is shown.
					thiz.mMovieLikeRequest = SocialLoginManager.RequestStatus.FAILURE;
					((MovieReviewPageEditFragment) thiz.mPageFragment).setMovieReviewPageEditSendState(false);
				}
				thiz.loadingFailed(thiz.getContext(), (Exception) e, true, MovieReviewErrorModalDialog.class);
			}
		}

		@Override
		public void onNext(MovieLikeResponse movieLikeResponse) {
			MovieReviewFragment thiz = mWeakThis.get();
			if (thiz != null && thiz.isAdded()) {
				thiz.mMovieLikeRequest = SocialLoginManager.RequestStatus.SUCCESS;
				// The publish flag decides whether the review also goes to a social network wall;
				// when it is false, the completion page follows right away.
				if (thiz.mReview.publish) {
					thiz.getNetworkPermissions(thiz.mReview, new NetworkPermissionDelegate(thiz));
				} else {
					thiz.showMovieReviewPageCompletedFragment();
				}
			}
		}
	}

	/**
	 * Keeps mResponseSubscription pointing at the latest subscription from the retry helper, but
	 * only while the fragment is added.
	 */
	private static class RetrySubscription implements SubscriptionObserver {
		private WeakReference<MovieReviewFragment> mWeakThis;

		RetrySubscription(MovieReviewFragment activity) {
			this.mWeakThis = new WeakReference<>(activity);
		}

		@Override
		public void onSubscription(Subscription subscription) {
			MovieReviewFragment activity = mWeakThis.get();

			if (activity != null && activity.isAdded()) {
				activity.mResponseSubscription = subscription;
			}
		}
	}

	public void changePageFragment(UserBindData userBindData) {
		// If the bind data has a null token, the login page stays in place.
		if (userBindData.getToken() != null) {
			FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
			mPageFragment = new MovieReviewPageEditFragment();
			fragmentTransaction.replace(R.id.movie_review_page, mPageFragment, PAGE_EDIT_REVIEW_FRAGMENT_TAG);
			((MovieReviewPageEditFragment) mPageFragment).setOnSend(this);
			fragmentTransaction.commit();
		}
	}

	/**
	 * Handles a login started from the login page: success swaps in the edit page, and a denial
	 * does nothing.
	 */
	private static class UserLoginDelegate implements IUserLoginDelegate {
		private final WeakReference<MovieReviewFragment> mWeakThis;

		UserLoginDelegate(MovieReviewFragment fragment) {
			this.mWeakThis = new WeakReference<>(fragment);
		}

		@Override
		public void onReceiveData(UserBindData userBindData) {
			MovieReviewFragment thiz = mWeakThis.get();
			if (thiz != null && thiz.isAdded()) {
				thiz.changePageFragment(userBindData);
			}
		}

		@Override
		public void onAccessDenied() {

		}
	}

	/**
	 * Handles a login needed for sharing: success posts to the wall, and a denial marks the share
	 * as failed and shows the error dialog.
	 */
	private static class AuthorizationDelegate implements IUserLoginDelegate {
		private WeakReference<MovieReviewFragment> mWeakThis;

		AuthorizationDelegate(MovieReviewFragment fragment) {
			this.mWeakThis = new WeakReference<>(fragment);
		}

		@Override
		public void onReceiveData(UserBindData userBindData) {
			MovieReviewFragment thiz = mWeakThis.get();
			if (thiz != null && thiz.isAdded()) {
				thiz.postToWall();
			}
		}

		@Override
		public void onAccessDenied() {
			MovieReviewFragment thiz = mWeakThis.get();
			if (thiz != null && thiz.isAdded()) {
				thiz.mShareViaSocialNetworkRequest = SocialLoginManager.RequestStatus.FAILURE;
				MovieReviewFragment.showErrorDialog();
			}
		}
	}

	/**
	 * Acts on the permission outcome. INITIAL starts the post, FAILURE shows the error dialog, and
	 * AUTHORIZATION first logs in to the given service in wall mode and then posts through
	 * AuthorizationDelegate. Any other status is only stored.
	 */
	private static class NetworkPermissionDelegate implements SocialLoginManager.INetworkPermissionDelegate {
		private WeakReference<MovieReviewFragment> mWeakThis;

		NetworkPermissionDelegate(MovieReviewFragment fragment) {
			this.mWeakThis = new WeakReference<>(fragment);
		}

		@Override
		public void onRequestStatus(SocialLoginManager.RequestStatus requestStatus, SocialLoginManager.Service service) {
			MovieReviewFragment thiz = mWeakThis.get();
			if (thiz != null && thiz.isAdded()) {
				thiz.mShareViaSocialNetworkRequest = requestStatus;
				if (requestStatus == SocialLoginManager.RequestStatus.INITIAL) {
					thiz.postToWall();
				} else if (requestStatus == SocialLoginManager.RequestStatus.FAILURE) {
					MovieReviewFragment.showErrorDialog();
				} else if (requestStatus == SocialLoginManager.RequestStatus.AUTHORIZATION) {
					thiz.login(service, new AuthorizationDelegate(thiz), SocialLoginManager.LoginMode.WALL, "movie review");
				}
			}
		}
	}

	/**
	 * This must not run before onActivityCreated has created the dialog.
	 */
	public static void showErrorDialog() {
		sShareViaSocialNetworkErrorDialog.show();
	}

	@Override
	public void onLogin(SocialLoginManager.Service service) {
		// Starts a wall-mode login for the service picked on the login page, and the result
		// arrives in UserLoginDelegate.
		login(service, new UserLoginDelegate(this), SocialLoginManager.LoginMode.WALL, "movie review");
	}

	/**
	 * Builds five stars with the filled ones first, so a rating of 3 gives three filled stars and
	 * two empty ones. The array has five slots, so the rating must be from 0 to 5.
	 */
	private String generateStarRatingString(int rating) {
		String[] starStringArray = new String[]{"\u2606", "\u2606", "\u2606", "\u2606", "\u2606"};
		int i;

		for (i = 0; i < rating; i++) {
			starStringArray[i] = "\u2605";
		}

		StringBuilder starStringBuilder = new StringBuilder();
		for (i = 0; i < starStringArray.length; i++) {
			starStringBuilder.append(starStringArray[i]);
		}
		return starStringBuilder.toString();
	}

	/**
	 * Replaces the current page with the completion page showing mReview, and hides the movie info
	 * view.
	 */
	private void showMovieReviewPageCompletedFragment() {
		FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		mPageFragment = new MovieReviewPageCompletedFragment();
		((MovieReviewPageCompletedFragment) mPageFragment).setReview(mReview);
		fragmentTransaction.replace(R.id.movie_review_page, mPageFragment, PAGE_COMPLETED_FRAGMENT_TAG);
		fragmentTransaction.commit();
		mMovieView.setVisibility(View.GONE);
	}

	/**
	 * Fills the pattern placeholders in order: {0} title, {1} numeric rating, {2} star string, {3}
	 * review text and {4} movie id. The id is passed as a string so MessageFormat does not group
	 * its digits, which gives 12345 rather than 12,345.
	 */
	public String buildShareViaSocialNetworkMessage(String notFormattedMessage, MovieInfoResponse movieInfoResponse, int rate, String starRateString, String message) {
		return MessageFormat.format(
				notFormattedMessage,
				movieInfoResponse.getTitle(),
				rate,
				starRateString,
				message,
				String.valueOf(movieInfoResponse.getId()));
	}

	/**
	 * A response without an error counts as success; a null response or one with an error marks
	 * the share as failed and shows the error dialog. On success the status is stored before the
	 * isAdded check, but the page changes only while the fragment is attached.
	 */
	GraphRequest.Callback mPostToWallFacebookCallBack = new GraphRequest.Callback() {
		@Override
		public void onCompleted(GraphResponse response) {
			if ((response != null && response.getError() == null)) {
				mLogger.d("shareMessageViaFacebook success");
				mShareViaSocialNetworkRequest = SocialLoginManager.RequestStatus.SUCCESS;
				if (!isAdded()) {
					return;
				}
				if (mMovieLikeRequest == SocialLoginManager.RequestStatus.SUCCESS) {
					showMovieReviewPageCompletedFragment();
				} else if (mMovieLikeRequest == SocialLoginManager.RequestStatus.FAILURE) {
					if (mPageFragment instanceof MovieReviewPageEditFragment) {
						((MovieReviewPageEditFragment) mPageFragment).setMovieReviewPageEditSendState(false);
					}
				}
			} else {
				if (response != null) {
					mLogger.e("shareMessageViaFacebook response.response.getError().getErrorCode() = " + response.getError().getErrorCode() + " response.getError().getErrorMessage()" + response.getError().getErrorMessage());
				}
				mShareViaSocialNetworkRequest = SocialLoginManager.RequestStatus.FAILURE;
				sShareViaSocialNetworkErrorDialog.show();
			}
		}
	};

	/**
	 * Handled the same way as the Facebook callback: completion moves on according to the like
	 * status, and an error marks the share as failed and shows the dialog.
	 */
	private VKRequest.VKRequestListener mPostToWallVKRequestListener = new VKRequest.VKRequestListener() {
		@Override
		public void onComplete(VKResponse response) {
			mLogger.d("shareMessageViaVKontakte success");
			mShareViaSocialNetworkRequest = SocialLoginManager.RequestStatus.SUCCESS;
			if (!isAdded()) {
				return;
			}
			if (mMovieLikeRequest == SocialLoginManager.RequestStatus.SUCCESS) {
				showMovieReviewPageCompletedFragment();
			} else if (mMovieLikeRequest == SocialLoginManager.RequestStatus.FAILURE) {
				if (mPageFragment instanceof MovieReviewPageEditFragment) {
					((MovieReviewPageEditFragment) mPageFragment).setMovieReviewPageEditSendState(false);
				}
			}
		}

		@Override
		public void onError(VKError error) {
			mShareViaSocialNetworkRequest = SocialLoginManager.RequestStatus.FAILURE;
			MovieReviewFragment.showErrorDialog();
			// Only the part matching the error code is read: apiError for API errors, httpError
			// otherwise, when it is set.
			if (error.errorCode == VKError.VK_API_ERROR) {
				mLogger.e("shareMessageViaVKontakte apiError.errorMessage = " + error.apiError.errorMessage);
			} else if (error.httpError != null) {
				mLogger.e("shareMessageViaVKontakte httpError.errorMessage = " + error.httpError.getMessage());
			}
		}

		@Override
		public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
			mLogger.e("shareMessageViaVKontakte attemptFailed attemptNumber = " + attemptNumber + " totalAttempts " + totalAttempts);
		}
	};

	/**
	 * Starts the wall post with the built message and both callbacks. A FAILURE returned right
	 * away resets the edit page's send state, and later results arrive through the callbacks.
	 */
	private void postToWall() {
		mShareViaSocialNetworkRequest = postToWall(mReview, buildShareMessage(), mPostToWallVKRequestListener, mPostToWallFacebookCallBack);
		if (mShareViaSocialNetworkRequest == SocialLoginManager.RequestStatus.FAILURE) {
			if (mPageFragment instanceof MovieReviewPageEditFragment) {
				((MovieReviewPageEditFragment) mPageFragment).setMovieReviewPageEditSendState(false);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The movie info is reloaded on each start, because onStop cancels the image subscription.
		loadData();
	}

	@Override
	public void loadData() {
		super.loadData();
		MovieInfoResponse movieInfoResponse = BundleManager.getMoviesNotification(getActivity());
		// The activity adds this fragment only when a notification exists, so a null here fails
		// the assertion.
		Assert.assertNotNull(movieInfoResponse);
		mBitmapSubscription = mMovieView.refreshContent(movieInfoResponse);
	}

	@Override
	public void onStop() {
		// Both subscriptions are cancelled only if they exist and are still active, so that no
		// results arrive while the fragment is stopped.
		if (mResponseSubscription != null && !mResponseSubscription.isUnsubscribed()) {
			mResponseSubscription.unsubscribe();
		}
		if (mBitmapSubscription != null && !mBitmapSubscription.isUnsubscribed()) {
			mBitmapSubscription.unsubscribe();
		}
		super.onStop();
	}

	/**
	 * Formats the share text from the share_via_social_network_text pattern and mReview, so a send
	 * must already have set mReview.
	 */
	private String buildShareMessage() {
		MovieInfoResponse movieInfoResponse = BundleManager.getMoviesNotification(getActivity());
		Assert.assertNotNull(movieInfoResponse);
		return buildShareViaSocialNetworkMessage(
				getString(R.string.share_via_social_network_text),
				movieInfoResponse,
				mReview.rating,
				generateStarRatingString(mReview.rating),
				mReview.text);
	}
}
