/*
 * Builds a custom AlertDialog that sends the user to one of two system settings screens. The
 * choice depends on whether the path argument equals the permissions_path string: the app details
 * screen for the permission case, location source settings otherwise. The constructor sets
 * mIsPermissionDialog before inflating, because buildDialog reads it for the "1"/"2" index. Allow
 * starts the matching settings activity and dismisses the dialog, while Deny goes through the
 * overridable onNegativeButtonClick. Both click listeners hold the context weakly and do nothing
 * once it is gone.
 */
package ru.zenlaro.android.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;

import java.lang.ref.WeakReference;

import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.AppLocationManager;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.SimpleLogger;

public abstract class GPSDialog {

    private final SimpleLogger mLogger = new SimpleLogger(getClass().getSimpleName());

    private AlertDialog mAlertDialog;
    /**
     * Package-private so GPSCheckableDialog can enable or disable it and recolour it. It is
     * assigned inside buildDialog.
     */
    AppCompatButton mButtonAllow;
    private View mView;
    private boolean mIsPermissionDialog;

    GPSDialog(Context context, String dialogMessage, String path) {
        // Must run before buildDialog, because getDialogIndex reads mIsPermissionDialog.
        checkDialogState(context, path);
        mAlertDialog = buildDialog(context, dialogMessage, path);
    }

    private void checkDialogState(Context context, String path) {
        String permissionPath = context.getString(R.string.permissions_path);
        mIsPermissionDialog = path.equals(permissionPath);
    }

    private AlertDialog buildDialog(Context context, String dialogMessage, String path) {
        LayoutInflater inflater = LayoutInflater.from(context);
        mView = inflater.inflate(R.layout.gps_dialog_custom_view, null);

        AppCompatTextView messageTextView = mView.findViewById(R.id.gpsDialogMessage);
        messageTextView.setText(dialogMessage);

        AppCompatTextView pathTextView = mView.findViewById(R.id.goingPath);
        pathTextView.setText(path);

        AppCompatTextView dialogIndexTextView = mView.findViewById(R.id.dialogIndexAndCount);
        // The index argument is "1" for the permission dialog and "2" otherwise, formatted into
        // dialog_index_and_count.
        dialogIndexTextView.setText(context.getString(R.string.dialog_index_and_count,
                getDialogIndex()));

        boolean permissionGranted = !Utils.checkFineLocationPermissionForMAndHigher(context);
        mLogger.d("Location granted ->" + String.valueOf(permissionGranted));

        // the index is shown only when both the permission and the location dialogs are needed
        boolean shouldShowIndex = !permissionGranted && AppLocationManager.isLocationDisabled();

        dialogIndexTextView.setVisibility(shouldShowIndex ? View.VISIBLE : View.GONE);

        mButtonAllow = mView.findViewById(R.id.buttonAllow);
        // The buttons are views in the custom layout rather than AlertDialog buttons, so their
        // clicks do not close the dialog by themselves.
        mButtonAllow.setOnClickListener(new OnPositiveButtonClickListener(context));
        AppCompatButton buttonDeny = mView.findViewById(R.id.buttonDeny);
        buttonDeny.setOnClickListener(new OnNegativeButtonClickListener(context));

        mLogger.d("Dialog has been created successfully");

        // Only the custom view is set, so the title, message and buttons all come from the layout.
        return new AlertDialog.Builder(context)
                .setView(mView)
                .create();
    }

    protected View getView() {
        return mView;
    }

    private String getDialogIndex() {
        return mIsPermissionDialog ? "1" : "2";
    }

    public void show() {
        mAlertDialog.show();

        mLogger.d("Show dialog");

        // AlertDialog creates its own button views only when first shown, so colours are applied
        // after show().
        int primaryColor = ContextCompat.getColor(mAlertDialog.getContext(), R.color.ColorPrimary);

        mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(primaryColor);
        mAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(primaryColor);
    }

    boolean isShowing() {
        // Null-checked, so dismissIfShowing is a no-op when the dialog does not exist or is
        // already closed.
        return mAlertDialog != null && mAlertDialog.isShowing();
    }

    public void dismissIfShowing() {
        if (isShowing()) {
            mLogger.d("Dismiss dialog");
            mAlertDialog.dismiss();
        }
    }

    /**
     * The base deny action only dismisses. GPSCheckableDialog runs its own step first, then calls
     * this.
     */
    protected void onNegativeButtonClick(Context context) {
        dismissIfShowing();
    }

    /**
     * Runs only for Allow in the permission case, before the settings activity starts.
     */
    protected abstract void onPermissionDialogPositiveButtonClick();

    private class OnPositiveButtonClickListener implements View.OnClickListener {

        private WeakReference<Context> mWeakContext;

        OnPositiveButtonClickListener(Context context) {
            mWeakContext = new WeakReference<>(context);
        }

        @Override
        public void onClick(View view) {
            Context context = mWeakContext.get();
            if (context == null) {
                return;
            }
            Intent intent = new Intent();
            if (mIsPermissionDialog) {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.parse("package:" + context.getPackageName()));
                onPermissionDialogPositiveButtonClick();
            } else {
                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            }
            // Lets startActivity work when the context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // Dismisses the dialog after the settings screen is launched, in both cases.
            dismissIfShowing();
        }
    }

    private class OnNegativeButtonClickListener implements View.OnClickListener {

        private WeakReference<Context> mWeakContext;

        OnNegativeButtonClickListener(Context context) {
            mWeakContext = new WeakReference<>(context);
        }

        @Override
        public void onClick(View view) {
            Context context = mWeakContext.get();
            if (context == null) {
                return;
            }
            onNegativeButtonClick(context);
        }
    }
}
