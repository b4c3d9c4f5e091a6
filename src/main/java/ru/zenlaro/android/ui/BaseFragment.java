/*
 * Base fragment that adds social login, server-side user binding, silent re-registration and
 * order-list syncing to the fragment lifecycle. Each onStart runs start(), which tries a pending
 * user bind, fetches the analytics tracker and dismisses any shown error dialog. Each network call
 * goes through RequestHelper.subscribeWithRetry. Static nested observers hold the fragment weakly
 * and act only while it is added, and they write each new retry subscription into one of five
 * fields so onStop can cancel it. A bind started by a login leads to order sync and a profile
 * fetch, while failures go through loadingFailed, which shows an error dialog or registers again
 * and then re-checks the bind.
 */
package ru.zenlaro.android.ui;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;

import com.facebook.GraphRequest;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.vk.sdk.api.VKRequest;

import java.lang.ref.WeakReference;
import java.util.List;

import junit.framework.Assert;

import ru.zenlaro.android.GoogleAnalyticsUtils;
import ru.zenlaro.android.client.AppLocationManager;
import ru.zenlaro.android.client.PreferencesManager;
import ru.zenlaro.android.client.parameters.IdParameters;
import ru.zenlaro.android.client.parse.ParseApi;
import ru.zenlaro.android.client.tools.Network;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.RestClient;
import ru.zenlaro.android.restapi.Utils;
import ru.zenlaro.android.restapi.data.UserBindData;
import ru.zenlaro.android.restapi.data.UserBindServerData;
import ru.zenlaro.android.restapi.data.UserOrdersData;
import ru.zenlaro.android.restapi.models.response.OrderResponse;
import ru.zenlaro.android.restapi.models.response.RegistrationResponse;
import ru.zenlaro.android.restapi.models.response.UserBindResponse;
import ru.zenlaro.android.restapi.models.response.UserProfileResponse;
import ru.zenlaro.android.restapi.requestWithRetry.RequestHelper;
import ru.zenlaro.android.restapi.requestWithRetry.SubscriptionObserver;
import ru.zenlaro.android.ui.activities.HomeActivity;
import ru.zenlaro.android.ui.authorization.IUserLoginDelegate;
import ru.zenlaro.android.ui.authorization.SocialLoginManager;
import ru.zenlaro.android.ui.dialogs.error.ErrorModalDialog;
import ru.zenlaro.android.ui.dialogs.error.NoInternetConnectionErrorModalDialog;

import rx.Observable;
import rx.Observer;
import rx.Subscription;

public abstract class BaseFragment extends Fragment {
    /**
     * Static, so one login manager is shared by every fragment built on this class and outlives
     * any single fragment instance.
     */
    private static final SocialLoginManager mLoginManager = new SocialLoginManager();

    /**
     * Becomes true only through loadingSucceeded and is reset in onCreate; getLoadingStatus
     * exposes it to callers.
     */
    private boolean mIsLoadingSucceeded = false;

    /**
     * Each field holds the latest subscription for one kind of request, and the retry callbacks
     * replace it, so onStop cancels the attempt in progress rather than a finished earlier one.
     */
    private Subscription mUserBindResponseSubscription;
    private Subscription mRegistrationResponseSubscription;
    private Subscription mOrderListSubscription;
    private Subscription mUserProfileSubscription;
    private Subscription mUpdateUserOrdersSubscription;

    protected GoogleAnalytics mInstance;
    /**
     * Fetched again in every start() and passed to the login manager for login and
     * network-permission requests; cleared in onDestroy.
     */
    protected Tracker mTracker;

    
    /**
     * Subclasses call this once their content has loaded; the flag then stays true until the next
     * onCreate.
     */
    protected void loadingSucceeded() {
        mIsLoadingSucceeded = true;
    }

