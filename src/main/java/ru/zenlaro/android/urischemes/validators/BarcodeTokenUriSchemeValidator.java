/*
 * Recognises order/<hex token> paths and passes the captured token to the subclass.
 */
package ru.zenlaro.android.urischemes.validators;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenlaro.android.urischemes.URISchemesValidator;

public abstract class BarcodeTokenUriSchemeValidator extends URISchemesValidator {
    /**
     * Needs one or more hex digits and allows a trailing slash. For example, "order/ab12/" yields
     * "ab12", while "order/" or a path with a query fails.
     */
    private static final Pattern pattern = Pattern.compile("^order/([0-9a-fA-F]+)/?$");

    private String barcodeToken;

    @Override
    protected boolean match(String uri) {
        boolean r = true;
        Matcher matcher = pattern.matcher(uri);
        // Cleared on every call, so a failed match never leaves a token from an earlier path.
        barcodeToken = null;
        if (matcher.find()) {
            barcodeToken = matcher.group(1);
        } else {
            r = false;
        }
        return r;
    }

    protected abstract void thenWithBarcodeToken(String token);

    @Override
    protected void then(String uri) {
        thenWithBarcodeToken(barcodeToken);
    }
}
