/*
 * Runs the startup screen: it registers the app with the server, makes sure a city is chosen, and
 * then opens the home screen or closes. onStart calls register() and starts a 500 ms polling loop.
 * A successful registration leads to chooseCity, which either finds a saved city and sets
 * mAllDataReceived, or loads the city list and shows a picker. The polling runnable opens the home
 * screen once that flag is set. Network callbacks, dialog listeners and the location observer are
 * static nested classes that hold the activity only through a WeakReference, so they do nothing
 * once it has been collected.
 */
package ru.zenlaro.android.ui.activities;

import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;

import java.lang.ref.WeakReference;
import java.util.Observer;

import ru.zenlaro.android.ActivityHelper;
import ru.zenlaro.android.App;
import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.AppLocationManager;
import ru.zenlaro.android.client.PreferencesManager;
import ru.zenlaro.android.client.parameters.IdParameters;
import ru.zenlaro.android.client.parse.ParseApi;
import ru.zenlaro.android.client.tools.Network;
import ru.zenlaro.android.client.tools.Tools;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.RestClient;
import ru.zenlaro.android.restapi.SimpleLogger;
import ru.zenlaro.android.restapi.data.UserBindServerData;
import ru.zenlaro.android.restapi.models.response.CityInfoResponse;
import ru.zenlaro.android.restapi.models.response.LocationInfoResponse;
import ru.zenlaro.android.restapi.models.response.RegistrationResponse;
import ru.zenlaro.android.restapi.models.response.UserBindResponse;
import ru.zenlaro.android.restapi.requestWithRetry.RequestHelper;
import ru.zenlaro.android.restapi.requestWithRetry.SubscriptionObserver;
import ru.zenlaro.android.ui.UiUtil;
import ru.zenlaro.android.ui.city.CityListDialog;
import ru.zenlaro.android.ui.dialogs.error.CantLoadCitiesErrorModalDialog;
import ru.zenlaro.android.ui.dialogs.error.ErrorModalDialog;
import ru.zenlaro.android.ui.dialogs.error.NoInternetConnectionErrorModalDialog;
import ru.zenlaro.android.ui.dialogs.error.NoServerConnectionErrorModelDialog;

import rx.Observable;
import rx.Subscription;

public class SplashActivity extends BaseActivity {

    /**
     * Delay in milliseconds both before the first readiness check and between later checks. If the
     * flag becomes true 1200 ms after onStart, the checks at 500 and 1000 ms re-post, and the
     * check at 1500 ms opens the home screen.
     */
    private static final int SPLASH_TIME_OUT = 500;
    private static final SimpleLogger LOGGER = new SimpleLogger(SplashActivity.class.getName());
    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * activity. startHomeActivityAndFinishSelf sets it to null after clearing its queue.
     */
    private Handler mSplashHandler = new Handler();
    private Runnable mSplashRunnable;
    /**
     * Set to true only in chooseCity, when a city is already stored in preferences. SplashRunnable
     * keeps re-posting itself until this is true.
     */
    private boolean mAllDataReceived;

    /**
     * Registered with the shared AppLocationManager in onCreate and removed in onDestroy. Each
     * location update triggers a new registration.
     */
    private Observer mLocationObserver;
    /**
     * Each of these subscriptions is replaced whenever its retry helper reports a new
     * subscription, and onStop unsubscribes all three.
     */
    private Subscription mRegistrationResponseSubscription;
    private CityListDialog mCityListDialog;
    private Subscription mCitiesResponseSubscription;
    private Subscription mUserBindResponseSubscription;

    /**
     * Смотрим в настройках, выбран ли там город, если да, то стартуем {@link HomeActivity}, иначе
     * просто закрываемся.
     */
    private void startHomeActivityAndFinishSelf() {
        // The city is read before the handler is torn down, because the branch below depends on
        // it.
        IdParameters currentCity = PreferencesManager.getCity(SplashActivity.this);
        // Clearing every queued callback stops the polling runnable from firing again after this
        // method has decided the outcome.
        if (mSplashHandler != null) {
            mSplashHandler.removeCallbacksAndMessages(null);
        }
        mSplashHandler = null;
        mSplashRunnable = null;
        // With no stored city the splash simply closes, for example after the user cancels an
        // error dialog before any city was picked.
        if (currentCity == null) {
            LOGGER.d("-> startHomeActivityAndFinishSelf -> finish");
            finish();
        } else {
            LOGGER.d("-> startHomeActivityAndFinishSelf -> Starting home activity");
            ActivityHelper.startHomeActivity(getApplicationContext(), getIntent());
            finish();
            // The transition override comes after finish() so that it replaces the default exit
            // animation of this activity.
            UiUtil.AnimScreens.overridePendingTransition(this, R.anim.fade, R.anim.hold);
        }
    }

