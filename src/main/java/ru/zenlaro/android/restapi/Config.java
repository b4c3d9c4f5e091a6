package ru.zenlaro.android.restapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

import ru.zenlaro.android.App;
import ru.zenlaro.android.core.R;

/**
 * Static settings of this build: server addresses, keys and the brand.
 *
 * Every address derives from one base URL, the XNCITEST server URL of the string resources:
 * <pre>
 *   REST API          base                                   e.g. http://127.0.0.1:8089/
 *   Parse server      base + "parse/"
 *   movie images      base + "images/"
 *   movie trailers    base + "trailers/"
 *   purchase widget   base + "widget/"
 *   widget close      base + "widget/close?status=success|failure"
 *   AdFox             the XNCIADS server URL                 e.g. http://127.0.0.1:8089/adfox/
 * </pre>
 * BaseActivity hands the four XNCI values to the setters below. Before the first activity runs
 * (App.onCreate already needs the Parse server and the device id), Config reads the same
 * resources itself from the context captured by ZenlaroAPIApplication.
 */
public final class Config {
    private static final SimpleLogger LOGGER = new SimpleLogger(Config.class.getName());

    private static final String DEVICE_OS = "android";
    private static final int API_VERSION = 1;

    // Local placeholder keys: the local server accepts any value.
    private static final String API_KEY_SERVER = "local-server-api-key";
    private static final String API_KEY_CLIENT = "local-client-api-key";
    private static final String UBER_CLIENT_ID = "local-uber-client-id";
    private static final String UBER_SERVER_TOKEN = "local-uber-server-token";

    // HTTP authentication answered by the purchase WebView (plain local values).
    private static final String DEV_SERVER_LOGIN = "dev";
    private static final String DEV_SERVER_PASSWORD = "dev";

    private static final String PARSE_PATH = "parse/";
    private static final String MOVIE_IMAGES_PATH = "images/";
    private static final String MOVIE_TRAILERS_PATH = "trailers/";
    private static final String WIDGET_PATH = "widget/";
    private static final String PURCHASE_SUCCESS = WIDGET_PATH + "close?status=success";
    private static final String PURCHASE_FAILURE = WIDGET_PATH + "close?status=failure";

    /**
     * {0} widget URL, {1} e-mail, {2} client api key, {3} device id (partner id), {4} "=" + last
     * order id or a bare "=", {5} "=" + user token or a bare "=", {6} seance id. The seance id is
     * written without grouping, so 12345 stays "12345" in any locale.
     */
    private static final String PURCHASE_URL_PATTERN = "{0}?email={1}&apikey={2}&partnerId={3}"
            + "&orderId{4}&userToken{5}&seanceId={6,number,#}";

    private static final String DEVICE_PREFERENCES = "config_device";
    private static final String DEVICE_ID_KEY = "device_id";

    private static Context sContext;
    private static Boolean sUseTestServer;
    private static String sTestServerUrl;
    private static Boolean sUseAdsServer;
    private static String sAdsServerUrl;
    private static String sDeviceId;

    private Config() {
    }

    /**
     * Called by ZenlaroAPIApplication.attachBaseContext, before any other code of the app runs.
     */
    static synchronized void init(Context context) {
        sContext = context;
    }

    private static synchronized Context getContext() {
        if (sContext == null) {
            sContext = App.getAppContext();
        }
        if (sContext == null) {
            throw new IllegalStateException("Config used before the application was created");
        }
        return sContext;
    }

    //region Servers

    public static synchronized void setXNCITestServe(String useServer) {
        sUseTestServer = Boolean.parseBoolean(useServer == null ? null : useServer.trim());
    }

    public static synchronized void setXNCITestServerUrl(String url) {
        if (url != null && !url.trim().isEmpty()) {
            sTestServerUrl = withTrailingSlash(url.trim());
        }
    }

    /**
     * The flag is kept, but no other ads server is known, so it changes nothing (see
     * getAdFoxServiceUrl).
     */
    public static synchronized void setXNCIADSServer(String useServer) {
        sUseAdsServer = Boolean.parseBoolean(useServer == null ? null : useServer.trim());
    }

