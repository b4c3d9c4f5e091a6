/*
 * Recognises browser paths that carry a query and passes everything after the "?" to the subclass
 * as a URL.
 */
package ru.zenlaro.android.urischemes.validators;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenlaro.android.restapi.SimpleLogger;
import ru.zenlaro.android.urischemes.URISchemesValidator;

public abstract class BrowserUriSchemeValidator extends URISchemesValidator {
    /**
     * Group 1 takes all text after the "?", fragment included. For example, "browser/?u=1#f" gives
     * "u=1#f". A bare "browser" or "browser?" fails because at least one character is required.
     */
    private static final Pattern pattern = Pattern.compile("^browser/?[?](.+)$");
    private SimpleLogger logger = new SimpleLogger(getClass().getName());
    private String url;

    @Override
    protected boolean match(String uri) {
        logger.d("XNtrends. path = "+uri);
        boolean r = true;
        Matcher matcher = pattern.matcher(uri);
        // Reset before matching, so then never sees a URL from an earlier path.
        url = null;
        if (matcher.find()) {
            url = matcher.group(1);
        } else {
            r = false;
        }
        return r;
    }

    protected abstract void thenWithUrl(String u);

    @Override
    protected void then(String uri) {
        thenWithUrl(url);
    }
}