    /**
     * Отображаем диалог выбора города
     */
    private void showCitiesListDialog(CityInfoResponse[] cityListResponse) {
        LOGGER.d("-> showCitiesListDialog -> show");
        // The nearest city from registration, when known, is passed so the dialog can preselect
        // it; otherwise null is passed.
        IdParameters cityParam = null;
        if (mCityInfoResponse != null) {
            cityParam = new IdParameters(mCityInfoResponse.getId());
        }
        // If the dialog is already open, for example after a retry reloaded the list, it is
        // refilled in place rather than a second one being stacked.
        if (mCityListDialog != null) {
            mCityListDialog.fillDialog(cityListResponse, false, cityParam);
        } else {
            WeakReference<SplashActivity> weakThis = new WeakReference<>(this);
            mCityListDialog = new CityListDialog(this, cityListResponse, false, cityParam, R.style.DialogCitySlideAnim) {
                @Override
                protected void onCityClick(CityInfoResponse city) {
                    // The chosen city is handed to ParseApi and saved to preferences before
                    // navigating. startHomeActivityAndFinishSelf reads the city back from
                    // preferences and would otherwise just finish.
                    ParseApi.changeCity(city.getId(), city.getName());
                    PreferencesManager.toCityPreferences(App.getAppContext(), city);
                    SplashActivity thiz = weakThis.get();
                    if (thiz != null) {
                        LOGGER.d("-> showCitiesListDialog -> onCityClick");
                        thiz.startHomeActivityAndFinishSelf();
                    }
                }
            };
            mCityListDialog.show();
        }
    }

    private CityInfoResponse mCityInfoResponse;

    /**
     * Chooses a recovery path for a failed city-list request. With no network, the registration
     * listener is used, so Retry runs the whole registration again. An expired registration
     * re-registers at once without a dialog. Any other failure shows a dialog whose Retry reloads
     * only the cities.
     */
    private void citiesUpdateFailed(Exception failException) {
        if (!Network.isConnectedToNetwork(this)) {
            LOGGER.d("-> citiesUpdateFailed -> NoInternetConnectionErrorModalDialog");
            ErrorModalDialog.createAndShow(NoInternetConnectionErrorModalDialog.class, this,
                    mRegistrationErrorDialogListener);
        } else if (Network.isRegistrationExpired(failException)) {
            LOGGER.d("-> citiesUpdateFailed -> register");
            register();
        } else {
            LOGGER.d("-> citiesUpdateFailed -> CantLoadCitiesErrorModalDialog");
            ErrorModalDialog.createAndShow(CantLoadCitiesErrorModalDialog.class, this,
                    new ErrorModalDialogListener(this));
        }
    }

