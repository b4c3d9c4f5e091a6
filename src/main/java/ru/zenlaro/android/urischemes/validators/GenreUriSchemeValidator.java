/*
 * Matches movies/genre/<digits> and hands the genre id to the subclass as an int.
 */
package ru.zenlaro.android.urischemes.validators;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenlaro.android.urischemes.URISchemesValidator;

abstract public class GenreUriSchemeValidator extends URISchemesValidator {
    private static final Pattern pattern = Pattern.compile("^movies/genre/([0-9]+)/?$");

    private String genreId;

    @Override
    protected boolean match(String uri) {
        boolean r = true;
        Matcher matcher = pattern.matcher(uri);
        genreId = null;
        if (matcher.find()) {
            genreId = matcher.group(1);
            // The regex allows any number of digits, so this parse rejects ids beyond int range,
            // such as "99999999999". The match then fails instead of throwing later in then.
            try {
                Integer.parseInt(genreId);
            } catch (NumberFormatException e) {
                genreId = null;
                r = false;
            }
        } else {
            r = false;
        }
        return r;
    }

    @Override
    protected void then(String uri) {
        // Parses again. URISchemes calls this only after match returned true, so the stored id is
        // known to fit an int.
        then(Integer.parseInt(genreId));
    }

    protected abstract void then(int genreId);
}
