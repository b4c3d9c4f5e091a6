/*
 * Matches "loyalties" or "loyalties/" exactly and triggers the subclass's no-argument then.
 */
package ru.zenlaro.android.urischemes.validators;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenlaro.android.urischemes.URISchemesValidator;

abstract public class LoyaltiesSchemeValidator extends URISchemesValidator {
    private static final Pattern pattern = Pattern.compile("^loyalties/?$");

    @Override
    protected boolean match(String path) {
        Matcher matcher = pattern.matcher(path);
        return matcher.find();
    }

    @Override
    protected void then(String path) {
        // The path is dropped because nothing is captured from it.
        then();
    }

    protected abstract void then();
}
