/*
 * Turns the launching Intent into the HomeActivity screen to open and an optional genre id. The
 * constructor passes validate an array of scheme validators. Each validator's then() callback
 * writes the enclosing fields, and the getters read them once construction is over.
 */
package ru.zenlaro.android.ui.activities;

import android.content.Intent;

import ru.zenlaro.android.restapi.SimpleLogger;
import ru.zenlaro.android.urischemes.ActivityUriSchemes;
import ru.zenlaro.android.urischemes.URISchemesValidator;
import ru.zenlaro.android.urischemes.validators.CinemasUriSchemeValidator;
import ru.zenlaro.android.urischemes.validators.GenreUriSchemeValidator;
import ru.zenlaro.android.urischemes.validators.LoyaltiesSchemeValidator;
import ru.zenlaro.android.urischemes.validators.MoviesUriSchemeValidator;

public class HomeActivityUriSchemes extends ActivityUriSchemes {
    /**
     * Default kept when no validator's callback runs.
     */
    private HomeActivity.Screen screen = HomeActivity.Screen.Movies;
    /**
     * Stays null unless the genre callback runs; only that validator sets it.
     */
    private Integer genreId;
    /**
     * Field initializers run after super(intent) but before the validate call below, so the logger
     * already exists when the callbacks run.
     */
    private SimpleLogger logger = new SimpleLogger(getClass().getName());

    public HomeActivityUriSchemes(Intent intent) {
        super(intent);

        // All callbacks write the same screen field, so if validate runs more than one of them,
        // the last to run decides the screen.
        validate(new URISchemesValidator[]{
                new MoviesUriSchemeValidator() {
                    @Override
                    protected void then() {
                        logger.d("XNTrends. screen = Movies");
                        screen = HomeActivity.Screen.Movies;
                    }
                },
                new CinemasUriSchemeValidator() {
                    @Override
                    protected void then() {
                        logger.d("XNTrends. screen = Cinemas");
                        screen = HomeActivity.Screen.Cinemas;
                    }
                },
                new LoyaltiesSchemeValidator() {
                    @Override
                    protected void then() {
                        logger.d("XNTrends. screen = Cabinet");
                        screen = HomeActivity.Screen.Loyalties;
                    }
                },
                new GenreUriSchemeValidator() {
                    @Override
                    protected void then(int _genreId) {
                        logger.d("XNTrends. screen = Movies with genreId");
                        screen = HomeActivity.Screen.Movies;
                        genreId = new Integer(_genreId);
                    }
                }
        });
    }

    public HomeActivity.Screen getScreen() {
        return screen;
    }

    public Integer getGenreId() {
        return genreId;
    }
}
