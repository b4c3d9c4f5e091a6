package ru.zenlaro.android.ui.dialogs.error;

import android.app.Activity;
import android.support.annotation.NonNull;

import ru.zenlaro.android.core.R;

/**
 * Shown when device isn't connected to any network
 */
public class NoInternetConnectionErrorModalDialog extends ErrorModalDialog {

    /**
     * Creates new instance of dialog
     *
     * @param activity   an activity, which will host the dialog.
     */
    public NoInternetConnectionErrorModalDialog(@NonNull Activity activity) {
        // Also created through createAndShow, which needs exactly this one-Activity constructor.
        super(activity, R.string.error_info_no_internet_connection);
    }
}
