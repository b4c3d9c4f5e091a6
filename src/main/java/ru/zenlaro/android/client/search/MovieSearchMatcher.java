/*
 * Checks a search request against one movie's title and original title separately. forMovie splits
 * each title on whitespace, falling back to Const.STRINGS_EMPTY_ARRAY when that title is null.
 * match runs Tools.matchKeywordsMinDistance once per title and records two independent flags, read
 * later through titleMatches and originalTitleMatches.
 */
package ru.zenlaro.android.client.search;

import java.util.Locale;

import ru.zenlaro.android.client.parse.Const;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;

public class MovieSearchMatcher {

    /**
     * Zero makes maximumDistance 0 for any request length, so only exact substring hits count.
     */
    private static final float ERRORS_PER_SYMBOL = 0f;

    private MovieInfoResponse mMovie;
    // Keywoards from movie original title
    private final String[] mMovieOiginalTitleKeywords;
    // Keywoards from movie title
    private final String[] mMovieTitleKeywords;

    private boolean mTitleMatches;
    private boolean mOriginalTitleMatches;

    private MovieSearchMatcher(
            MovieInfoResponse movie,
            String[] movieTitleKeywords,
            String[] movieOiginalTitleKeywords) {
        mMovie = movie;
        mMovieTitleKeywords = movieTitleKeywords;
        mMovieOiginalTitleKeywords = movieOiginalTitleKeywords;
    }

    public static MovieSearchMatcher forMovie(MovieInfoResponse movie) {
        String[] movieTitleKeywords = Const.STRINGS_EMPTY_ARRAY;
        if (movie.getTitle() != null) {
            movieTitleKeywords = movie.getTitle().split("\\s+");
        }
        String[] movieOiginalTitleKeywords = Const.STRINGS_EMPTY_ARRAY;
        if (movie.getOriginalTitle() != null) {
            movieOiginalTitleKeywords = movie.getOriginalTitle().split("\\s+");
        }
        return new MovieSearchMatcher(movie, movieTitleKeywords, movieOiginalTitleKeywords);
    }

    /**
     * Title keywords are lowercased with a RU locale and original-title keywords with an EN
     * locale. A null or empty request clears both flags, and until match is first called both read
     * false.
     */
    public void match(String request) {
        if (request != null && !request.equals("")) {
            String[] keywords = request.split("\\s+");
            int maximumDistance = (int) (ERRORS_PER_SYMBOL * (request.length() - 1));
            int titleDistance = Tools.matchKeywordsMinDistance(
                    keywords, mMovieTitleKeywords, maximumDistance, new Locale("RU"));
            int originalTitleDistance = Tools.matchKeywordsMinDistance(
                    keywords, mMovieOiginalTitleKeywords, maximumDistance, new Locale("EN"));
            // The two flags are independent, so a Latin word found only in the original title sets
            // mOriginalTitleMatches while mTitleMatches stays false.
            mTitleMatches = titleDistance <= maximumDistance;
            mOriginalTitleMatches = originalTitleDistance <= maximumDistance;
        } else {
            mTitleMatches = false;
            mOriginalTitleMatches = false;
        }
    }

    public boolean originalTitleMatches() {
        return mOriginalTitleMatches;
    }

    public boolean titleMatches() {
        return mTitleMatches;
    }

    public MovieInfoResponse getMovie() {
        return mMovie;
    }
}
