/*
 * Error dialog for ticket loading; createAndShow's getDeclaredConstructor lookup finds the
 * (Activity) constructor even though it is protected.
 */
package ru.zenlaro.android.ui.dialogs.error;

import android.app.Activity;
import android.support.annotation.NonNull;

import ru.zenlaro.android.core.R;

public class CantLoadTicketsErrorModalDialog extends ErrorModalDialog
{
    protected CantLoadTicketsErrorModalDialog(@NonNull Activity activity) {
        super(activity, R.string.error_in_loading_tickets);
    }
}