    /**
     * Decides whether a city still has to be picked. A stored city marks startup as complete for
     * the polling runnable. An activity that is already finishing starts no request. Otherwise the
     * full city list is requested with retry, and the result goes to CitiesObserver.
     */
    private void chooseCity() {
        IdParameters currentCity = PreferencesManager.getCity(SplashActivity.this);
        if (currentCity != null) {
            LOGGER.d("-> chooseCity -> allDataReceived = true");
            mAllDataReceived = true;
        } else if (isFinishing()) {
            LOGGER.d("-> chooseCity -> isFinishing");
        } else {
            LOGGER.d("-> chooseCity -> getDubbedCities");
            // Both filter arguments are null, so the full city list is requested.
            Observable<CityInfoResponse[]> citiesObservable = RestClient.getCities(null, null);
            mCitiesResponseSubscription = RequestHelper.subscribeWithRetry(citiesObservable, new CitiesObserver(this),
                    new CitiesRetrySubscription(SplashActivity.this));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOGGER.d("-> onCreate");
        setContentView(ru.zenlaro.android.core.R.layout.activity_splash);
        // On API 19 and above, the progress bar is padded down by the status bar height so that it
        // is not drawn under the status bar.
        if (Build.VERSION.SDK_INT >= 19) {
            int statusBarHeight = Utils.getStatusBarHeight(this);
            ProgressBar progressBar = (ProgressBar) findViewById(ru.zenlaro.android.core.R.id.progress);
            progressBar.setPadding(0, statusBarHeight, 0, 0);
        }

        AppsFlyerLib.sendTracking(App.getAppContext());
        ParseApi.changePriorityDayAndTime(App.getAppContext());

        // The listener and runnable are built here, once per activity instance, before onStart
        // first uses them.
        mLocationObserver = new UpdateObserver(this);
        mRegistrationErrorDialogListener = new RegistrationErrorDialogListener(this);
        mSplashRunnable = new SplashRunnable(this);
        // From here on, every location update from the shared manager calls register() on this
        // activity until onDestroy removes the observer.
        AppLocationManager.getSharedInstance().addObserver(mLocationObserver);

    }

    @Override
    public void onBackPressed() {
        // Any open city dialog is dismissed before the default back handling finishes the
        // activity.
        if (mCityListDialog != null) {
            mCityListDialog.dismiss();
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the observer stops the shared location manager, which outlives this activity,
        // from calling back into it.
        AppLocationManager.getSharedInstance().deleteObserver(mLocationObserver);
        mLocationObserver = null;
        mRegistrationErrorDialogListener = null;
        mCityInfoResponse = null;
        if (mCityListDialog != null) {
            mCityListDialog.dismiss();
        }
        mCityListDialog = null;
    }

    /**
     * Starts or restarts registration, sending the last known location (it may be null) and the
     * Firebase token. It is called from onStart, on location updates, from registration error
     * retries and when a city request reports an expired registration.
     */
    private void register() {
        LOGGER.d("-> registration");
        final Location location = AppLocationManager.getSharedInstance().getLocation();
        LocationInfoResponse locationInfoResponse = null;
        if (location != null) {
            locationInfoResponse = new LocationInfoResponse(location);
        }
        String token = Utils.getFirebaseToken(getBaseContext());
        // Any registration still in flight is cancelled first, so only the newest request can
        // deliver a result.
        if (mRegistrationResponseSubscription != null && !mRegistrationResponseSubscription.isUnsubscribed()) {
            mRegistrationResponseSubscription.unsubscribe();
        }
        Observable<RegistrationResponse> registrationObservable = RestClient.register(SplashActivity.this, location, null, token);
        // The location as it was when the request was sent travels with the observer, so a success
        // can tell whether a nearest city is meaningful.
        LocationInfoResponse finalLocationInfoResponse = locationInfoResponse;
        mRegistrationResponseSubscription = RequestHelper.subscribeWithRetry(registrationObservable, new RegistrationObserver(this, finalLocationInfoResponse),
                new RegistrationResponseRetrySubscription(SplashActivity.this));
    }

    /**
     * When Network.checkMandatory returns true, nothing more happens here: no city step, no user
     * binding, and the polling loop keeps waiting. Otherwise the nearest city is remembered when a
     * location was sent, city selection proceeds, and a stored user token is bound to the server
     * in parallel.
     */
    private void registrationSucceeded(RegistrationResponse registrationResponse, LocationInfoResponse location) {
        LOGGER.d("-> registrationSucceeded");
        if (Network.checkMandatory(this, registrationResponse)) {
            LOGGER.d("-> registrationSucceeded -> checkMandatory");
        } else {
            LOGGER.d("-> registrationSucceeded -> !checkMandatory");
            // The nearest city is taken only when a location accompanied the request. Without one,
            // the picker opens with no preselection.
            if (location != null) {
                LOGGER.d("-> registrationSucceeded -> location != null");
                mCityInfoResponse = registrationResponse.getNearestCity().getCity();
            }
            chooseCity();
            // User binding runs only when a token was saved earlier. Its outcome affects only
            // preferences or a toast, never navigation.
            String token = PreferencesManager.restoreUserTokenFromPreferences(SplashActivity.this);
            if (token != null) {
                UserBindServerData data = new UserBindServerData();
                data.setUserToken(token);
                LOGGER.d("-> registrationSucceeded -> userBind");
                Observable<UserBindResponse> userBindObservable = RestClient.userBind(data);
                mUserBindResponseSubscription = RequestHelper.subscribeWithRetry(userBindObservable, new UserBindObserver(this),
                        new UserBindRetrySubscription(SplashActivity.this));
            }
        }
    }

    /**
     * Both outcomes use the registration listener, so Retry calls register() again and Cancel goes
     * to the home screen, or closes when no city is stored.
     */
    private void registrationFailed(Exception failException) {
        failException.printStackTrace();
        if (!Network.isConnectedToNetwork(this)) {
            LOGGER.d("-> registrationFailed -> NoInternetConnectionErrorModalDialog");
            ErrorModalDialog.createAndShow(NoInternetConnectionErrorModalDialog.class, this,
                    mRegistrationErrorDialogListener);
        } else {
            LOGGER.d("-> registrationFailed -> NoServerConnectionErrorModelDialog");
            ErrorModalDialog.createAndShow(NoServerConnectionErrorModelDialog.class, this,
                    mRegistrationErrorDialogListener);
        }
    }

    /**
     * Assigned in onCreate and cleared in onDestroy. It is shared by the registration and
     * no-network error dialogs.
     */
    private ErrorModalDialog.Listener mRegistrationErrorDialogListener;

    @Override
    public void onStart() {
        super.onStart();
        // Registration restarts on every start, because onStop cancels any request in flight. The
        // first readiness check is then scheduled 500 ms later.
        register();
        mSplashHandler.postDelayed(mSplashRunnable, SPLASH_TIME_OUT);
    }

    @Override
    protected void onStop() {
        // All pending requests are cancelled while the activity is not visible. onStart issues a
        // fresh registration when it returns.
        if (mRegistrationResponseSubscription != null && !mRegistrationResponseSubscription.isUnsubscribed()) {
            mRegistrationResponseSubscription.unsubscribe();
        }
        if (mCitiesResponseSubscription != null && !mCitiesResponseSubscription.isUnsubscribed()) {
            mCitiesResponseSubscription.unsubscribe();
        }
        if (mUserBindResponseSubscription != null && !mUserBindResponseSubscription.isUnsubscribed()) {
            mUserBindResponseSubscription.unsubscribe();
        }
        super.onStop();
    }

    /**
     * Handles the result of binding a stored user token. A response is saved to preferences; a
     * failure shows a long toast. Neither case affects navigation.
     */
    private static class UserBindObserver implements rx.Observer<UserBindResponse> {

        private WeakReference<SplashActivity> mWeakThis;

        UserBindObserver(SplashActivity thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
            SplashActivity thiz = mWeakThis.get();
            if (thiz != null) {
                LOGGER.d("-> registrationSucceeded -> userBind -> Failed");
                Toast.makeText(thiz, R.string.user_bind_error_message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onNext(UserBindResponse userBindResponse) {
            SplashActivity thiz = mWeakThis.get();
            if (thiz != null) {
                LOGGER.d("-> registrationSucceeded -> userBind -> Succeed");
                PreferencesManager.saveUserBindResponseToPreferences(thiz, userBindResponse);
            }

        }
    }

    /**
     * Forwards the registration result to the activity together with the location captured when
     * the request was made.
     */
    private static class RegistrationObserver implements rx.Observer<RegistrationResponse> {
        private WeakReference<SplashActivity> mWeakThiz;
        private LocationInfoResponse mFinalLocationInfoResponse;

        RegistrationObserver(SplashActivity thiz, LocationInfoResponse finalLocationInfoResponse) {
            mWeakThiz = new WeakReference<>(thiz);
            mFinalLocationInfoResponse = finalLocationInfoResponse;
        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
            SplashActivity thiz = mWeakThiz.get();
            if (thiz != null) {
                LOGGER.d("-> registration Failed");
                thiz.registrationFailed((Exception) e);
            }
        }

        @Override
        public void onNext(RegistrationResponse registrationResponse) {
            SplashActivity thiz = mWeakThiz.get();
            if (thiz != null) {
                LOGGER.d("-> registration Succeed");
                thiz.registrationSucceeded(registrationResponse, mFinalLocationInfoResponse);
            }

        }
    }

    /**
     * Passes the loaded city list through Tools.getDubbedCities before showing the picker.
     * Failures are routed to citiesUpdateFailed.
     */
    private static class CitiesObserver implements rx.Observer<CityInfoResponse[]> {
        private WeakReference<SplashActivity> mWeakThiz;

        CitiesObserver(SplashActivity thiz) {
            mWeakThiz = new WeakReference<>(thiz);
        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
            SplashActivity thiz = mWeakThiz.get();
            if (thiz != null) {
                thiz.citiesUpdateFailed((Exception) e);
            }
        }

        @Override
        public void onNext(CityInfoResponse[] cityInfoResponses) {
            SplashActivity thiz = mWeakThiz.get();
            if (thiz != null) {
                CityInfoResponse[] dubbedCities = Tools.getDubbedCities(cityInfoResponses);
                thiz.showCitiesListDialog(dubbedCities);
            }
        }
    }

    /**
     * Keeps mRegistrationResponseSubscription pointing at whichever subscription RequestHelper
     * reports, so onStop and register() cancel the one that is current.
     */
    private static class RegistrationResponseRetrySubscription implements SubscriptionObserver {
        private WeakReference<SplashActivity> mWeakThiz;

        RegistrationResponseRetrySubscription(SplashActivity thiz) {
            mWeakThiz = new WeakReference<>(thiz);
        }

        @Override
        public void onSubscription(Subscription subscription) {
            SplashActivity thiz = mWeakThiz.get();
            if (thiz != null) {
                thiz.mRegistrationResponseSubscription = subscription;
            }
        }
    }

    /**
     * Same role as the registration variant, for the user-bind subscription.
     */
    private static class UserBindRetrySubscription implements SubscriptionObserver {
        private WeakReference<SplashActivity> mWeakThiz;

        UserBindRetrySubscription(SplashActivity thiz) {
            mWeakThiz = new WeakReference<>(thiz);
        }

        @Override
        public void onSubscription(Subscription subscription) {
            SplashActivity thiz = mWeakThiz.get();
            if (thiz != null) {
                thiz.mUserBindResponseSubscription = subscription;
            }
        }
    }

    /**
     * Same role as the registration variant, for the city-list subscription.
     */
    private static class CitiesRetrySubscription implements SubscriptionObserver {
        private WeakReference<SplashActivity> mWeakThiz;

        CitiesRetrySubscription(SplashActivity thiz) {
            mWeakThiz = new WeakReference<>(thiz);
        }

        @Override
        public void onSubscription(Subscription subscription) {
            SplashActivity thiz = mWeakThiz.get();
            if (thiz != null) {
                thiz.mCitiesResponseSubscription = subscription;
            }
        }
    }

    /**
     * The polling step: while startup is not complete it re-posts itself with the same delay; once
     * mAllDataReceived is true it hands over to startHomeActivityAndFinishSelf.
     */
    private static class SplashRunnable implements Runnable {
        private final WeakReference<SplashActivity> mWeakThis;

        SplashRunnable(SplashActivity thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void run() {
            SplashActivity thiz = mWeakThis.get();
            if (thiz != null) {
                if (!thiz.mAllDataReceived) {
                    thiz.mSplashHandler.postDelayed(thiz.mSplashRunnable, SPLASH_TIME_OUT);
                } else {
                    LOGGER.d("-> startHomeActivityAndFinishSelf");
                    thiz.startHomeActivityAndFinishSelf();
                }
            }
        }
    }

    /**
     * Listener for the registration and no-network dialogs. Retry repeats registration; Cancel
     * leaves the splash without waiting for the data.
     */
    private static class RegistrationErrorDialogListener implements ErrorModalDialog.Listener {
        private final WeakReference<SplashActivity> mWeakThis;

        RegistrationErrorDialogListener(SplashActivity thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onRetry() {
            SplashActivity thiz = mWeakThis.get();
            if (thiz != null) {
                LOGGER.d("-> registrationFailed -> onRetry");
                thiz.register();
            }
        }

        @Override
        public void onCancel() {
            SplashActivity thiz = mWeakThis.get();
            if (thiz != null) {
                LOGGER.d("-> registrationFailed -> onCancel");
                thiz.startHomeActivityAndFinishSelf();
            }
        }
    }

    /**
     * Each notification from the location manager triggers a new registration. Because register()
     * cancels any request in flight, only the latest location is sent.
     */
    private static class UpdateObserver implements Observer {
        private final WeakReference<SplashActivity> mWeakThis;

        UpdateObserver(SplashActivity thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void update(java.util.Observable observable, Object data) {
            SplashActivity thiz = mWeakThis.get();
            if (thiz != null) {
                thiz.register();
            }
        }
    }

    /**
     * Listener for the city-loading error dialog. Retry asks for the city list again without
     * re-registering; Cancel leaves the splash, which closes because no city is stored.
     */
    private static class ErrorModalDialogListener implements ErrorModalDialog.Listener {
        private final WeakReference<SplashActivity> mWeakThis;

        ErrorModalDialogListener(SplashActivity thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onRetry() {
            SplashActivity thiz = mWeakThis.get();
            if (thiz != null) {
                LOGGER.d("-> errorDialogListener -> onRetry");
                thiz.chooseCity();
            }
        }

        @Override
        public void onCancel() {
            SplashActivity thiz = mWeakThis.get();
            if (thiz != null) {
                LOGGER.d("-> errorDialogListener -> onCancel");
                LOGGER.d("-> startHomeActivityAndFinishSelf");
                thiz.startHomeActivityAndFinishSelf();
            }
        }
    }
}
