/*
 * Reads a cinema id from an activity intent through a CinemaUriSchemeValidator and keeps it for
 * getCinemaId.
 */
package ru.zenlaro.android.ui.cinema;

import android.content.Intent;

import ru.zenlaro.android.restapi.SimpleLogger;
import ru.zenlaro.android.urischemes.ActivityUriSchemes;
import ru.zenlaro.android.urischemes.URISchemesValidator;
import ru.zenlaro.android.urischemes.validators.CinemaUriSchemeValidator;

public class CinemaSeancesUriSchemes extends ActivityUriSchemes {

    private SimpleLogger logger = new SimpleLogger(getClass().getName());

    /**
     * Stays -1 when the validator never calls then.
     */
    private int cinemaId = -1;

    public CinemaSeancesUriSchemes(Intent intent) {
        super(intent);

        validate(new URISchemesValidator[]{new CinemaUriSchemeValidator() {
            // Validation callback, run during the constructor, which stores the id and logs it.
            @Override
            protected void then(int _cinemaId) {
                cinemaId = _cinemaId;
                logger.d("XNTrends. movieId = " + new Integer(cinemaId).toString());
            }
        }});

    }

    public int getCinemaId() {
        return cinemaId;
    }
}