    private void invalidateLoadingStatus() {
        mIsLoadingSucceeded = false;
    }

    
    public boolean getLoadingStatus() {
        return mIsLoadingSucceeded;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Because start runs on every onStart, a fragment that comes back to the foreground
        // retries any pending bind and dismisses an error dialog left from before.
        start();
    }

    
    /**
     * Called by ErrorModalDialogListener.onRetry; subclasses override it to fetch their own data,
     * and this default only reruns start.
     */
    protected void loadData() {
        start();
    }

    
    /**
     * Hook run by registrationSucceeded after a successful re-registration and before the bind
     * check; the default does nothing.
     */
    protected void updateData() {
        // Do nothing
    }

    public void changedAuthorization(boolean authorization) {
        // Do nothing
    }

    /**
     * Обрабатывает нажатие на кнопку "Назад" на Activity.
     */
    public boolean onBackPressed() {
        return false;
    }

    public boolean onDrawerOpen() {
        return false;
    }

    @Override
    public void onStop() {
        // Each field is null-checked because its request may not have started during this visit;
        // unsubscribing stops further retries and keeps observers from firing after the fragment
        // stops.
        if (mUserBindResponseSubscription != null && !mUserBindResponseSubscription.isUnsubscribed()) {
            mUserBindResponseSubscription.unsubscribe();
        }

        if (mRegistrationResponseSubscription !=  null && !mRegistrationResponseSubscription.isUnsubscribed()) {
            mRegistrationResponseSubscription.unsubscribe();
        }

        if (mOrderListSubscription != null && !mOrderListSubscription.isUnsubscribed()) {
            mOrderListSubscription.unsubscribe();
        }

        if (mUserProfileSubscription != null && !mUserProfileSubscription.isUnsubscribed()) {
            mUserProfileSubscription.unsubscribe();
        }

        if (mUpdateUserOrdersSubscription != null && !mUpdateUserOrdersSubscription.isUnsubscribed()) {
            mUpdateUserOrdersSubscription.unsubscribe();
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Drops the analytics references held by the destroyed fragment.
        mInstance = null;
        mTracker = null;

        super.onDestroy();
    }

    public void login(SocialLoginManager.Service service, IUserLoginDelegate loginDelegate, String sourseActionTag) {
        // Logs in with OFFLINE mode when the caller gives no mode.
        login(service, loginDelegate, SocialLoginManager.LoginMode.OFFLINE, sourseActionTag);
    }

    public void login(SocialLoginManager.Service service, IUserLoginDelegate loginDelegate, SocialLoginManager.LoginMode permission, String sourseActionTag) {
        // The caller's delegate is wrapped in UserLoginDelegateListener, so a successful social
        // login first binds the user on the server through this fragment, and the caller's
        // delegate gets the bind token only after that.
        mLoginManager.login(this.getActivity(), service, mTracker, new UserLoginDelegateListener(this, loginDelegate), permission, sourseActionTag);
    }

    public SocialLoginManager.RequestStatus postToWall(SocialLoginManager.Review review, String message, VKRequest.VKRequestListener vkRequestListener, GraphRequest.Callback callback) {
        return mLoginManager.postToWall(this.getActivity(), review, message, vkRequestListener, callback);
    }

    public void getNetworkPermissions(SocialLoginManager.Review review, SocialLoginManager.INetworkPermissionDelegate networkPermissionDelegate)
    {
        // Runs against the host activity and the current tracker, which is null until start() has
        // run.
        mLoginManager.getNetworkPermissions(this.getActivity(), mTracker, review, networkPermissionDelegate);
    }

    private void bindUserDataIfPending(IUserLoginDelegate loginDelegate) {
        // A null observable means no request is made, and the previous value of
        // mUserBindResponseSubscription is kept.
        Observable<UserBindResponse> observable = mLoginManager.bindUserDataIfPending(this.getActivity());

        if (observable != null) {
            mUserBindResponseSubscription = RequestHelper.subscribeWithRetry(observable, new UserBindObserver(this, loginDelegate), new UserBindRetrySubscription(this));
        }

    }

    /**
     * Sync direction depends on local state: with no stored order ids the server list is
     * downloaded and its ids stored, otherwise the stored ids are sent to the server. For example,
     * two stored ids take the else branch, and nothing is downloaded.
     */
    private void syncOrdersList() {
        List<String> orderIds = PreferencesManager.restoreOrderIds(this.getContext());
        if (orderIds.isEmpty())
        {
            Observable<OrderResponse[]> observable = RestClient.getOrders();
            mOrderListSubscription = RequestHelper.subscribeWithRetry(observable, new OrdersListObserver(this), new OrderListRetrySubscription(this));
        }
        else
        {
            updateUserOrders(Utils.convertListToArray(orderIds));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new creation, including recreation after a configuration change, starts as not
        // loaded.
        invalidateLoadingStatus();
    }

    /**
     * Records each resubscription made by the retry helper, but only while the fragment is still
     * added.
     */
    private static class UserBindRetrySubscription implements SubscriptionObserver{

        private WeakReference<BaseFragment> mWeakThiz;

        UserBindRetrySubscription(BaseFragment thiz) {
            mWeakThiz = new WeakReference<>(thiz);
        }

        @Override
        public void onSubscription(Subscription subscription) {
            BaseFragment thiz = mWeakThiz.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.mUserBindResponseSubscription = subscription;
            }
        }
    }

    /**
     * Holds the fragment weakly but the login delegate strongly; the delegate is null when the
     * bind came from start() or checkUserBind.
     */
    private static class UserBindObserver implements Observer<UserBindResponse>{

        private WeakReference<BaseFragment> mWeakThis;
        private IUserLoginDelegate mLoginDelegate;

        UserBindObserver(BaseFragment thiz, IUserLoginDelegate loginDelegate) {
            mWeakThis = new WeakReference<>(thiz);
            mLoginDelegate = loginDelegate;
        }

        @Override
        public void onCompleted() {
            // Do nothing
        }

        @Override
        public void onError(Throwable e) {
            BaseFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.makeSnackbar(R.string.user_bind_error_message);
                ((HomeActivity) thiz.getActivity()).setEnabledLoginMenuItem(true);
                // Reports the failure with isSaved false because nothing was written to
                // preferences.
                thiz.onUserBoundFailure((Exception) e, false);
            }
        }

        @Override
        public void onNext(UserBindResponse response) {
            BaseFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.makeSnackbar(R.string.user_bind_success_message);
                // isSuccess reports whether the response was written to preferences and is passed
                // to onUserBoundSuccess.
                boolean isSuccess = PreferencesManager.saveUserBindResponseToPreferences(thiz.getActivity(), response);

                // With a null delegate neither the delegate nor onUserBoundSuccess runs, so order
                // sync and the profile fetch follow only binds started by a login.
                if (mLoginDelegate != null){
                    mLoginDelegate.onReceiveData(new ReceiveUserBindData(response));
                    thiz.onUserBoundSuccess(response, isSuccess);
                }
            }
        }

