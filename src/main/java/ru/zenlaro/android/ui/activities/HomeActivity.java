/*
 * Runs the app's main screen: a navigation drawer whose items swap root fragments into a content
 * placeholder, a search fragment in a second placeholder, and a login or logout dialog. The Screen
 * enum ties each drawer entry to a fragment tag, class and title, and its ordinal is also used as
 * a drawer menu index. openScreen caches fragments in mMenuFragments by tag, so each root screen
 * is created at most once per activity instance. Network calls for profile, avatar, favorites and
 * unbind go through RequestHelper.subscribeWithRetry with static observers that hold the activity
 * weakly, and their subscriptions are kept in fields that onStop unsubscribes. The brand type from
 * Config decides which drawer items act, whether a login item exists and how icons are tinted.
 */
package ru.zenlaro.android.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.security.ProviderInstaller;

import java.lang.ref.WeakReference;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import okhttp3.ResponseBody;

import retrofit2.Response;

import ru.zenlaro.android.ActivityHelper;
import ru.zenlaro.android.GoogleAnalyticsUtils;
import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.BundleManager;
import ru.zenlaro.android.client.PreferencesManager;
import ru.zenlaro.android.client.parse.Const;
import ru.zenlaro.android.client.parse.ParseApi;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.Config;
import ru.zenlaro.android.restapi.RestClient;
import ru.zenlaro.android.restapi.SimpleLogger;
import ru.zenlaro.android.restapi.data.UserBindData;
import ru.zenlaro.android.restapi.models.response.UserBindResponse;
import ru.zenlaro.android.restapi.models.response.UserCinemasFavResponse;
import ru.zenlaro.android.restapi.models.response.UserProfileResponse;
import ru.zenlaro.android.restapi.requestWithRetry.RequestHelper;
import ru.zenlaro.android.restapi.requestWithRetry.SubscriptionObserver;
import ru.zenlaro.android.ui.BaseFragment;
import ru.zenlaro.android.ui.SupportFragment;
import ru.zenlaro.android.ui.authorization.IUserLoginDelegate;
import ru.zenlaro.android.ui.authorization.SocialLoginManager;
import ru.zenlaro.android.ui.card.LoyaltyCardsFragment;
import ru.zenlaro.android.ui.card.PaymentCardsFragment;
import ru.zenlaro.android.ui.cinema.CinemasFragment;
import ru.zenlaro.android.ui.city.CitiesFragment;
import ru.zenlaro.android.ui.customview.CircleImageView;
import ru.zenlaro.android.ui.movie.MoviesSoonFragment;
import ru.zenlaro.android.ui.movie.MoviesWeekFragment;
import ru.zenlaro.android.ui.search.SearchFragment;
import ru.zenlaro.android.ui.ticket.TicketsFragment;

import rx.Observable;
import rx.Observer;
import rx.Subscription;

import static junit.framework.Assert.assertNotNull;

