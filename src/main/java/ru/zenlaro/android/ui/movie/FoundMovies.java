/*
 * Holds search results as an insertion-ordered map from each found movie to whether its title or
 * original title matched.
 */
package ru.zenlaro.android.ui.movie;

import java.util.LinkedHashMap;

import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;

public class FoundMovies {
    public enum MatchType {
        Title,
        OriginalTitle,
    }
    public final LinkedHashMap<MovieInfoResponse, MatchType> mMatched;

    public FoundMovies(LinkedHashMap<MovieInfoResponse, MatchType> matched) {
        mMatched = matched;
    }
}
