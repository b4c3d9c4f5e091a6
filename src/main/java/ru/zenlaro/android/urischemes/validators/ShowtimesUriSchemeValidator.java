/*
 * Matches cinema/<digits>/movie/<digits>, with a singular "cinema", and passes both ids to the
 * subclass as ints.
 */
package ru.zenlaro.android.urischemes.validators;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenlaro.android.urischemes.URISchemesValidator;

public abstract class ShowtimesUriSchemeValidator extends URISchemesValidator {
    private static final Pattern pattern =
            Pattern.compile("^cinema/([0-9]+)/movie/([0-9]+)/?$");

    private String cinemaId;
    private String movieId;

    @Override
    protected boolean match(String uri) {
        boolean r = true;
        Matcher matcher = pattern.matcher(uri);
        // Both ids are cleared first, so a failed match leaves neither from an earlier path.
        cinemaId = null;
        movieId = null;
        if (matcher.find()) {
            cinemaId = matcher.group(1);
            movieId = matcher.group(2);
            // Both ids must fit an int. If either overflows, as in "cinema/1/movie/3000000000",
            // both fields are cleared and the match fails.
            try {
                Integer.parseInt(cinemaId);
                Integer.parseInt(movieId);
            } catch (NumberFormatException e) {
                cinemaId = null;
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
        // Arguments follow the path order, cinema first and movie second. This runs only after a
        // successful match, so both parses succeed.
        then(Integer.parseInt(cinemaId), Integer.parseInt(movieId));
    }

    protected abstract void then(int cinemaId, int movieId);
}
