/*
 * Matches the bare cinemas list path, with or without a trailing slash, and calls the subclass's
 * no-argument then.
 */
package ru.zenlaro.android.urischemes.validators;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenlaro.android.urischemes.URISchemesValidator;

public abstract class CinemasUriSchemeValidator extends URISchemesValidator {
    private static final Pattern pattern = Pattern.compile("^cinemas/?$");

    @Override
    protected boolean match(String uri) {
        Matcher matcher = pattern.matcher(uri);
        // The ^ and $ anchors make find require the whole path, so "cinemas/5" or a query suffix
        // is rejected.
        return matcher.find();
    }

    @Override
    protected void then(String uri) {
        then();
    }

    protected abstract void then();
}
