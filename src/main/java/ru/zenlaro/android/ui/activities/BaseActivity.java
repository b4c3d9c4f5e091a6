/*
 * Ties every subclass's lifecycle callbacks to Google Analytics, the VK SDK UI helper, the shared
 * location manager and social login. onCreate copies server settings from string resources into
 * Config and sends AppsFlyer tracking. onStart builds an analytics tracker, and onResume and
 * onPause start and stop the location manager as a pair.
 */
package ru.zenlaro.android.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.vk.sdk.VKUIHelper;

import ru.zenlaro.android.App;
import ru.zenlaro.android.client.AppLocationManager;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.Config;
import ru.zenlaro.android.ui.authorization.SocialLoginManager;

public class BaseActivity extends AppCompatActivity {
    protected GoogleAnalytics mInstance;
    protected Tracker mTracker;

    @Override
    public void onStart() {
        super.onStart();
        mInstance = GoogleAnalytics.getInstance(this);
        // A new tracker is built on every onStart, so mTracker stays null until the first onStart
        // and cannot be used in onCreate.
        mTracker = mInstance.newTracker(getString(R.string.ga_trackingId));
    }

    @Override
    protected void onResume() {
        super.onResume();
        VKUIHelper.onResume(this);
        // Paired with stop() in onPause, so each resume/pause cycle starts and stops the shared
        // manager once.
        AppLocationManager.getSharedInstance().start(this);
    }

    @Override
    protected void onDestroy() {
        VKUIHelper.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every request code is forwarded after the default handling, so a social login started
        // from any subclass receives its result here.
        SocialLoginManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs right after super.onCreate, so Config already holds these values when subclass code
        // after their own super.onCreate call runs.
        Config.setXNCITestServe(getString(R.string.USE_XNCITEST_SERVER));
        Config.setXNCITestServerUrl(getString(R.string.XNCITEST_SERVER_URL));

        Config.setXNCIADSServer(getString(R.string.USE_XNCIADS_SERVER));
        Config.setXNCIADSServerUrl(getString(R.string.XNCIADS_SERVER_URL));

        AppsFlyerLib.sendTracking(App.getAppContext());
    }

    @Override
    protected void onPause() {
        AppLocationManager.getSharedInstance().stop();
        super.onPause();
    }
}
