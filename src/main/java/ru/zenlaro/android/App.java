/*
 * Sets up third-party SDKs when the process starts and keeps a static application Context
 * reachable through getAppContext. onCreate stores the context first and turns on crash reporting
 * only when no debugger is attached. It then configures AppsFlyer, enables Facebook for two brand
 * types, and initializes Parse, saving the device's installation record before handing over to the
 * parent class. When that save finishes, a callback gives FriendsReviews and PromotionsDiscounts a
 * subscribed default if the user has no stored choice, and pushes it to Parse.
 */
package ru.zenlaro.android;

import android.content.Context;
import android.os.Debug;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.SaveCallback;

import io.fabric.sdk.android.Fabric;

import java.util.Calendar;

import ru.zenlaro.android.client.ZenlaroClientApplication;
import ru.zenlaro.android.client.parse.ParseApi;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.Config;
import ru.zenlaro.android.restapi.SimpleLogger;
import ru.zenlaro.android.ui.notifications.NotificationsItem;

public class App extends ZenlaroClientApplication {

    private static final SimpleLogger LOGGER = new SimpleLogger(App.class.getName());
    private static Context sContext;

    public static Context getAppContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        // Set before anything else, so the static accessor and the Parse save callback, which both
        // read sContext, have a value.
        sContext = getApplicationContext();

        // Crashlytics and Crittercism stay uninitialized while a debugger is attached, so crashes
        // in debugging sessions are not reported.
        if (!Debug.isDebuggerConnected()) {
            Fabric.with(this, new Crashlytics());
            Crittercism.initialize(getApplicationContext(), getString(R.string
                    .crittercism_key)); //initialize the
            // SDK
        }

        AppsFlyerLib.setAppsFlyerKey(getString(R.string.apps_flyer_dev_key));
        AppsFlyerLib.setCurrencyCode(getString(R.string.apps_flyer_currency_code));
        // The device id becomes the AppsFlyer user id; initializeParse writes the same id to the
        // Parse installation.
        AppsFlyerLib.setAppUserId(Config.getDeviceId());

        final int BRAND_TYPE = Config.getBrandType();
        final int BRAND_TYPE_ORIGINAL_ID = getResources().getInteger(R.integer
                .brand_type_original);
        final int BRAND_TYPE_BILINE_ID = getResources().getInteger(R.integer
                .brand_type_beeline_kino);

        // The Facebook SDK and its app-activation logging run only for the original and Beeline
        // brand types.
        if (BRAND_TYPE == BRAND_TYPE_ORIGINAL_ID
                || BRAND_TYPE == BRAND_TYPE_BILINE_ID) {
            FacebookSdk.sdkInitialize(sContext);
            AppEventsLogger.activateApp(this);
        }

        initializeParse();
        super.onCreate();
    }

    /**
     * Builds the Parse client from string-resource keys and the server from Config, and logs
     * verbosely outside production. It then stamps the installation with the device id and the
     * current time and saves it in the background.
     */
    private void initializeParse() {
        final String APPLICATION_ID = getString(R.string.parse_app_id);
        final String CLIENT_KEY = getString(R.string.parse_client_key);

        Parse.Configuration.Builder builder =
                new Parse.Configuration.Builder(sContext);
        builder.clientKey(CLIENT_KEY);
        builder.applicationId(APPLICATION_ID);
        builder.server(Config.getServerKey());

        Parse.initialize(builder.build());
        if (!SimpleLogger.isProduction()) {
            Parse.setLogLevel(Parse.LOG_LEVEL_VERBOSE);
        }

        final ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("deviceId", Config.getDeviceId());
        installation.put("lastOpenDate", Calendar.getInstance().getTime());
        installation.saveInBackground(new SaveNotificationCallback());
    }


    /**
     * Runs after the background installation save whether it succeeded or not; a failure is only
     * logged, and the defaults below are applied anyway.
     */
    private static class SaveNotificationCallback implements SaveCallback {
        @Override
        public void done(ParseException e) {
            if (e != null) {
                LOGGER.e("Message = " + e.getMessage() + " code = " + e.getCode());
            }
            for (NotificationsItem.ItemType itemType : NotificationsItem.ItemType.values()) {
                Boolean isItemSubscribed = NotificationsItem
                        .getNotificationItemFromPreferences(sContext, itemType);
                // A null means the user never chose. For FriendsReviews and PromotionsDiscounts,
                // true is then saved locally and sent to ParseApi, so on later launches they are
                // no longer null and are left alone. Other item types match no case and nothing is
                // stored for them.
                if (isItemSubscribed == null) {
                    isItemSubscribed = true;
                    switch (itemType) {
                        case FriendsReviews:
                            NotificationsItem.saveNotificationItemToPreferences(sContext,
                                    itemType, isItemSubscribed);
                            ParseApi.changeFriendsReviewKey(isItemSubscribed);
                            break;
                        case PromotionsDiscounts:
                            NotificationsItem.saveNotificationItemToPreferences(sContext,
                                    itemType, isItemSubscribed);
                            ParseApi.changeChannelPromoSubscription(isItemSubscribed);
                            break;

                    }
                }
            }
        }
    }
}
