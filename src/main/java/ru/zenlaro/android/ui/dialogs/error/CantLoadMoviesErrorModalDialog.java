/*
 * Error dialog showing the can't-load-movies message; createAndShow looks up the public (Activity)
 * constructor by reflection.
 */
package ru.zenlaro.android.ui.dialogs.error;

import android.app.Activity;
import android.support.annotation.NonNull;

import ru.zenlaro.android.core.R;

public class CantLoadMoviesErrorModalDialog extends ErrorModalDialog
{
    public CantLoadMoviesErrorModalDialog(@NonNull Activity activity) {
        super(activity, R.string.error_info_cant_load_movies);
    }
}