public class HomeActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener,
        ProviderInstaller.ProviderInstallListener {

    /**
     * Intent extra holding a Screen tag; onCreate opens that screen when there is no saved state.
     * It has the same text as the bundle key below, but the two are read from different sources.
     */
    public static final String INTENT_ROOT_FRAGMENT = "screen";
    /**
     * Bundle key under which onSaveInstanceState stores the active screen's tag and onCreate reads
     * it back.
     */
    private static final String BUNDLE_FIELD_SCREEN = "screen";
    private static final String CLASS_SIMPLE_NAME = HomeActivity.class.getSimpleName();
    /**
     * These tags are the keys of mMenuFragments and the values openScreen(String) matches against,
     * so each one must be unique among the Screen entries.
     */
    private static final String TAG_ROOT_FRAGMENT_MOVIES = CLASS_SIMPLE_NAME + "/fragment_movies";
    private static final String TAG_ROOT_FRAGMENT_CINEMAS = CLASS_SIMPLE_NAME + "/fragment_cinemas";
    private static final String TAG_ROOT_FRAGMENT_MOVIES_NOVELTY =
            CLASS_SIMPLE_NAME + "/fragment_forthcoming_movies";
    private static final String TAG_ROOT_FRAGMENT_TIKETS = CLASS_SIMPLE_NAME + "/fragment_tikets";
    private static final String TAG_ROOT_FRAGMENT_LOYALTIES = CLASS_SIMPLE_NAME + "/fragment_loyalties";
    private static final String TAG_ROOT_FRAGMENT_CARDS = CLASS_SIMPLE_NAME + "/fragment_cards";
    private static final String TAG_ROOT_FRAGMENT_CITIES = CLASS_SIMPLE_NAME + "/fragment_cities";
    private static final String TAG_ROOT_SUPPORT = CLASS_SIMPLE_NAME + "/fragment_support";
    /**
     * Tag used to add the search fragment; getSearchFragment finds it by this tag, so
     * loadSearchFragment adds a new one only when that lookup returns null.
     */
    private static final String TAG_FRAGMENT_SEARCH = CLASS_SIMPLE_NAME + "/fragment_search";
    /**
     * Request code passed to the Play Services error dialog; onActivityResult matches it to
     * schedule a provider install retry.
     */
    private static final int ERROR_DIALOG_REQUEST_CODE = 1;
    private static final SimpleLogger LOGGER = new SimpleLogger(HomeActivity.class.getName());

    /**
     * Root fragments keyed by Screen tag, filled lazily by openScreen. After a login or logout
     * every cached fragment is walked and told about the change, but fragments never opened are
     * not in the map.
     */
    private final HashMap<String, BaseFragment> mMenuFragments = new HashMap<>();

    /**
     * Set by drawerLayoutLocked and cleared by drawerLayoutUnlocked; while it is true, back
     * presses and toolbar navigation clicks are ignored.
     */
    private boolean mIsFullScreenAdFoxViewShown;
    private Subscription mBitmapSubscription;
    private Subscription mDeletedFavoriteSubscription;
    private Subscription mFavoriteCinemasSubscription;
    /**
     * Index of the service picked in the login dialog's single-choice list;
     * PositiveButtonLogInClickListener maps 0 and 1 to the two services. It starts at 0 and is not
     * reset between dialogs.
     */
    private int mDialogRadioButton = 0;

    /**
     * Drawer destinations. The order matters, because openScreen(String) and onBackPressed use
     * ordinal() as the drawer menu index and setNavMenuIconColorsForBeeline derives its indices
     * from it. The last three entries have no tag or fragment class, so openScreen(String) can
     * never match them; onNavigationItemSelected handles their items as actions.
     */
    public enum Screen {

        Movies(TAG_ROOT_FRAGMENT_MOVIES, MoviesWeekFragment.class, R.string.movies_title),
        Cinemas(TAG_ROOT_FRAGMENT_CINEMAS, CinemasFragment.class, R.string.cinemas_title),
        MoviesNovelty(TAG_ROOT_FRAGMENT_MOVIES_NOVELTY, MoviesSoonFragment.class,
                R.string.movies_novelty_title),
        Tickets(TAG_ROOT_FRAGMENT_TIKETS, TicketsFragment.class, R.string.my_tickets_title),
        Loyalties(TAG_ROOT_FRAGMENT_LOYALTIES, LoyaltyCardsFragment.class, R.string.my_bonus_title),
        Cards(TAG_ROOT_FRAGMENT_CARDS, PaymentCardsFragment.class, R.string.payment_card_title),
        Cities(TAG_ROOT_FRAGMENT_CITIES, CitiesFragment.class, R.string.city_title),
        Support(TAG_ROOT_SUPPORT, SupportFragment.class, R.string.support),
        MyBeeline(null, null, R.string.my_beeline),
        Login(null, null, R.string.navigation_log_in),
        Logout(null, null, R.string.dialog_exit_from_account_btn_negative);

        Screen(String tag, Class<? extends BaseFragment> fragment, int title) {
            mTag = tag;
            mFragmentClass = fragment;
            mTitleStringId = title;
        }

        /**
         * Null for the action entries MyBeeline, Login and Logout.
         */
        public final String mTag;
        public final Class<? extends BaseFragment> mFragmentClass;
        public final int mTitleStringId;
    }

    private NavigationView mNavigationView;
    private ActionBarDrawerToggle mToggle;
    private DrawerLayout mDrawer;
    /**
     * Screen last passed to openScreen. It is saved into the bundle, compared in
     * onNavigationItemSelected to skip reopening, and read by the dialog listeners to reopen the
     * current screen.
     */
    private Screen mActiveScreen;
    /**
     * Fragment of the active screen; back presses, login requests, drawer-open callbacks and
     * snackbars are routed to it.
     */
    private BaseFragment mActiveFragment;
    /**
     * Drawer item re-checked by openScreen. It stays null until openScreen(String) or a navigation
     * selection sets it, and while it is null onResume checks the first item.
     */
    private MenuItem mLastSelectedMenuItem;
    private FrameLayout mAdFoxLayoutForWeekFragment;
    private FrameLayout mAdFoxLayoutForCinemasFragment;
    private FrameLayout mContentLayout;
    private FrameLayout mSearchLayout;
    private GoogleApiClient mClient;
    /**
     * Set only for the original and BeelineKino brand types and null otherwise;
     * setEnabledLoginMenuItem guards for null, and setIconAndNameToLoginButton is reached only
     * under the same brand check.
     */
    private MenuItem mLoginMenuItem;
    /**
     * Set when the error dialog's result arrives; onPostResume reruns the installer once and then
     * clears it.
     */
    private boolean mRetryProviderInstall;
    /**
     * Positive button of the dialog most recently built by showDialog;
     * SingleChoiceItemsClickListener enables it once a service is chosen.
     */
    private AppCompatButton mPositiveButton;
    private Subscription mUserProfileSubscription;
    private Subscription mUserUnbindSubscription;

    /**
     * The order of steps matters here. The URI check may finish the activity before anything is
     * inflated, and the views must be bound and createNavigationDrawer must run before openScreen,
     * because openScreen(String) reads the drawer menu and the drawer setup changes the ad
     * layouts' layout params.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Parses the launching intent; when shouldFinishApplication reports bad data, the activity
        // finishes without building any UI or starting requests.
        HomeActivityUriSchemes mIntentSchemes = new HomeActivityUriSchemes(getIntent());

        if (mIntentSchemes.shouldFinishApplication()) {
            LOGGER.e("URI: Incorrect data received!");
            finish();
        } else {
            if (mIntentSchemes.isSpecified()) {
                // When the URI specifies a genre, its id is handed with the launching intent to
                // BundleManager.toBundleGenre.
                BundleManager.toBundleGenre(getIntent(), mIntentSchemes.getGenreId());
            }

            View root = getLayoutInflater().inflate(R.layout.activity_home, null);
            setContentView(root);

            mAdFoxLayoutForWeekFragment =
                    (FrameLayout) root.findViewById(R.id.fullScreenAdFoxViewForWeekFragment);
            mAdFoxLayoutForCinemasFragment =
                    (FrameLayout) root.findViewById(R.id.fullScreenAdFoxViewForCinemasFragment);
            mSearchLayout = (FrameLayout) findViewById(R.id.searchFragment_placeholder);
            mContentLayout = (FrameLayout) findViewById(R.id.contentFragment_placeholder);
            createNavigationDrawer();

            // Restored state takes priority over the intent, and a bundle without the key falls
            // back to the Movies tag. For example, after a rotation on Cinemas the bundle holds
            // the cinemas tag, and Cinemas reopens with a new fragment because the new instance
            // starts with an empty cache.
            if (savedInstanceState != null) {
                String screenTag = savedInstanceState.getString(BUNDLE_FIELD_SCREEN);
                if (screenTag == null) {
                    screenTag = Screen.Movies.mTag;
                }

                LOGGER.d("Screen tag:" + screenTag);
                openScreen(screenTag);
            }
            else {
                // Without saved state, an explicit screen extra wins over the screen derived from
                // the URI scheme.
                String selectedScreen = getIntent().getStringExtra(INTENT_ROOT_FRAGMENT);
                LOGGER.d("Selected screen:" + selectedScreen);
                if (selectedScreen != null) {
                    openScreen(selectedScreen);
                } else {
                    openScreen(mIntentSchemes.getScreen());
                }
            }

            // The search fragment is loaded after the root screen into its own placeholder; once
            // the fragment manager holds it under its tag, it is not added again.
            loadSearchFragment();

            mClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

            // The profile is fetched only when a token is stored. isNewLogin is false here, so the
            // drawer header is filled but fragments are not notified and the login item is left as
            // it is.
            String token = PreferencesManager.restoreUserTokenFromPreferences(this);
            if (token != null) {
                getUserInfo(false);
            }
            // Installs the security provider asynchronously; the result comes back through
            // onProviderInstalled or onProviderInstallFailed on this activity.
            ProviderInstaller.installIfNeededAsync(getApplicationContext(), this);
        }
    }

    /**
     * After a successful provider install, builds a TLSv1.2 context with default managers and
     * randomness (the null arguments) only to log the protocols its engine enables; nothing is
     * kept, and failures are only printed.
     */
    @Override
    public void onProviderInstalled() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, null);
            SSLEngine engine = sslContext.createSSLEngine();

            String[] protocols = engine.getEnabledProtocols();
            LOGGER.i("Enabled protocols: " + Arrays.toString(protocols));
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }
    }

    /**
     * User-resolvable errors show the Play Services dialog, whose result returns with
     * ERROR_DIALOG_REQUEST_CODE and whose cancel calls onProviderInstallerNotAvailable. Any other
     * error shows the error string in a toast.
     */
    @Override
    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        if (apiAvailability.isUserResolvableError(errorCode)) {
            apiAvailability.getErrorDialog(
                    this,
                    errorCode,
                    ERROR_DIALOG_REQUEST_CODE,
                    new DialogInterfaceCancelListener(this)
            ).show();
        } else {
            LOGGER.i("Google Play Services Error:" + errorCode);
            String badPlayServices = apiAvailability.getErrorString(errorCode);
            Toast.makeText(this, badPlayServices, Toast.LENGTH_SHORT).show();
            onProviderInstallerNotAvailable();
        }
    }

    /**
     * Holds the activity through a WeakReference, so the listener does not keep it reachable. Once
     * the activity has been collected, a cancel does nothing; the other static listeners and
     * observers here follow the same rule.
     */
    private static class DialogInterfaceCancelListener implements DialogInterface.OnCancelListener {

        private WeakReference<HomeActivity> mWeakThis;

        DialogInterfaceCancelListener(HomeActivity homeActivity) {
            mWeakThis = new WeakReference<>(homeActivity);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            HomeActivity thiz = mWeakThis.get();
            if (thiz != null) {
                thiz.onProviderInstallerNotAvailable();
            }
        }
    }

    /**
     * Request code 2 with RESULT_OK is forwarded to the cached CinemasFragment, but only while
     * Cinemas is the active screen. Code 3 with RESULT_OK goes to the search fragment.
     * ERROR_DIALOG_REQUEST_CODE sets the retry flag whatever the result code, and any other code
     * only reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2
                && resultCode == Activity.RESULT_OK) {
            if (mActiveScreen == Screen.Cinemas) {
                CinemasFragment fragment =
                        (CinemasFragment) mMenuFragments.get(mActiveScreen.mTag);
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                getSearchFragment().onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == ERROR_DIALOG_REQUEST_CODE) {
            mRetryProviderInstall = true;
        }
    }

    /**
     * Runs after onActivityResult has delivered the error dialog's result, so a flag set there
     * triggers exactly one reinstall; the flag is cleared on every call.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (mRetryProviderInstall) {
            ProviderInstaller.installIfNeededAsync(getApplicationContext(), this);
        }
        mRetryProviderInstall = false;
    }

    private void onProviderInstallerNotAvailable() {
    }

    /**
     * Both brand checks compare Config's brand type with an integer resource and re-read both
     * values on every call.
     */
    private boolean isBrandTypeOriginal() {
        int brandType = Config.getBrandType();
        return brandType == getResources().getInteger(R.integer.brand_type_original);
    }

    private boolean isBrandTypeBeelineKino() {
        int brandType = Config.getBrandType();
        return brandType == getResources().getInteger(R.integer.brand_type_beeline_kino);
    }

    /**
     * isNewLogin is true when called from UserLoginDelegate after a social login, and false at
     * startup. Any Subscription that RequestHelper passes to UserProfileRetrySubscription replaces
     * mUserProfileSubscription, so onStop cancels the one that was stored last.
     */
    private void getUserInfo(boolean isNewLogin) {
        Observable<UserProfileResponse> userProfileObservable = RestClient.getUserProfile();
        mUserProfileSubscription = RequestHelper.subscribeWithRetry(
                userProfileObservable,
                new UserProfileObserver(this, isNewLogin),
                new UserProfileRetrySubscription(this)
        );
    }

    /**
     * Fills the drawer header from the profile. For a new login it first tells every cached
     * fragment that the user is authorized, then re-enables the login item and updates its title.
     */
    private static class UserProfileObserver implements Observer<UserProfileResponse> {

        private WeakReference<HomeActivity> mWeakThis;
        private boolean mNewLogin;

        UserProfileObserver(HomeActivity homeActivity, boolean isNewLogin) {
            mWeakThis = new WeakReference<>(homeActivity);
            mNewLogin = isNewLogin;
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            HomeActivity thiz = mWeakThis.get();
            // Only a failed new login re-enables the login item that was disabled when the
            // dialog's login button was pressed; failures at startup change nothing.
            if (thiz != null && mNewLogin) {
                thiz.setEnabledLoginMenuItem(true);
            }
        }

        @Override
        public void onNext(UserProfileResponse response) {
            HomeActivity thiz = mWeakThis.get();
            if (thiz != null) {
                if (mNewLogin) {
                    for (BaseFragment f : thiz.mMenuFragments.values()) {
                        f.changedAuthorization(true);
                    }

                    // When there is no login item (brand types other than original and
                    // BeelineKino), the method returns here, so for a new login on those brands
                    // the header and avatar are not updated.
                    if (thiz.mLoginMenuItem == null)
                        return;

                    thiz.setEnabledLoginMenuItem(true);
                    thiz.setLoginMenuItemTitle();
                }
                View header = thiz.mNavigationView.getHeaderView(0);
                AppCompatTextView email = (AppCompatTextView) header.findViewById(R.id.textViewEmail);
                CircleImageView photoAvatar = (CircleImageView) header.findViewById(R.id.imageView);

                // The header shows the first non-null value among email, username and name. For
                // example, a null email and a username "user42" show "user42"; when all three are
                // null the text is cleared.
                if (response.getEmail() != null) {
                    String userEmail = response.getEmail();
                    email.setText(userEmail);
                } else if (response.getUsername() != null) {
                    String userName = response.getUsername();
                    email.setText(userName);
                } else if (response.getName() != null) {
                    String userName = response.getName();
                    email.setText(userName);
                } else {
                    email.setText("");
                }
                // Loyalty data is stored before the avatar is requested using the avatar view's
                // current size.
                PreferencesManager.storeLoyalties(thiz, response);
                thiz.requestAvatarBitmap(photoAvatar, response);
            }
        }
    }

    /**
     * Full-screen ad container; on KitKat and later createNavigationDrawer moved its top margin
     * down by the status bar height.
     */
    public FrameLayout getAdFoxLayoutForWeekFragment() {
        return mAdFoxLayoutForWeekFragment;
    }

    public FrameLayout getAdFoxLayoutForCinemasFragment() {
        return mAdFoxLayoutForCinemasFragment;
    }

    /**
     * With a stored token the item shows the logout title and icon; without one it shows the login
     * title and icon. This is called at startup, on toolbar navigation clicks, on drawer touches,
     * after a new login and after logout, so the item follows the token's current state.
     */
    private void setLoginMenuItemTitle() {
        if (isBrandTypeOriginal() || isBrandTypeBeelineKino()) {
            String token = PreferencesManager.restoreUserTokenFromPreferences(this);
            int titleRes = R.string.dialog_exit_from_account_btn_negative;
            int loginIcon = R.drawable.log_out_icon;

            if (token == null) {
                titleRes = R.string.navigation_log_in;
                loginIcon = R.drawable.log_in_icon;
            }

            setIconAndNameToLoginButton(titleRes, loginIcon);
        }
    }

    /**
     * Requires mLoginMenuItem to be non-null. For BeelineKino the icon is tinted with SRC_IN,
     * which keeps the drawable's shape and replaces its colours with the accent colour.
     */
    private void setIconAndNameToLoginButton(int titleRes, int loginIcon) {
        mLoginMenuItem.setTitle(titleRes);
        Drawable drawable = ContextCompat.getDrawable(this, loginIcon);

        if (isBrandTypeBeelineKino()) {
            int normalColor = ContextCompat.getColor(this, R.color.ColorAccentLight);
            drawable.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        mLoginMenuItem.setIcon(drawable);
    }

    /**
     * Must run after the ad layouts are bound, because it changes their layout params. It installs
     * the toolbar as the action bar, wires the toggle and listeners, picks the login item or hides
     * the avatar according to brand, and sizes the drawer.
     */
    private void createNavigationDrawer() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        assertNotNull(toolbar);

        mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Temporary title; the openScreen call that follows in onCreate sets the real one.
        setTitle(R.string.movies_title);

        // On KitKat and later the toolbar and the ad layouts get a top margin equal to the status
        // bar height, for example 24 px, and the search layout's margin is raised by that amount,
        // for example from 8 to 32.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = Utils.getStatusBarHeight(this);

            ViewGroup.MarginLayoutParams tbParams =
                    (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
            tbParams.topMargin = statusBarHeight;
            toolbar.setLayoutParams(tbParams);

            ViewGroup.MarginLayoutParams adParamsWeek =
                    (ViewGroup.MarginLayoutParams) mAdFoxLayoutForWeekFragment.getLayoutParams();
            adParamsWeek.topMargin = statusBarHeight;
            mAdFoxLayoutForWeekFragment.setLayoutParams(adParamsWeek);

            mAdFoxLayoutForCinemasFragment.setLayoutParams(adParamsWeek);

            RelativeLayout searchLayout = (RelativeLayout) findViewById(R.id.searchLayout);
            ViewGroup.MarginLayoutParams searchParams =
                    (ViewGroup.MarginLayoutParams) searchLayout.getLayoutParams();
            searchParams.topMargin = searchParams.topMargin + statusBarHeight;
        }

        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Uses the movies title for both the open and close descriptions. syncState aligns the
        // indicator with the drawer's current state after the listener is registered.
        mToggle = new ActionBarDrawerToggle(
                this, mDrawer, toolbar, R.string.movies_title, R.string.movies_title);
        assertNotNull(mDrawer);
        mDrawer.addDrawerListener(mToggle);
        mToggle.syncState();

        mToggle.setDrawerIndicatorEnabled(true);

        mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        assertNotNull(mNavigationView);
        Menu menu = mNavigationView.getMenu();

        // Only these two brands keep a login item. The others hide the avatar with INVISIBLE,
        // which still keeps its space in the header layout.
        if (isBrandTypeOriginal() || isBrandTypeBeelineKino()) {
            mLoginMenuItem = menu.findItem(R.id.logInOrLogOut);
        } else {
            View header = mNavigationView.getHeaderView(0);
            CircleImageView photoAvatar = (CircleImageView) header.findViewById(R.id.imageView);
            photoAvatar.setVisibility(View.INVISIBLE);
        }

        // Lets drag gestures on the drawer refresh the login title and notify the active fragment;
        // see DrawerTouchListener.
        mDrawer.setOnTouchListener(new DrawerTouchListener(this));
        mNavigationView.setNavigationItemSelectedListener(this);
        // Checks the first menu item (Movies) as the default selection before any screen has been
        // opened.
        mNavigationView.getMenu().getItem(0).setChecked(true);
        toolbar.setNavigationOnClickListener(new NavigationClickListener(this));

        // The drawer width is the smaller of screen width minus the action bar height and a
        // dimension resource. For example, a 1080 px screen with a 168 px action bar gives 912, so
        // a 960 px maximum becomes 912.
        int possibleMaxDrawerWidth =
                getResources().getDisplayMetrics().widthPixels -
                        getThemeAttributeDimensionSize(this, android.R.attr.actionBarSize);
        int maxDrawerWidth = getResources().getDimensionPixelSize(R.dimen.navigation_drawer_max_width);

        mNavigationView.getLayoutParams().width = Math.min(possibleMaxDrawerWidth, maxDrawerWidth);
        setLoginMenuItemTitle();
        // The initial tint matches the Movies selection.
        setNavMenuIconColorsForBeeline(Screen.Movies.ordinal());
    }

    /**
     * Does anything only for BeelineKino. It converts a Screen ordinal to a menu index, gives that
     * item's icon the primary colour, and gives every other icon the light accent colour except
     * the item at myBeelineIndex. For example, Cards has ordinal 5, which becomes index 4.
     */
    private void setNavMenuIconColorsForBeeline(int positionScreen) {
        if (isBrandTypeBeelineKino()) {

            // позиции экранов после третьей сдвигаются в меню на один индекс
            if (positionScreen > 3) {
                positionScreen--;
            }

            // Clears the view-level tint so the per-drawable colour filters set below are what
            // shows.
            mNavigationView.setItemIconTintList(null);
            int iconChecked = ContextCompat.getColor(this, R.color.ColorPrimary);
            int iconNormal = ContextCompat.getColor(this, R.color.ColorAccentLight);
            Menu menu = mNavigationView.getMenu();

            menu.getItem(positionScreen).getIcon().setColorFilter(iconChecked, PorterDuff.Mode.SRC_IN);

            int navigationItemsSize = menu.size();
            // MyBeeline has ordinal 8, so this index is 6; that item is skipped and keeps whatever
            // filter it already has.
            final int myBeelineIndex = Screen.MyBeeline.ordinal() - 2;

            for (int i = 0 ; i < navigationItemsSize ; i++) {

                if (i == myBeelineIndex || i == positionScreen) {
                    continue;
                }

                menu.getItem(i).getIcon().setColorFilter(iconNormal, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Turns the drawer indicator off before passing the item to the toggle; showMainContent turns
     * it back on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        mToggle.setDrawerIndicatorEnabled(false);

        return mToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Returns true without inflating anything, so the options menu has no items of its own.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Uses the cached fragment for the screen's tag, or creates one through the fragment class's
     * no-argument constructor. It then sets the title, re-checks the last selected drawer item and
     * replaces the content placeholder, so only one root fragment is in it at a time.
     */
    private void openScreen(Screen screen) {
        mActiveScreen = screen;
        BaseFragment fragment = mMenuFragments.get(mActiveScreen.mTag);
        if (fragment == null) {
            try {
                fragment = screen.mFragmentClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            // Caching by tag means later visits reuse the same instance along with its state.
            mMenuFragments.put(mActiveScreen.mTag, fragment);
        }
        mActiveFragment = fragment;

        setTitle(getString(screen.mTitleStringId));

        if (mLastSelectedMenuItem != null) {
            mLastSelectedMenuItem.setChecked(true);
        }

        // replace is not added to the back stack, and commit, unlike commitAllowingStateLoss,
        // throws if it is called after the state has been saved.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.contentFragment_placeholder, mActiveFragment);
        transaction.commit();
    }

    /**
     * Opens the screen with this tag (Movies when none has it), its drawer item checked.
     */
    private void openScreen(String tag) {
        Screen found = Screen.Movies;
        // The loop keeps the last match; because the tags are unique there is at most one, and the
        // null-tag entries never match.
        for (Screen screen : Screen.values()) {
            if (tag.equals(screen.mTag)) {
                found = screen;
            }
        }
        // The menu index is taken straight from the ordinal, so the Screen order must line up with
        // the drawer menu.
        mLastSelectedMenuItem = mNavigationView.getMenu().getItem(found.ordinal());
        openScreen(found);
    }

    /**
     * Called from onResume; it marks the first item only when no item has been recorded yet.
     */
    private void setSelectedItem() {
        if (mLastSelectedMenuItem == null) {
            assertNotNull(mNavigationView);
            mNavigationView.getMenu().getItem(0).setChecked(true);
        }
    }

    /**
     * Locks the drawer closed only when isSearchClosed is false, but it always sets the ad flag
     * that blocks back and toolbar navigation.
     */
    public void drawerLayoutLocked(boolean isSearchClosed) {
        if (!isSearchClosed) {
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        mIsFullScreenAdFoxViewShown = true;
    }

    public void drawerLayoutUnlocked(boolean isSearchClosed) {
        if (!isSearchClosed) {
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        mIsFullScreenAdFoxViewShown = false;
    }

    /**
     * An item that is already checked only closes the drawer. Otherwise the item id is mapped to a
     * Screen, with some mappings limited to certain brand types. Support under BeelineKino and the
     * login or logout item run actions and return early. Returning true lets NavigationView show
     * the item as selected, and returning false leaves the selection unchanged.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        if (item.isChecked()) {
            assertNotNull(mDrawer);
            mDrawer.closeDrawer(GravityCompat.START);
            return true;
        } else {

            int id = item.getItemId();
            int brandType = Config.getBrandType();

            // Brand type values are read from integer resources on every selection.
            int brandTypeOriginal = getResources().getInteger(R.integer.brand_type_original);
            int brandTypeKinopolis = getResources().getInteger(R.integer.brand_type_kinopolis);
            int brandTypeFormulaKino = getResources().getInteger(R.integer.brand_type_formula_kino);
            int brandTypeCinemaStar = getResources().getInteger(R.integer.brand_type_cinema_star);
            int brandTypeBeelineKino = getResources().getInteger(R.integer.brand_type_beeline_kino);

            Screen foundScreen = null;

            if (id == R.id.nav_movies) {
                foundScreen = Screen.Movies;
            } else if (id == R.id.nav_cinemas) {
                foundScreen = Screen.Cinemas;
            } else if ((brandType == brandTypeKinopolis
                    || brandType == brandTypeOriginal
                    || brandType == brandTypeFormulaKino
                    || brandType == brandTypeCinemaStar
                    || brandType == brandTypeBeelineKino)
                    && id == R.id.nav_soon) {
                foundScreen = Screen.MoviesNovelty;
            } else if (id == R.id.nav_tickets) {
                foundScreen = Screen.Tickets;
            } else if ((brandType == brandTypeFormulaKino || brandType == brandTypeOriginal)
                    && id == R.id.nav_loyalty) {
                foundScreen = Screen.Loyalties;
            } else if (id == R.id.nav_cards) {
                foundScreen = Screen.Cards;
            } else if (id == R.id.changeCity) {
                foundScreen = Screen.Cities;
            } else if (brandType == brandTypeOriginal && id == R.id.support) {
                foundScreen = Screen.Support;
            } else if (brandType == brandTypeBeelineKino && id == R.id.support) {
                // Made non-checkable so this action item does not stay highlighted after the other
                // activity starts.
                item.setCheckable(false);
                ActivityHelper.startMyBeelineActivity(this);
                return true;
            } else if (id == R.id.logInOrLogOut) {
                item.setCheckable(false);
                // The "menu" tag makes showDialog send the menu login analytics event, and the tag
                // is passed on to the fragment's login.
                showDialog(this, "menu");
                return true;
            }

            // Tinting happens before the same-screen check, so icons are recoloured even when
            // nothing is reopened.
            setNavMenuIconColorsForBeeline(foundScreen.ordinal());

            // Selecting the screen that is already active returns false and leaves the drawer
            // open.
            if (foundScreen == mActiveScreen) {
                return false;
            }

            // The item is recorded before openScreen so that openScreen checks it.
            mLastSelectedMenuItem = item;
            openScreen(foundScreen);

            assertNotNull(mDrawer);
            mDrawer.closeDrawer(GravityCompat.START);
            return true;
        }
    }

    /**
     * Anchors a long snackbar to the active fragment's view; a null view makes the JUnit
     * assertNotNull throw AssertionFailedError.
     */
    public void makeSnackbar(int id) {
        assertNotNull(mActiveFragment.getView());
        Snackbar.make(mActiveFragment.getView(), id, Snackbar.LENGTH_LONG).show();
    }

    /**
     * The tag is written before super, so it is part of the saved bundle. mActiveScreen must
     * already have been set by openScreen.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString(BUNDLE_FIELD_SCREEN, mActiveScreen.mTag);
        super.onSaveInstanceState(savedInstanceState);
    }

    public boolean isDrawerOpen() {
        assertNotNull(mDrawer);
        return mDrawer.isDrawerOpen(GravityCompat.START);
    }

    public void closeDrawerList() {
        assertNotNull(mDrawer);
        mDrawer.closeDrawer(GravityCompat.START);
    }

    /**
     * Back is ignored while a full-screen ad is shown, and an open drawer just closes. Otherwise
     * the fragment gets the press first; if it does not handle it, any screen other than Movies
     * goes back to Movies. For example, back on Tickets opens Movies, and a second back on Movies
     * finishes when the platform FragmentManager's back stack holds at most one entry.
     */
    @Override
    public void onBackPressed() {
        if (mIsFullScreenAdFoxViewShown) {
            return;
        }
        if (isDrawerOpen()) {
            closeDrawerList();
        } else {
            boolean handled = false;
            // A false return from the fragment leaves the press to the activity.
            if (!mActiveFragment.onBackPressed()) {
                handled = true;
            }
            if (handled) {
                if (!mActiveScreen.mTag.equals(TAG_ROOT_FRAGMENT_MOVIES)) {
                    mLastSelectedMenuItem = mNavigationView.getMenu()
                            .getItem(Screen.Movies.ordinal());
                    openScreen(Screen.Movies);
                    setNavMenuIconColorsForBeeline(Screen.Movies.ordinal());
                } else {
                    if (getFragmentManager().getBackStackEntryCount() <= 1) {
                        finish();
                    } else {
                        super.onBackPressed();
                    }
                }
            }
        }
    }

    /**
     * Returns null until a SearchFragment has been committed under TAG_FRAGMENT_SEARCH and that
     * transaction has run, because commits execute asynchronously.
     */
    public SearchFragment getSearchFragment() {
        final FragmentManager fm = getSupportFragmentManager();
        return (SearchFragment) fm.findFragmentByTag(TAG_FRAGMENT_SEARCH);
    }

    /**
     * Shows the search placeholder over the hidden content before asking the search fragment to
     * display its results.
     */
    public void showResult() {
        mSearchLayout.setVisibility(View.VISIBLE);
        mContentLayout.setVisibility(View.GONE);
        final SearchFragment fragment = getSearchFragment();
        fragment.showResult();
    }

    public void showEmptySearchView() {
        mSearchLayout.setVisibility(View.GONE);
        mContentLayout.setVisibility(View.GONE);
    }

    /**
     * Also turns the drawer indicator back on after onOptionsItemSelected turned it off.
     */
    public void showMainContent() {
        mToggle.setDrawerIndicatorEnabled(true);
        mContentLayout.setVisibility(View.VISIBLE);
        mSearchLayout.setVisibility(View.GONE);
    }

    /**
     * Skipped while the activity is finishing. commitAllowingStateLoss means a call made after
     * onSaveInstanceState does not throw IllegalStateException.
     */
    public void loadSearchFragment() {
        if (isFinishing()) {
            return;
        }
        SearchFragment fragment = getSearchFragment();

        if (fragment == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            fragment = SearchFragment.newInstance();
            transaction.replace(R.id.searchFragment_placeholder, fragment, TAG_FRAGMENT_SEARCH);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Sends the given cinema ids. FavoriteCinemasObserver then stores the favorites returned by
     * the server, and the subscription is stored so onStop can cancel it.
     */
    private void updateFavorites(final int[] idCinemas) {
        Observable<UserCinemasFavResponse> favoriteCinemasObservable = RestClient.updateFavorites(idCinemas);
        mFavoriteCinemasSubscription = RequestHelper.subscribeWithRetry(
                favoriteCinemasObservable,
                new FavoriteCinemasObserver(this),
                new FavoriteCinemasRetrySubscription(this)
        );
    }

    /**
     * Replaces the stored favorite ids with the ones in the response, converted to strings. If
     * Cinemas is the active screen, the cached fragment is re-sorted; errors are ignored.
     */
    private static class FavoriteCinemasObserver implements Observer<UserCinemasFavResponse> {

        private WeakReference<HomeActivity> mWeakThis;

        FavoriteCinemasObserver(HomeActivity homeActivity) {
            mWeakThis = new WeakReference<>(homeActivity);
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onNext(final UserCinemasFavResponse receivedResponse) {
            HomeActivity thiz = mWeakThis.get();
            if (thiz != null && receivedResponse != null) {
                int[] cinemaIds = Utils.getFavoriteCinemas(receivedResponse);
                List<String> strings = Utils.convertIntegerToStringList(cinemaIds);
                PreferencesManager.saveFavoriteCinemasId(thiz.getApplicationContext(), strings);
                if (thiz.mActiveScreen == Screen.Cinemas) {
                    CinemasFragment fragment =
                            (CinemasFragment) thiz.mMenuFragments.get(thiz.mActiveScreen.mTag);
                    fragment.sortCinemasByFavorite();
                }
            }
        }
    }

    /**
     * Stores any Subscription that RequestHelper passes in, so onStop cancels the favorites
     * request that was stored last.
     */
    private static class FavoriteCinemasRetrySubscription implements SubscriptionObserver {

        private WeakReference<HomeActivity> mWeakThis;

        FavoriteCinemasRetrySubscription(HomeActivity homeActivity) {
            mWeakThis = new WeakReference<>(homeActivity);
        }

        @Override
        public void onSubscription(Subscription s) {
            HomeActivity thiz = mWeakThis.get();
            if (thiz != null) {
                thiz.mFavoriteCinemasSubscription = s;
            }
        }
    }

    /**
     * When a token exists but no favorites are stored locally, it requests favorites with
     * Const.INTEGERS_EMPTY_ARRAY. It also connects mClient, which onStop disconnects.
     */
    @Override
    public void onStart() {
        super.onStart();

        String token = PreferencesManager.restoreUserTokenFromPreferences(this);
        if (token != null && PreferencesManager.getSavedFavoriteCinemasId(this).isEmpty()) {
            updateFavorites(Const.INTEGERS_EMPTY_ARRAY);
        }

        mClient.connect();

        Action.newAction(
                "http://schema.org/ViewAction",
                "Home Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://ru.zenlaro.android.ui.activities/http/host/path")
        );
    }

    /**
     * onResume re-checks the default drawer item when nothing has been selected yet.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setSelectedItem();
    }

    /**
     * Cancels each of the five request subscriptions that is still active, so their observers stop
     * updating the UI while the activity is stopped. The two favorites subscriptions are cancelled
     * before super.onStop and the rest after it.
     */
    @Override
    public void onStop() {

        if (mFavoriteCinemasSubscription != null && !mFavoriteCinemasSubscription.isUnsubscribed()) {
            mFavoriteCinemasSubscription.unsubscribe();
        }

        if (mDeletedFavoriteSubscription != null && !mDeletedFavoriteSubscription.isUnsubscribed()) {
            mDeletedFavoriteSubscription.unsubscribe();
        }

        super.onStop();

        Action.newAction(
                "http://schema.org/ViewAction",
                "Home Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://ru.zenlaro.android.ui.activities/http/host/path")
        );

        mClient.disconnect();

        if (mUserProfileSubscription != null && !mUserProfileSubscription.isUnsubscribed()) {
            mUserProfileSubscription.unsubscribe();
        }

        if (mUserUnbindSubscription != null && !mUserUnbindSubscription.isUnsubscribed()) {
            mUserUnbindSubscription.unsubscribe();
        }

        if (mBitmapSubscription != null && !mBitmapSubscription.isUnsubscribed()) {
            mBitmapSubscription.unsubscribe();
        }
    }

    /**
     * The dialog depends on whether a token exists when it is called. Without one it offers a
     * single-choice login with two services and a positive button disabled until a choice is made;
     * with one it asks to confirm logout. Both the negative button and a cancel reopen the active
     * screen. A tag of "menu" marks a call from the drawer.
     */
    public void showDialog(Context context, String tag) {
        String userToken = PreferencesManager.restoreUserTokenFromPreferences(context);
        CharSequence[] loginWith = {
                getString(R.string.log_in_facebook),
                getString(R.string.log_in_vk)
        };

        int colorPrimary = ContextCompat.getColor(context, R.color.ColorPrimary);
        int colorSelected = ContextCompat.getColor(context, R.color.DialogDisabledButton);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);

        builder.setNegativeButton(R.string.cancel, new NegativeButtonClickListener(this));
        builder.setOnCancelListener(new OnCancelListener(this));

        if (userToken == null) {
            builder.setTitle(R.string.log_in_with);
            // Checked index -1 means no service is preselected.
            builder.setSingleChoiceItems(loginWith, -1,
                    new SingleChoiceItemsClickListener(this, colorPrimary));
            builder.setPositiveButton(R.string.navigation_log_in,
                    new PositiveButtonLogInClickListener(this, tag));
            if (tag.equals("menu")) {
                GoogleAnalyticsUtils.sendGAMenuEnterEvent(context, mTracker);
            }
        } else {
            builder.setTitle(R.string.log_out_dialog_title);
            builder.setMessage(R.string.log_out_message);
            builder.setPositiveButton(R.string.dialog_exit_from_account_btn_negative,
                    new PositiveButtonLogOutClickListener(this, context));

            GoogleAnalyticsUtils.sendGAMenuExitEvent(context, mTracker);
        }

        // AlertDialog buttons exist only after show(), so the buttons are fetched and coloured
        // after it.
        AlertDialog dialog = builder.create();
        dialog.show();

        mPositiveButton = (AppCompatButton) dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        AppCompatButton negativeButton = (AppCompatButton) dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        negativeButton.setTextColor(colorPrimary);

        // The login button starts disabled and greyed out; SingleChoiceItemsClickListener enables
        // it and gives it the primary colour.
        if (userToken == null) {
            mPositiveButton.setEnabled(false);
            mPositiveButton.setTextColor(colorSelected);
        } else {
            mPositiveButton.setTextColor(colorPrimary);
        }
    }

    /**
     * Reopens the active screen, which replaces the content with the cached fragment, resets the
     * title and re-checks mLastSelectedMenuItem; the cancel listener below does the same.
     */
    private static class NegativeButtonClickListener implements DialogInterface.OnClickListener {

        private WeakReference<HomeActivity> mWeakThis;

        NegativeButtonClickListener(HomeActivity homeActivity) {
            mWeakThis = new WeakReference<>(homeActivity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            HomeActivity thiz = mWeakThis.get();
            if (thiz != null) {
                thiz.openScreen(thiz.mActiveScreen);
            }
        }
    }

    private static class OnCancelListener implements DialogInterface.OnCancelListener {

        private WeakReference<HomeActivity> mWeakThis;

        OnCancelListener(HomeActivity homeActivity) {
            mWeakThis = new WeakReference<>(homeActivity);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            HomeActivity thiz = mWeakThis.get();
            if (thiz != null) {
                thiz.openScreen(thiz.mActiveScreen);
            }
        }
    }

    /**
     * Records the chosen list index for the login button and enables the positive button of the
     * dialog most recently created.
     */
    private static class SingleChoiceItemsClickListener implements DialogInterface.OnClickListener {

        private WeakReference<HomeActivity> mWeakThis;
        private int mPrimaryColor;

        SingleChoiceItemsClickListener(HomeActivity homeActivity, int primaryColor) {
            mWeakThis = new WeakReference<>(homeActivity);
            mPrimaryColor = primaryColor;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            HomeActivity thiz = mWeakThis.get();
            if (thiz != null) {
                thiz.mDialogRadioButton = which;
                thiz.mPositiveButton.setEnabled(true);
                thiz.mPositiveButton.setTextColor(mPrimaryColor);
            }
        }
    }

    /**
     * Disables the login item, reopens the active screen and then asks the active fragment to log
     * in with the chosen service, passing the dialog's tag and a delegate. Index 0 selects the
     * first service and 1 the second; any other value starts no login.
     */
    private static class PositiveButtonLogInClickListener implements DialogInterface.OnClickListener {

        private WeakReference<HomeActivity> mWeakThis;
        private String mTag;

        PositiveButtonLogInClickListener(HomeActivity homeActivity, String tag) {
            mWeakThis = new WeakReference<>(homeActivity);
            mTag = tag;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            HomeActivity thiz = mWeakThis.get();
            if (thiz != null) {
                // Re-enabled later by UserProfileObserver after a new-login result, or by
                // UserLoginDelegate.onAccessDenied.
                thiz.setEnabledLoginMenuItem(false);
                thiz.openScreen(thiz.mActiveScreen);
                switch (thiz.mDialogRadioButton) {
                    case 0:
                        thiz.mActiveFragment.login(SocialLoginManager.Service.FACEBOOK,
                                new UserLoginDelegate(thiz), mTag);
                        break;
                    case 1:
                        thiz.mActiveFragment.login(SocialLoginManager.Service.VKONTAKTE,
                                new UserLoginDelegate(thiz), mTag);
                        break;
                    default:
                        break;
                }
                dialog.dismiss();
                thiz.closeDrawerList();
            }
        }
    }

    /**
     * Sends the logout confirmation event, reopens the active screen, starts the unbind request
     * and stores its subscription so onStop can cancel it.
     */
    private static class PositiveButtonLogOutClickListener implements DialogInterface.OnClickListener {

        private WeakReference<HomeActivity> mWeakThis;
        private Context mContext;

        PositiveButtonLogOutClickListener(HomeActivity homeActivity, Context context) {
            mWeakThis = new WeakReference<>(homeActivity);
            mContext = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            HomeActivity thiz = mWeakThis.get();
            if (thiz != null && mContext != null) {
                GoogleAnalyticsUtils.sendGAMenuExitConfirmationEvent(mContext, thiz.mTracker);
                thiz.openScreen(thiz.mActiveScreen);
                Observable<UserBindResponse> userUnbindObservable = RestClient.userUnbind();
                thiz.mUserUnbindSubscription = RequestHelper.subscribeWithRetry(
                        userUnbindObservable,
                        new UserUnbindObserver(thiz),
                        new UserUnbindRetrySubscription(thiz)
                );
                dialog.dismiss();
                thiz.closeDrawerList();
            }
        }
    }

    private static class UserUnbindRetrySubscription implements SubscriptionObserver {

        private WeakReference<HomeActivity> mWeakThis;

        UserUnbindRetrySubscription(HomeActivity homeActivity) {
            mWeakThis = new WeakReference<>(homeActivity);
        }

        @Override
        public void onSubscription(Subscription s) {
            HomeActivity thiz = mWeakThis.get();
            if (thiz != null) {
                thiz.mUserUnbindSubscription = s;
            }
        }
    }

    /**
     * On success it clears local user data and reports through a snackbar; on failure it only
     * shows the error snackbar.
     */
    private static class UserUnbindObserver implements Observer<UserBindResponse> {

        private WeakReference<HomeActivity> mWeakThis;

        UserUnbindObserver(HomeActivity homeActivity) {
            mWeakThis = new WeakReference<>(homeActivity);
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            HomeActivity thiz = mWeakThis.get();
            if (thiz != null) {
                thiz.makeSnackbar(R.string.user_unbind_error_message);
            }

        }

        @Override
        public void onNext(UserBindResponse userBindResponse) {
            HomeActivity thiz = mWeakThis.get();
            if (thiz != null) {

                // The stored email is deleted before the removal result is checked, so it is
                // cleared even when the removal reports false.
                PreferencesManager.deleteUserEmail(thiz);

                boolean wasRemoved = PreferencesManager.removeUserBindResponseFromPreferences(thiz);

                // Only a successful removal resets the avatar, header text and login item and
                // tells every cached fragment that the user is logged out. The success snackbar
                // and the clearing of social type, order ids and loyalty data run either way.
                if (wasRemoved) {
                    View header = thiz.mNavigationView.getHeaderView(0);
                    CircleImageView photoAvatar = (CircleImageView) header.findViewById(R.id.imageView);
                    assertNotNull(photoAvatar);
                    photoAvatar.setImageDrawable(ContextCompat.getDrawable(
                            thiz, R.drawable.ic_account_circle_64dp));
                    AppCompatTextView textViewEmail = (AppCompatTextView) header.findViewById(R.id.textViewEmail);
                    assertNotNull(textViewEmail);
                    textViewEmail.setText("");

                    thiz.setLoginMenuItemTitle();

                    for (BaseFragment f : thiz.mMenuFragments.values()) {
                        f.changedAuthorization(false);
                    }
                }
                thiz.makeSnackbar(R.string.user_unbind_success_message);
                PreferencesManager.removeUserBindDataSocialTypeFromPreferences(thiz);
                PreferencesManager.removeOrderIds(thiz);
                PreferencesManager.deleteLoyaltyPreferences(thiz);
                ParseApi.changeAuthOut();
            }
        }
    }

    /**
     * Passes the avatar view's current width and height and the image name that Utils.getImageName
     * derives from the profile's avatar to RestClient.getBitmap; the subscription is stored for
     * onStop.
     */
    private void requestAvatarBitmap(CircleImageView photoAvatar, UserProfileResponse response) {
        Observable<Response<ResponseBody>> avatarBitmapResponse =
                RestClient.getBitmap(photoAvatar.getWidth(), photoAvatar.getHeight(),
                        Utils.getImageName(response.getAvatar()));

        mBitmapSubscription = RequestHelper.subscribeWithRetry(
                avatarBitmapResponse,
                new AvatarBitmapObserver(this),
                new BitmapRetrySubscription(this)
        );
    }

    /**
     * Stores any Subscription that RequestHelper passes in, so onStop cancels the profile request
     * that was stored last.
     */
    private static class UserProfileRetrySubscription implements SubscriptionObserver {

        private WeakReference<HomeActivity> mWeakThis;

        UserProfileRetrySubscription(HomeActivity homeActivity) {
            mWeakThis = new WeakReference<>(homeActivity);
        }

        @Override
        public void onSubscription(Subscription s) {
            HomeActivity thiz = mWeakThis.get();
            if (thiz != null) {
                thiz.mUserProfileSubscription = s;
            }
        }
    }

    /**
     * Same role for the avatar request, keeping mBitmapSubscription current.
     */
    private static class BitmapRetrySubscription implements SubscriptionObserver {

        private WeakReference<HomeActivity> mWeakThis;

        BitmapRetrySubscription(HomeActivity homeActivity) {
            mWeakThis = new WeakReference<>(homeActivity);
        }

        @Override
        public void onSubscription(Subscription s) {
            HomeActivity thiz = mWeakThis.get();
            if (thiz != null) {
                thiz.mBitmapSubscription = s;
            }
        }
    }

    /**
     * Decodes the response body into a bitmap and puts it into the header avatar view, which is
     * looked up again on each call. BitmapFactory.decodeStream returns null for data it cannot
     * decode, and errors are ignored.
     */
    private static class AvatarBitmapObserver implements Observer<Response<ResponseBody>> {

        private WeakReference<HomeActivity> mWeakThis;

        AvatarBitmapObserver(HomeActivity homeActivity) {
            mWeakThis = new WeakReference<>(homeActivity);
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onNext(Response<ResponseBody> posterBitmapResponse) {
            HomeActivity thiz = mWeakThis.get();
            if (thiz != null) {
                Bitmap bitmap = BitmapFactory.decodeStream(posterBitmapResponse.body().byteStream());
                final View header = thiz.mNavigationView.getHeaderView(0);
                final CircleImageView photoAvatar = (CircleImageView) header.findViewById(R.id.imageView);
                photoAvatar.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * After a social login returns data, it fetches the profile as a new login and synchronizes
     * favorites; a denied login only re-enables the login item.
     */
    private static class UserLoginDelegate implements IUserLoginDelegate {

        private WeakReference<HomeActivity> mWeakThis;

        UserLoginDelegate(HomeActivity homeActivity) {
            mWeakThis = new WeakReference<>(homeActivity);
        }

        @Override
        public void onReceiveData(UserBindData bindData) {
            HomeActivity thiz = mWeakThis.get();
            if (thiz != null) {
                thiz.getUserInfo(true);
                thiz.synchronizeFavCinemas();
            }
        }

        @Override
        public void onAccessDenied() {
            HomeActivity thiz = mWeakThis.get();
            if (thiz != null) {
                thiz.setEnabledLoginMenuItem(true);
            }
        }
    }

    /**
     * Starts two requests without waiting between them: the locally deleted favorite ids go to the
     * delete call, then all saved favorites go to updateFavorites. The stored ids are strings, so
     * each is parsed, for example ["12", "40"] becomes [12, 40]; a non-numeric entry makes
     * Integer.parseInt throw NumberFormatException.
     */
    public void synchronizeFavCinemas() {
        List<String> deletedFavoriteCinemasId =
                new ArrayList<>(PreferencesManager.getDeletedFavoriteCinemasId(this));
        int[] receivedIdCinemas = new int[deletedFavoriteCinemasId.size()];
        int i = 0;

        for (String idCinema : deletedFavoriteCinemasId) {
            receivedIdCinemas[i] = Integer.parseInt(idCinema);
            i++;
        }

        // The delete subscription is stored so onStop can cancel it.
        Observable<UserCinemasFavResponse> deletedFavoritesObservable = RestClient.deleteFavorites(receivedIdCinemas);
        mDeletedFavoriteSubscription = RequestHelper.subscribeWithRetry(
                deletedFavoritesObservable,
                new DeletedFavoriteObserver(this),
                new DeletedFavoriteRetrySubscription(this)
        );

        List<String> favoriteCinemasId =
                new ArrayList<>(PreferencesManager.getSavedFavoriteCinemasId(this));
        receivedIdCinemas = new int[favoriteCinemasId.size()];
        i = 0;

        for (String idCinema : favoriteCinemasId) {
            receivedIdCinemas[i] = Integer.parseInt(idCinema);
            i++;
        }

        updateFavorites(receivedIdCinemas);
    }

    /**
     * When the server answers the delete call, the stored list of deleted ids is replaced by the
     * conversion of Const.INTEGERS_EMPTY_ARRAY; an error leaves the stored list unchanged.
     */
    private static class DeletedFavoriteObserver implements Observer<UserCinemasFavResponse> {

        private WeakReference<HomeActivity> mWeakThis;

        DeletedFavoriteObserver(HomeActivity homeActivity) {
            mWeakThis = new WeakReference<>(homeActivity);
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onNext(UserCinemasFavResponse userCinemasFavResponse) {
            HomeActivity thiz = mWeakThis.get();
            if (thiz != null && userCinemasFavResponse != null) {
                List<String> strings =
                        Utils.convertIntegerToStringList(Const.INTEGERS_EMPTY_ARRAY);
                PreferencesManager.saveDeletedFavoriteCinemasId(thiz.getApplicationContext(), strings);
            }
        }
    }

    /**
     * Keeps mDeletedFavoriteSubscription pointing to any Subscription that RequestHelper passes
     * in.
     */
    private static class DeletedFavoriteRetrySubscription implements SubscriptionObserver {

        private WeakReference<HomeActivity> mWeakThis;

        DeletedFavoriteRetrySubscription(HomeActivity homeActivity) {
            mWeakThis = new WeakReference<>(homeActivity);
        }

        @Override
        public void onSubscription(Subscription s) {
            HomeActivity thiz = mWeakThis.get();
            if (thiz != null) {
                thiz.mDeletedFavoriteSubscription = s;
            }
        }
    }

    /**
     * Resolves a theme dimension attribute to pixels, giving 0 when it is unset. For example, a
     * 56dp action bar at density 3 gives 168. The TypedArray is recycled in finally so it is
     * released even if the lookup throws.
     */
    public static int getThemeAttributeDimensionSize(Context context, int attr) {
        TypedArray a = null;
        try {
            a = context.getTheme().obtainStyledAttributes(new int[]{attr});
            int dimensionSize = a.getDimensionPixelSize(0, 0);
            return dimensionSize;
        } finally {
            if (a != null)
                a.recycle();
        }
    }

    /**
     * Null-safe, because the login item exists only for two brand types.
     */
    public void setEnabledLoginMenuItem(boolean enabled) {
        if (mLoginMenuItem != null) {
            mLoginMenuItem.setEnabled(enabled);
        }
    }

    /**
     * Handles the toolbar navigation icon and does nothing while a full-screen ad is shown.
     * Otherwise it refreshes the login item, tells the active fragment the drawer is opening (the
     * instanceof check also skips a null fragment) and toggles the drawer.
     */
    private static class NavigationClickListener implements View.OnClickListener {

        private WeakReference<HomeActivity> mWeakThis;

        NavigationClickListener(HomeActivity homeActivity) {
            mWeakThis = new WeakReference<>(homeActivity);
        }

        @Override
        public void onClick(final View v) {
            HomeActivity thiz = mWeakThis.get();
            if (thiz != null && !thiz.mIsFullScreenAdFoxViewShown) {
                thiz.setLoginMenuItemTitle();
                if (thiz.mActiveFragment instanceof BaseFragment) {
                    BaseFragment baseFragmentOnDrawerOpen = thiz.mActiveFragment;
                    baseFragmentOnDrawerOpen.onDrawerOpen();
                }
                if (thiz.isDrawerOpen()) {
                    thiz.closeDrawerList();
                } else {
                    thiz.mDrawer.openDrawer(thiz.mNavigationView);
                }
            }
        }
    }

    /**
     * For a live activity every event returns false, so DrawerLayout still receives it. Because
     * the work below runs for every event except ACTION_DOWN, one drag refreshes the login title
     * and calls onDrawerOpen many times.
     */
    private static class DrawerTouchListener implements View.OnTouchListener {

        private WeakReference<HomeActivity> mWeakThis;

        DrawerTouchListener(HomeActivity homeActivity) {
            mWeakThis = new WeakReference<>(homeActivity);
        }

        @SuppressWarnings("RedundantIfStatement")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            HomeActivity thiz = mWeakThis.get();
            if (thiz == null) {
                // Once the activity has been collected, events are consumed and do nothing.
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                return false;
            } else {
                // called for drawer touches other than ACTION_DOWN
                thiz.setLoginMenuItemTitle();
                // mActiveFragment must be non-null here, since there is no null check as in
                // NavigationClickListener.
                thiz.mActiveFragment.onDrawerOpen();

                return false;
            }
        }
    }
}
