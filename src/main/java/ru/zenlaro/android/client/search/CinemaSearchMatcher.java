/*
 * Decides whether a free-text search request matches one cinema. forCinema collects keywords from
 * the cinema's short title, address and mall, split on whitespace, plus the names of its subway
 * stations looked up in the given map. match compares the whitespace-split request against those
 * keywords through Tools.matchKeywordsMinDistance and stores the result. matches then reports that
 * result until the next match call.
 */
package ru.zenlaro.android.client.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import ru.zenlaro.android.client.parse.Const;
import ru.zenlaro.android.restapi.models.response.CinemaInfoResponse;
import ru.zenlaro.android.restapi.models.response.SubwayStationResponse;

public class CinemaSearchMatcher {

    /**
     * With zero errors per symbol, maximumDistance in match is always 0, so each request word must
     * occur as an exact substring of some keyword.
     */
    private static final float ERRORS_PER_SYMBOL = 0f;

    private CinemaInfoResponse mCinema;

    //Keywoards from cinema fields: title, metro stations, mall, address
    private ArrayList<String> mCinemaKeywords;
    private boolean mMatches;

    private CinemaSearchMatcher(CinemaInfoResponse cinema, ArrayList<String> cinemaKeywords) {
        mCinema = cinema;
        mCinemaKeywords = cinemaKeywords;
    }

    /**
     * Stations are resolved by id in subwayStationsList, and ids absent from the map or with null
     * names are skipped. Each name is added whole rather than split, so a request word like park
     * still matches inside a two-word station name.
     */
    public static CinemaSearchMatcher forCinema(
            CinemaInfoResponse cinema,
            HashMap<Integer, SubwayStationResponse> subwayStationsList) {
        ArrayList<String> cinemaKeywords = new ArrayList<>();
        if (cinema.getShortTitle() != null) {
            cinemaKeywords.addAll(Arrays.asList(cinema.getShortTitle().split("\\s+")));
        }
        if (cinema.getAddress() != null) {
            cinemaKeywords.addAll(Arrays.asList(cinema.getAddress().split("\\s+")));
        }
        SubwayStationResponse[] subwayStations = cinema.getSubwayStations();
        if (subwayStations != null) {
            for (SubwayStationResponse subwayStation : subwayStations) {
                if (subwayStation != null) {
                    int subwayStationId = subwayStation.getId();
                    if (subwayStationsList.containsKey(subwayStationId)) {
                        String subwayStationName = subwayStationsList.get(subwayStationId).getName();
                        if (subwayStationName != null) {
                            cinemaKeywords.addAll(Collections.singletonList(subwayStationName));
                        }
                    }
                }
            }
        }
        if (cinema.getMall() != null) {
            cinemaKeywords.addAll(Arrays.asList(cinema.getMall().split("\\s+")));
        }
        return new CinemaSearchMatcher(cinema, cinemaKeywords);
    }

    /**
     * matches reads false until this runs, and a null or empty request also sets false. For a
     * five-character request, maximumDistance is (int)(0f * 4) = 0. Both sides are lowercased with
     * a RU locale.
     */
    public void match(String request) {
        if (request != null && !request.equals("")) {
            String[] keywords = request.split("\\s+");
            int maximumDistance = (int) (ERRORS_PER_SYMBOL * (request.length() - 1));
            int distance = Tools.matchKeywordsMinDistance(
                    keywords,
                    mCinemaKeywords.toArray(Const.STRINGS_EMPTY_ARRAY),
                    maximumDistance,
                    new Locale("RU"));
            mMatches = distance <= maximumDistance;
        } else {
            mMatches = false;
        }
    }

    public boolean matches() {
        return mMatches;
    }

    public CinemaInfoResponse getCinema() {
        return mCinema;
    }
}
