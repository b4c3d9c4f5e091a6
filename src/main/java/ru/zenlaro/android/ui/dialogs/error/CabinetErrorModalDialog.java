/*
 * Error dialog whose message is the cabinet-info loading error; retry and cancel handling come
 * from ErrorModalDialog.
 */
package ru.zenlaro.android.ui.dialogs.error;

import android.app.Activity;
import android.support.annotation.NonNull;

import ru.zenlaro.android.core.R;

public class CabinetErrorModalDialog extends ErrorModalDialog
{
    public CabinetErrorModalDialog(@NonNull Activity activity) {
        super(activity, R.string.error_info_cant_load_cabinet_info);
    }
}
