/*
 * Matches movies/<digits> and hands the movie id to the subclass as an int.
 */
package ru.zenlaro.android.urischemes.validators;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenlaro.android.urischemes.URISchemesValidator;

abstract public class MovieUriSchemeValidator extends URISchemesValidator {
    private static final Pattern pattern = Pattern.compile("^movies/([0-9]+)/?$");

    private String movieId;

    @Override
    protected boolean match(String uri) {
        boolean r = true;
        Matcher matcher = pattern.matcher(uri);
        // Cleared on every call, so a failed match leaves no id from an earlier path.
        movieId = null;
        if (matcher.find()) {
            movieId = matcher.group(1);
            try {
                // Rejects digit strings beyond int range, such as "3000000000", so the match fails
                // here instead of throwing later in then.
                Integer.parseInt(movieId);
            } catch (NumberFormatException e) {
                movieId = null;
                r = false;
            }
        } else {
            r = false;
        }
        return r;
    }

    @Override
    protected void then(String uri) {
        // Reached only after match returned true, so this second parse gets an id already checked
        // to fit an int.
        then(Integer.parseInt(movieId));
    }

    protected abstract void then(int movieId);
}
