/*
 * Wraps a non-cancelable two-button AlertDialog styled with R.style.AlertDialog. Its buttons
 * forward to the abstract onPositiveButtonClick and onNegativeButtonClick, which subclasses
 * implement. show colours both buttons with ColorPrimary once they exist, and dismiss cancels the
 * dialog.
 */
package ru.zenlaro.android.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import ru.zenlaro.android.core.R;

public abstract class ModalDialog {

    private AlertDialog mAlertDialog;
    private Context mContext;

    public ModalDialog(Context context, String title, String message,
                       String buttonPositiveTitle, String buttonNegativeTitle) {
        mContext = context;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.AlertDialog);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        // Back and outside touches do not close the dialog, so only the two buttons end it.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(buttonPositiveTitle, new PositiveButtonDialogInterfaceClickListener());
        alertDialogBuilder.setNegativeButton(buttonNegativeTitle, new NegativeButtonDialogInterfaceClickListener());
        mAlertDialog = alertDialogBuilder.create();
    }

    protected abstract void onPositiveButtonClick();

    protected abstract void onNegativeButtonClick();

    public void show() {
        mAlertDialog.show();

        // Button views exist only after show(), so they are recoloured here each time the dialog
        // is shown.
        int primaryColor = ContextCompat.getColor(mContext, R.color.ColorPrimary);

        mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(primaryColor);
        mAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(primaryColor);
    }

    public void dismiss() {
        // cancel() closes the dialog like dismiss() and would also run a cancel listener, but none
        // is set here.
        mAlertDialog.cancel();
    }

    public boolean isShowing() {
        return mAlertDialog.isShowing();
    }

    private class PositiveButtonDialogInterfaceClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // AlertDialog closes itself after this handler returns, so subclasses need not
            // dismiss.
            onPositiveButtonClick();
        }
    }

    private class NegativeButtonDialogInterfaceClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            onNegativeButtonClick();
        }
    }
}
