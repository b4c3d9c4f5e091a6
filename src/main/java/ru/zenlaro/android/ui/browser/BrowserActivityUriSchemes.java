/*
 * Validates an intent's URI data with a browser validator and keeps the URL it reports. Validation
 * runs in the constructor.
 */
package ru.zenlaro.android.ui.browser;

import android.content.Intent;

import ru.zenlaro.android.urischemes.ActivityUriSchemes;
import ru.zenlaro.android.urischemes.URISchemesValidator;
import ru.zenlaro.android.urischemes.validators.BrowserUriSchemeValidator;

public class BrowserActivityUriSchemes extends ActivityUriSchemes {

    private String url;

    public BrowserActivityUriSchemes(Intent intent) {
        super(intent);

        // The anonymous validator writes the URL into this object; url stays null unless
        // thenWithUrl is invoked.
        validate(new URISchemesValidator[]{new BrowserUriSchemeValidator() {
            @Override
            protected void thenWithUrl(String newUrl) {
                BrowserActivityUriSchemes.this.url = newUrl;
            }
        }});
    }

    public String getUrl() {
        return url;
    }

}
