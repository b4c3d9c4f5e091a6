/*
 * One-button dialog asking for a mandatory update: the constructor reads the update title, text
 * and button label from resources and hands them to OneOptionDialog. It is abstract, so only
 * subclasses are instantiated.
 */
package ru.zenlaro.android.ui.dialogs.error;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.zenlaro.android.core.R;
import ru.zenlaro.android.ui.dialogs.OneOptionDialog;

public abstract class MandatoryUpdateOneOptionDialog extends OneOptionDialog
{
    public MandatoryUpdateOneOptionDialog(@NonNull Context context)
    {
        super(
                context,
                context.getResources().getString(R.string.error_info_update_title),
                context.getResources().getString(R.string.error_info_update_text),
                context.getResources().getString(R.string.error_info_update_button)
        );
    }
}
