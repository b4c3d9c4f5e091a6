/*
 * Wraps a single-button AlertDialog whose button calls the abstract onClosing. It starts
 * non-cancelable, and setCancelable can change that after construction. show colours the one
 * button with ColorPrimary after the dialog is displayed.
 */
package ru.zenlaro.android.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import ru.zenlaro.android.core.R;

public abstract class OneOptionDialog {

    private AlertDialog mAlertDialog;
    private Context mContext;
    /**
     * Holds the last cancelable value. It is read only once, by the builder in the constructor.
     */
    private Boolean mCancelable;

    public OneOptionDialog(Context context, String title, String message,
                           String buttonTitle) {
        this.mCancelable = false;
        this.mContext = context;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setCancelable(mCancelable);
        alertDialogBuilder.setPositiveButton(buttonTitle,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes itself after this click handler, so onClosing runs as
                        // the dialog goes away.
                        onClosing();
                    }
                });
        mAlertDialog = alertDialogBuilder.create();
    }

    protected abstract void onClosing();

    public void show() {
        mAlertDialog.show();

        int primaryColor = ContextCompat.getColor(mContext, R.color.ColorPrimary);

        mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(primaryColor);
    }

    /**
     * Applied to the built dialog directly, because the builder's setting was used only at
     * create().
     */
    public void setCancelable(boolean cancelable) {
        this.mCancelable = cancelable;
        mAlertDialog.setCancelable(cancelable);
    }
}
