/*
 * Customises Parse push handling. It records the time of each received push on the installation
 * and picks the notification icon by brand and platform. On tap it opens the push's url, falling
 * back to the splash screen, and then records an app-open event with Parse analytics.
 */
package ru.zenlaro.android.client.parse;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONObject;

import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.Config;
import ru.zenlaro.android.ui.activities.SplashActivity;

public class ZenlaroParsePushBroadcastReceiver extends ParsePushBroadcastReceiver {

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        // The last-push date is updated on every received push, before the default notification
        // handling runs.
        ParseApi.changeLastReceivedPushkey();
        super.onPushReceive(context, intent);
    }

    @Override
    protected int getSmallIconId(Context context, Intent intent) {
        final int brandType = Config.getBrandType();
        int brandFormula = context.getResources().getInteger(R.integer.brand_type_formula_kino);
        int brandYug = context.getResources().getInteger(R.integer.brand_type_kino_yug);
        // The plain icon is used for the two listed brands and on API 21 and later; only other
        // brands on older platforms get the coloured icon.
        return (brandType == brandFormula || brandType == brandYug || Build.VERSION.SDK_INT >= 21)
                ? R.drawable.ic_push_notification: R.drawable.ic_push_notification_colored;
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        // With a null intent, the empty string fails JSON parsing. A missing extra gives null,
        // which also throws. Both cases land in the catch and open SplashActivity.
        String pushData = intent != null ? intent.getStringExtra("com.parse.Data") : "";
        try {
            JSONObject pushJSONData = new JSONObject(pushData);
            // getString throws when the url field is absent, which also falls back to the splash
            // screen.
            String customUrl = pushJSONData.getString("url");
            if (customUrl != null) {
                Intent customIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(customUrl));
                if (intent != null) {
                    customIntent.putExtras(intent.getExtras());
                    // NEW_TASK is needed because a receiver's context is not an activity.
                    customIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // If no app can handle the url, the thrown error is caught below and the splash
                // screen opens instead.
                context.startActivity(customIntent);
            }
        } catch (Throwable exception) {
            Intent customIntent = new Intent(context, SplashActivity.class);
            if (intent != null) {
                customIntent.putExtras(intent.getExtras());
                customIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(customIntent);
        }
        // Track the app opened event

        ParseAnalytics.trackAppOpenedInBackground(intent);
    }
}
