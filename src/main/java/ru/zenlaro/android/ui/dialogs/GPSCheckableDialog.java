/*
 * Adds a "don't remind again" checkbox to the GPS dialog. The constructor shows the checkbox in
 * the inflated layout and wires it to disable and grey the Allow button while checked. When the
 * user denies with the box checked, the choice is saved through PreferencesManager before the base
 * class dismisses the dialog.
 */
package ru.zenlaro.android.ui.dialogs;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.lang.ref.WeakReference;

import ru.zenlaro.android.client.PreferencesManager;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.SimpleLogger;

public abstract class GPSCheckableDialog extends GPSDialog {

    private static final SimpleLogger LOGGER = new SimpleLogger(GPSCheckableDialog.class.getSimpleName());

    private CheckBox mCheckBox;

    public GPSCheckableDialog(Context context, String dialogMessage, String path) {
        super(context, dialogMessage, path);
        // Runs after the super constructor, which has already inflated the view and set
        // mButtonAllow.
        showCheckbox(context);
    }

    private void showCheckbox(Context context) {
        View view = getView();

        mCheckBox = view.findViewById(R.id.checkbox);
        mCheckBox.setVisibility(View.VISIBLE);
        mCheckBox.setOnCheckedChangeListener(new CheckedChangeListener(context, mButtonAllow));
    }

    @Override
    protected void onNegativeButtonClick(Context context) {
        // Saves the preference before super dismisses the dialog.
        shouldNotShowAgain(context);
        super.onNegativeButtonClick(context);
    }

    private void shouldNotShowAgain(Context context) {
        if (mCheckBox.isChecked()) {
            LOGGER.d("Save in " + context.getClass().getSimpleName() + "'s preferences, that dialog has been " +
                        "denied with check 'Don't remind again'");
            PreferencesManager.toGPSPreferences(context, true);
        }
    }

    /**
     * Static and holding the context weakly, so the listener does not keep the context alive. Once
     * the context is gone, check changes leave the button untouched.
     */
    private static class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        private WeakReference<Context> mWeakContext;
        private AppCompatButton mButton;

        CheckedChangeListener(Context context, AppCompatButton button) {
            mWeakContext = new WeakReference<>(context);
            mButton = button;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Context context = mWeakContext.get();
            if (context == null) {
                return;
            }
            // Checked disables Allow and colours it DialogDisabledButton, and unchecked restores
            // it with ColorPrimary.
            mButton.setEnabled(!isChecked);

            int primaryColor = ContextCompat.getColor(context, R.color.ColorPrimary);
            int disabledColor = ContextCompat.getColor(context, R.color.DialogDisabledButton);

            mButton.setTextColor(isChecked ? disabledColor : primaryColor);
        }
    }

}
