// Stand-in for Google Play services base (not served by the registries): Play services always count as available here.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    public String getErrorString(int errorCode) {
        return errorCode == ConnectionResult.SUCCESS ? "SUCCESS" : "UNKNOWN_ERROR_CODE(" + errorCode + ")";
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode, DialogInterface.OnCancelListener cancelListener) {
        return new AlertDialog.Builder(activity)
                .setMessage(getErrorString(errorCode))
                .setOnCancelListener(cancelListener)
                .create();
    }

    /** No dialog is ever needed here: returns false without showing anything. */
    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
        return false;
    }
}
