/*
 * Reads the cinema and movie ids from the launching intent's URI by passing a showtimes validator
 * to the base class's validate. The validator's callback stores the parsed ids, and the getters
 * expose them afterwards.
 */
package ru.zenlaro.android.ui.purchase;

import android.content.Intent;

import ru.zenlaro.android.restapi.SimpleLogger;
import ru.zenlaro.android.urischemes.ActivityUriSchemes;
import ru.zenlaro.android.urischemes.URISchemesValidator;
import ru.zenlaro.android.urischemes.validators.ShowtimesUriSchemeValidator;

public class PurchaseActivityUriSchemes extends ActivityUriSchemes {

    /**
     * -1 stays when the validator's callback did not run, so callers can tell that no id was
     * supplied.
     */
    private int cinemaId = -1;
    private int movieId = -1;

    private SimpleLogger logger = new SimpleLogger(this.getClass().getName());

    public PurchaseActivityUriSchemes(Intent intent) {
        super(intent);

        validate(new URISchemesValidator[]{
                new ShowtimesUriSchemeValidator() {
                    @Override
                    protected void then(int _cinemaId, int _movieId) {
                        cinemaId = _cinemaId;
                        movieId = _movieId;
                        logger.d("XNTrends. cinemaId =" + new Integer(cinemaId).toString() +  ", movieId = " + new Integer(movieId).toString());
                    }
                }
        });
    }

    public int getMovieId() {
        return movieId;
    }

    public int getCinemaId() {
        return cinemaId;
    }
}
