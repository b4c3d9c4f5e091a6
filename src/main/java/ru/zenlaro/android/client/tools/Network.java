/*
 * Screen-level network helpers. They detect an expired registration from a server error, enforce a
 * mandatory app update and check connectivity. checkMandatory shows a non-cancelable dialog whose
 * onClosing calls startUpdateActivity. That method opens the store listing, finishes the activity
 * and empties the default cookie store.
 */
package ru.zenlaro.android.client.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Toast;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;

import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.ServerErrorException;
import ru.zenlaro.android.restapi.models.response.RegistrationResponse;
import ru.zenlaro.android.ui.dialogs.error.MandatoryUpdateOneOptionDialog;

public final class Network {

    /**
     * Корневая ошибка exception может быть типа ServerErrorException.
     * Проверка истечения регистрации
     * @param exception ошибка, пришедшая с сервера
     * @return true если регистрация истекла
     */
    public static boolean isRegistrationExpired(Exception exception) {

        // Only one level of wrapping is unwrapped: the direct cause is examined, falling back to
        // the exception itself, so a ServerErrorException nested deeper yields false. exception
        // must be non-null.
        Throwable cause = exception.getCause();

        if (cause == null) {
            cause = exception;
        }

        if (cause instanceof ServerErrorException) {

            ServerErrorException ex = (ServerErrorException)cause;
            if (ex.isRegistrationExpired()) {

                return true;
            }
        }

        return false;
    }

    /**
     * Проверка обязательного обновления. Если необходимое сообщение было выведено на экран, то return true.
     */
    public static boolean checkMandatory(final Activity activity, RegistrationResponse reg) {

        // reg must be non-null; a missing upgrade block counts as not mandatory.
        boolean mandatory = reg.getUpgrade() != null && reg.getUpgrade().isMandatory();

        if (mandatory) {

            final MandatoryUpdateOneOptionDialog dialog = new MandatoryUpdateOneOptionDialog(activity) {

                @Override
                protected void onClosing() {

                    final String appName = activity.getApplicationContext().getPackageName();
                    // The market: scheme is tried first and needs a store app; if nothing handles
                    // it, the web store URL is tried, and if that fails too a toast reports that
                    // updating is impossible.
                    try {

                        Network.startUpdateActivity(activity, Uri.parse("market://details?id=" + appName));
                    }
                    catch(ActivityNotFoundException testException) {

                        try {
                            Network.startUpdateActivity(activity, Uri.parse("http://play.google.com/store/apps/details?id=" + appName));
                        }
                        catch(ActivityNotFoundException exception) {

                            Toast.makeText(
                                    activity, 
                                    R.string.cannot_update_app, 
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            };

            // The dialog cannot be dismissed with back, so the user cannot skip past it without
            // closing it.
            dialog.setCancelable(false);
            dialog.show();
        }

        // This returns true as soon as the dialog is shown; the update itself happens later, when
        // the dialog closes.
        return mandatory;
    }

    private static void startUpdateActivity(Activity activity, Uri uri) {

        if (activity != null && uri != null) {

            Intent updateAppIntent = new Intent(Intent.ACTION_VIEW);
            final int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
            updateAppIntent.setFlags(flags);
            updateAppIntent.setData(uri);

            activity.startActivity(updateAppIntent);
            // These steps follow startActivity, so a missing handler throws before the activity
            // finishes or cookies are cleared, which lets the caller retry with the web URL.
            activity.finish();

            // This assumes a default CookieHandler is installed and is a CookieManager; otherwise
            // the cast or getCookieStore throws.
            CookieManager manager = (CookieManager) CookieHandler.getDefault();
            CookieStore store = manager.getCookieStore();
            store.removeAll();
        }
    }

    @SuppressWarnings("JavaDoc")
    public static boolean isConnectedToNetwork(Context context) {

        ConnectivityManager connectivity = (ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        // A network that is still connecting counts as connected.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }
}
