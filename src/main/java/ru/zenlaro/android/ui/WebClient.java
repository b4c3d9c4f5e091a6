/*
 * Each URL is either loaded by the WebView or turned into an Intent. mailto opens a send-to
 * intent, tel opens the dialer, and any other non-web scheme gets a view intent. The activity is
 * held weakly, so once it is gone non-web links are still swallowed but nothing is started.
 */
package ru.zenlaro.android.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

import ru.zenlaro.android.restapi.SimpleLogger;

/**
 * Keeps web links inside the WebView. Other links (mailto:, tel:, the app's own schemes) are
 * handed to the system.
 */
public class WebClient extends WebViewClient {
    private static final SimpleLogger LOGGER = new SimpleLogger(WebClient.class.getName());

    /**
     * Weak, so a WebView holding this client does not keep the activity alive; it may be cleared
     * at any time, which is why it is checked before use.
     */
    private final WeakReference<Activity> mWeakActivity;

    public WebClient(Activity activity) {
        mWeakActivity = new WeakReference<>(activity);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();

        // The null check comes first, so the later equalsIgnoreCase calls never see a null scheme;
        // the match ignores case, so "HTTP:" also stays in the WebView.
        if (scheme == null || scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
            // The WebView loads it itself.
            return false;
        }

        Activity activity = mWeakActivity.get();
        if (activity != null) {
            Intent intent;
            if (scheme.equalsIgnoreCase("mailto")) {
                intent = new Intent(Intent.ACTION_SENDTO, uri);
            } else if (scheme.equalsIgnoreCase("tel")) {
                intent = new Intent(Intent.ACTION_DIAL, uri);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }

            // A scheme no installed app handles only logs a warning.
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                LOGGER.w("No activity for " + url);
            }
        }
        // True even when no activity was started, so the WebView never tries to load a non-web
        // link itself.
        return true;
    }
}