        /**
         * Exposes the bound user's token through the UserBindData interface that the login
         * delegate expects.
         */
        private static class ReceiveUserBindData implements UserBindData{
            private final UserBindResponse mUserBindResponse;

            public ReceiveUserBindData(UserBindResponse userBindResponse) {
                this.mUserBindResponse = userBindResponse;
            }

            @Override
            public String getToken() {
                return mUserBindResponse.getUserToken();
            }
        }

    }

    /**
     * The delegate handed to the login manager. It turns a completed social login into a server
     * bind on the fragment instead of passing the login data straight to the caller.
     */
    private static class UserLoginDelegateListener implements IUserLoginDelegate{
        private WeakReference<BaseFragment> mWeakThiz;
        private IUserLoginDelegate mLoginDelegate;

        UserLoginDelegateListener(BaseFragment thiz, IUserLoginDelegate loginDelegate) {
            mWeakThiz = new WeakReference<>(thiz);
            mLoginDelegate = loginDelegate;
        }

        @Override
        public void onReceiveData(UserBindData userBindData) {
            BaseFragment thiz = mWeakThiz.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.bindUserDataIfPending(mLoginDelegate);
            }
        }

        @Override
        public void onAccessDenied() {
            BaseFragment thiz = mWeakThiz.get();
            if (thiz != null && thiz.isAdded()) {
                if (mLoginDelegate != null) {
                    // Access denial is passed straight to the caller's delegate, when one was
                    // given.
                    mLoginDelegate.onAccessDenied();
                }
            }
        }
    }

    /**
     *  Вызывается при успешной привязке пользователя к серверу.
     **/
    protected void onUserBoundSuccess(UserBindResponse userBindResponse, boolean isSaved) {
        // Subclasses that override this must call super to keep order sync and the profile
        // request.
        syncOrdersList();
        Observable<UserProfileResponse> observable = RestClient.getUserProfile();
        // UserProfileObserver ignores every outcome, so this call's result is not used here.
        mUserProfileSubscription = RequestHelper.subscribeWithRetry(observable, new UserProfileObserver(), new UserProfileRetrySubscription(this));
    }

    private static class UserProfileRetrySubscription implements SubscriptionObserver{

        private WeakReference<BaseFragment> mWeakThiz;

        UserProfileRetrySubscription(BaseFragment thiz) {
            mWeakThiz = new WeakReference<>(thiz);
        }

        @Override
        public void onSubscription(Subscription subscription) {
            BaseFragment thiz = mWeakThiz.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.mUserProfileSubscription = subscription;
            }
        }
    }

    /**
     * Holds no fragment reference, because none of its callbacks touch the fragment.
     */
    private static class UserProfileObserver implements Observer<UserProfileResponse>{

        @Override
        public void onCompleted() {
            // Do nothing
        }

        @Override
        public void onError(Throwable e) {
            // Do nothing
        }

        @Override
        public void onNext(UserProfileResponse userProfileResponse) {
            // Do nothing
        }
    }

    /**
     * Вызывается при неуспешной привязке пользователя к серверу.
     **/
    protected void onUserBoundFailure(Exception failException, boolean isSaved) {
        // Do nothing
    }

    private void registrationSucceeded(RegistrationResponse response) {
        updateData();
        // Only when Network.checkMandatory returns false does the code go on to re-check the user
        // bind with the stored token.
        if (!Network.checkMandatory(getActivity(), response)) {
            checkUserBind();
        }
    }

    /**
     * Carries the dialog class from the original failure, so a failed re-registration shows the
     * same kind of error dialog.
     */
    private static class RegistrationObserver implements Observer<RegistrationResponse>{

        private WeakReference<BaseFragment> mWeakThiz;
        private Class<? extends ErrorModalDialog> mClazz;

        RegistrationObserver(BaseFragment thiz, Class<? extends ErrorModalDialog> clazz) {
            mWeakThiz = new WeakReference<>(thiz);
            this.mClazz = clazz;
        }

        @Override
        public void onCompleted() {
            // Do nothing
        }

        @Override
        public void onError(Throwable e) {
            BaseFragment thiz = mWeakThiz.get();
            if (thiz != null && thiz.isAdded()) {
                // registrationFailed calls loadingFailed with checkRegistration false, so after
                // this error only the Utils.isRegistrationFailed test can start another
                // registration.
                thiz.registrationFailed((Exception) e, mClazz);
            }
        }

        @Override
        public void onNext(RegistrationResponse response) {
            BaseFragment thiz = mWeakThiz.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.registrationSucceeded(response);
            }
        }
    }

    private static class RegistrationRetrySubscription implements SubscriptionObserver{

        private WeakReference<BaseFragment> mWeakThiz;

        RegistrationRetrySubscription(BaseFragment thiz) {
            mWeakThiz = new WeakReference<>(thiz);
        }

        @Override
        public void onSubscription(Subscription subscription) {
            BaseFragment thiz = mWeakThiz.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.mRegistrationResponseSubscription = subscription;
            }
        }
    }

    private void registrationFailed(Exception failException, Class<? extends ErrorModalDialog> clazz) {
        // The default ErrorModalDialogListener is used, so Retry in the dialog calls loadData.
        loadingFailed(getContext(), failException, false, clazz);
    }

    protected void loadingFailed(Context context, Exception failException, boolean checkRegistration, Class<? extends ErrorModalDialog> clazz) {
        ErrorModalDialogListener listener = new ErrorModalDialogListener(this);
        loadingFailed(context, failException, checkRegistration, listener, clazz);
    }

    /**
     * Same parameters as the private overload but with clazz and listener swapped, which is what
     * tells the two signatures apart.
     */
    protected void loadingFailed(Context context, Exception failException, boolean checkRegistration, Class<? extends ErrorModalDialog> clazz, ErrorModalDialog.Listener listener) {
        loadingFailed(context, failException, checkRegistration, listener, clazz);
    }

    /**
     * Checks run in order: no network shows the no-connection dialog whatever the error; then an
     * expired registration starts a silent re-registration; otherwise the clazz dialog is shown.
     */
    private void loadingFailed(Context context, Exception failException, boolean checkRegistration, ErrorModalDialog.Listener listener, Class<? extends ErrorModalDialog> clazz) {
        boolean registrationExpired = ru.zenlaro.android.Utils.isRegistrationFailed(failException);

        if (!ru.zenlaro.android.Utils.isNetworkEnabled(context)) {
            ErrorModalDialog.createAndShow(NoInternetConnectionErrorModalDialog.class, getActivity(), listener);
        } else if (checkRegistration && Network.isRegistrationExpired(failException) || registrationExpired) {
            IdParameters city = PreferencesManager.getCity(getActivity());
            Location location = AppLocationManager.getSharedInstance().getLocation();
            String firebaseToken = ru.zenlaro.android.Utils.getFirebaseToken(getContext());

            Observable<RegistrationResponse> registrationResponseObservable  = RestClient.register(getContext(), location, city, firebaseToken);
            // No dialog is shown on this branch; RegistrationObserver handles the outcome, through
            // registrationSucceeded or registrationFailed.
            mRegistrationResponseSubscription = RequestHelper.subscribeWithRetry(registrationResponseObservable, new RegistrationObserver(this, clazz), new RegistrationRetrySubscription(this));
        } else {
            ErrorModalDialog.createAndShow(clazz, getActivity(), listener);
        }
    }

    /**
     * Retry reloads through loadData, which subclasses may override; Cancel does nothing.
     */
    private static class ErrorModalDialogListener implements ErrorModalDialog.Listener{
        private WeakReference<BaseFragment> mWeakThiz;

        ErrorModalDialogListener(BaseFragment thiz) {
            mWeakThiz = new WeakReference<>(thiz);
        }

        @Override
        public void onRetry(){
            BaseFragment thiz = mWeakThiz.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.loadData();
            }
        }

        @Override
        public void onCancel() {
            // Do nothing
        }
    }

    private void checkUserBind() {
        String userToken = PreferencesManager.restoreUserTokenFromPreferences(getActivity());

        // Without a stored token no bind request is made.
        if (userToken != null) {
            UserBindServerData userBindServerData = new UserBindServerData();
            userBindServerData.setUserToken(userToken);

            Observable<UserBindResponse> observable = RestClient.userBind(userBindServerData);
            // Passes a null delegate, so success only shows the snackbar and saves the response;
            // no order sync or profile fetch follows.
            mUserBindResponseSubscription = RequestHelper.subscribeWithRetry(observable, new UserBindObserver(this, null), new UserBindRetrySubscription(this));
        }
    }

    public void makeSnackbar(int stringId) {
        // Requires a view: with getView() null, for example before onCreateView, the assertion
        // throws AssertionFailedError. The observers check isAdded but do not check for a view.
        Assert.assertNotNull(getView());
        Snackbar snackbar = Snackbar.make(getView(), stringId, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    /**
     * Wraps raw order ids in the request body used by the other overload.
     */
    public void updateUserOrders(long[] orderIds){
        UserOrdersData userOrdersData = new UserOrdersData();
        userOrdersData.setOrders(orderIds);
        updateUserOrders(userOrdersData);
    }

    public void updateUserOrders(UserOrdersData userOrdersData){
        Observable<Object> observable = RestClient.updateUserOrders(userOrdersData);
        // UpdateUserOrdersObserver ignores every outcome, so only the subscription is kept, for
        // cancelling in onStop.
        mUpdateUserOrdersSubscription = RequestHelper.subscribeWithRetry(observable, new UpdateUserOrdersObserver(), new UpdateUserOrdersRetrySubscription(this));
    }

    private static class UpdateUserOrdersObserver implements Observer<Object>{

        @Override
        public void onCompleted() {
            // Do nothing
        }

        @Override
        public void onError(Throwable e) {
            // Do nothing
        }

        @Override
        public void onNext(Object user) {
            // Do nothing
        }
    }

    private static class UpdateUserOrdersRetrySubscription implements SubscriptionObserver{

        private WeakReference<BaseFragment> mWeakThiz;

        UpdateUserOrdersRetrySubscription(BaseFragment thiz) {
            mWeakThiz = new WeakReference<>(thiz);
        }

        @Override
        public void onSubscription(Subscription subscription) {
            BaseFragment thiz = mWeakThiz.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.mUpdateUserOrdersSubscription = subscription;
            }
        }
    }

    protected void start() {
        // A null delegate here means a bind started at start time never calls onUserBoundSuccess.
        bindUserDataIfPending(null);
        mTracker = GoogleAnalyticsUtils.getGATracker(getActivity());

        // Dismisses an error dialog left from an earlier failure, including when the dialog's
        // Retry reaches start through loadData.
        ErrorModalDialog.dismissIfShown();
    }

    private static class OrderListRetrySubscription implements SubscriptionObserver{

        private WeakReference<BaseFragment> mWeakThiz;

        OrderListRetrySubscription(BaseFragment thiz) {
            mWeakThiz = new WeakReference<>(thiz);
        }

        @Override
        public void onSubscription(Subscription subscription) {
            BaseFragment thiz = mWeakThiz.get();
            if (thiz != null && thiz.isAdded()) {
                    thiz.mOrderListSubscription = subscription;
            }
        }
    }

    /**
     * Errors are ignored, so the stored id list stays empty and the next syncOrdersList downloads
     * again.
     */
    private static class OrdersListObserver implements Observer<OrderResponse[]>{
        private WeakReference<BaseFragment> mWeakThiz;

        OrdersListObserver(BaseFragment thiz) {
            mWeakThiz = new WeakReference<>(thiz);
        }

        @Override
        public void onCompleted() {
            // Do nothing
        }

        @Override
        public void onError(Throwable e) {
            // Do nothing
        }

        @Override
        public void onNext(OrderResponse[] orderResponses) {
            BaseFragment thiz = mWeakThiz.get();
            if (thiz != null && thiz.isAdded()) {
                    // The downloaded orders are reported to ParseApi before the local ids are
                    // replaced.
                    ParseApi.sendToParseLastOrderDetalis(thiz.getContext(), orderResponses);
                    // Removes the stored ids before saving new ones, so the stored list matches
                    // the server list, and later syncs take the upload branch.
                    PreferencesManager.removeOrderIds(thiz.getContext());
                    PreferencesManager.saveOrderIds(thiz.getContext(), ru.zenlaro.android.Utils.convertOrderListToStringList(orderResponses));
            }
        }
    }

}
