/*
 * Reads the movie id from the Intent that launched MovieSeancesActivity by passing one
 * MovieUriSchemeValidator to the base class's validate. When that validator matches, its then
 * callback stores the id; otherwise it stays -1.
 */
package ru.zenlaro.android.ui.movie.seance;

import android.content.Intent;

import ru.zenlaro.android.restapi.SimpleLogger;
import ru.zenlaro.android.urischemes.ActivityUriSchemes;
import ru.zenlaro.android.urischemes.URISchemesValidator;
import ru.zenlaro.android.urischemes.validators.MovieUriSchemeValidator;

/**
 * Обработчик классов URI для активити MovieSeancesActivity
 */
public class MovieSeancesUriSchemes extends ActivityUriSchemes {

    /** Отладочный вывод в лог */
    private SimpleLogger logger = new SimpleLogger(getClass().getName());

    /** Идентификатор выбранного пользователем фильма (по переданным классам URI). */
    private int mMovieId = -1;

    public MovieSeancesUriSchemes(Intent startIntent) {
        super(startIntent);
        // validate runs after super returns, so the field initializers (mMovieId = -1 and the
        // logger) have already run and cannot overwrite the id set by the callback.
        validate(new URISchemesValidator[] {
                new MovieUriSchemeValidator() {
                    @Override
                    protected void then(int value) {
                        mMovieId = value;
                        logger.d("XNTrends. mMovieId = " + new Integer(mMovieId).toString());
                    }
                }
        });
    }

    /**
     * The activity reads this only after isSpecified, so -1 is not used as a real id there.
     */
    public int getMovieId() {
        return mMovieId;
    }
}
