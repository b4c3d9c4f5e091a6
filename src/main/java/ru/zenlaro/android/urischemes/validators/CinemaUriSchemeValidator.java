package ru.zenlaro.android.urischemes.validators;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenlaro.android.urischemes.URISchemesValidator;

abstract public class CinemaUriSchemeValidator extends URISchemesValidator {
    /**
     * Accepts only "cinemas/<digits>" with an optional slash, where the digits fit in an int. For example, "cinemas/12/" gives 12,
     * and bare "cinemas" fails.
     */
    private static final Pattern pattern = Pattern.compile("^cinemas/([0-9]+)/?$");

    private String cinemaId;

    @Override
    protected boolean match(String uri) {
        boolean r = true;
        Matcher matcher = pattern.matcher(uri);
        cinemaId = null;
        if (matcher.find()) {
            cinemaId = matcher.group(1);
            try {
                Integer.parseInt(cinemaId);
            } catch (NumberFormatException e) {
                cinemaId = null;
                r = false;
            }
        } else {
            r = false;
        }
        return r;
    }

    @Override
    protected void then(String uri) {
        // Relies on match() having just stored a run of digits.
        then(Integer.parseInt(cinemaId));
    }

    protected abstract void then(int cinemaId);
}
