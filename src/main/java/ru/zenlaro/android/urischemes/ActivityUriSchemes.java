/*
 * Base for an activity's link handling. It wraps the incoming Intent in URISchemes, runs the
 * subclass's validators through validate, and keeps the index of the first one that matched.
 */
package ru.zenlaro.android.urischemes;

import android.content.Intent;

public abstract class ActivityUriSchemes {
    protected Integer validatorIndex;
    protected URISchemes urischemes;

    public ActivityUriSchemes(Intent i) {
        urischemes = new URISchemes(i);
    }

    protected void validate(URISchemesValidator[] validators) {
        if (isSpecified())
            validatorIndex = urischemes.validate(validators);
    }

    /**
     * True when a link was present and no validator matched. It is also true if validate was never
     * called, because validatorIndex then stays null.
     */
    public boolean shouldFinishApplication() {
        return isSpecified() && validatorIndex == null;
    }

    public boolean isSpecified() {
        return urischemes.isSpecified();
    }
}