    public static synchronized void setXNCIADSServerUrl(String url) {
        if (url != null && !url.trim().isEmpty()) {
            sAdsServerUrl = url.trim();
        }
    }

    /**
     * True when requests for outside hosts are to be sent to the test server (ServiceGenerator).
     */
    static synchronized boolean isTestServerEnabled() {
        if (sUseTestServer == null) {
            setXNCITestServe(getContext().getString(R.string.USE_XNCITEST_SERVER));
        }
        return sUseTestServer;
    }

    /**
     * Base URL of the REST API, ending with "/". No other server is known to this build, so the
     * configured URL is used whether or not USE_XNCITEST_SERVER is set.
     */
    static synchronized String getRestApiUrl() {
        if (sTestServerUrl == null) {
            setXNCITestServerUrl(getContext().getString(R.string.XNCITEST_SERVER_URL));
        }
        return sTestServerUrl;
    }

    public static String getServerKey() {
        return getRestApiUrl() + PARSE_PATH;
    }

    public static String getMovieImagesUrl() {
        return getRestApiUrl() + MOVIE_IMAGES_PATH;
    }

    public static String getMovieTrailersUrl() {
        return getRestApiUrl() + MOVIE_TRAILERS_PATH;
    }

    public static String getWidgetURL() {
        return getRestApiUrl() + WIDGET_PATH;
    }

    /**
     * Like the REST base, the configured ads URL is used whether or not USE_XNCIADS_SERVER is set,
     * since no other ads server is known.
     */
    public static synchronized String getAdFoxServiceUrl() {
        if (sAdsServerUrl == null) {
            setXNCIADSServerUrl(getContext().getString(R.string.XNCIADS_SERVER_URL));
        }
        return sAdsServerUrl;
    }

    public static String getPurchaseUrl() {
        return PURCHASE_URL_PATTERN;
    }

    public static String getPurchaseDateSuccess() {
        return PURCHASE_SUCCESS;
    }

    public static String getPurchaseUrlFailure() {
        return PURCHASE_FAILURE;
    }

    public static String getDevServerLogin() {
        return DEV_SERVER_LOGIN;
    }

    public static String getDevServerPassword() {
        return DEV_SERVER_PASSWORD;
    }

    //endregion

    //region Keys and device

    public static String getApiKeyServer() {
        return API_KEY_SERVER;
    }

    public static String getApiKeyClient() {
        return API_KEY_CLIENT;
    }

    public static int getApiVersion() {
        return API_VERSION;
    }

    public static String getUberClientId() {
        return UBER_CLIENT_ID;
    }

    public static String getUberServerToken() {
        return UBER_SERVER_TOKEN;
    }

    public static String getDeviceOs() {
        return DEVICE_OS;
    }

    /**
     * This build is the original brand.
     */
    public static int getBrandType() {
        return getContext().getResources().getInteger(R.integer.brand_type_original);
    }

    /**
     * Stable and never null: ANDROID_ID when the system has one, otherwise a UUID generated once
     * and kept in the app's preferences.
     */
    public static synchronized String getDeviceId() {
        if (sDeviceId == null) {
            Context context = getContext();
            String androidId = null;
            try {
                androidId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            } catch (RuntimeException e) {
                LOGGER.w("ANDROID_ID unavailable: " + e.getMessage());
            }

            if (androidId != null && !androidId.isEmpty()) {
                sDeviceId = androidId;
            } else {
                SharedPreferences preferences = context.getSharedPreferences(DEVICE_PREFERENCES,
                        Context.MODE_PRIVATE);
                String storedId = preferences.getString(DEVICE_ID_KEY, null);
                if (storedId == null) {
                    storedId = UUID.randomUUID().toString();
                    preferences.edit().putString(DEVICE_ID_KEY, storedId).commit();
                }
                sDeviceId = storedId;
            }
        }
        return sDeviceId;
    }

    //endregion

    private static String withTrailingSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }
}
