/*
 * Holds the showings of one movie at one cinema on one date, with a schedule list that callers
 * fill in place and an optional language.
 */
package ru.zenlaro.android.client;

import java.util.ArrayList;
import java.util.Calendar;

import ru.zenlaro.android.restapi.models.LanguageInfo;
import ru.zenlaro.android.restapi.models.response.CinemaInfoResponse;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;
import ru.zenlaro.android.restapi.models.response.SeancesResponse;

public class Seances {

    /**
     * Not set by the constructor, so it stays null until setLanguage is called.
     */
    private LanguageInfo mLanguage;
    private MovieInfoResponse mMovie;
    private CinemaInfoResponse mCinema;
    private Calendar mDate;
    /**
     * Starts empty, and getSchedules returns this same instance, so callers add schedules straight
     * into it.
     */
    private ArrayList<SeancesResponse.ScheduleInfoShort> mSchedules = new ArrayList<SeancesResponse.ScheduleInfoShort>();

    public Seances(final MovieInfoResponse movie, final CinemaInfoResponse cinema, final Calendar date) {
        mMovie = movie;
        mCinema = cinema;
        mDate = date;
    }

    public MovieInfoResponse getMovie() {
        return mMovie;
    }

    public CinemaInfoResponse getCinema() {
        return mCinema;
    }

    public Calendar getDate() {
        return mDate;
    }

    public ArrayList<SeancesResponse.ScheduleInfoShort> getSchedules() {
        return mSchedules;
    }

    public LanguageInfo getLanguage() {
        return mLanguage;
    }

    public void setLanguage(LanguageInfo language) {
        mLanguage = language;
    }

}
