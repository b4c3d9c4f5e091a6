/*
 * Another shape of the movie record. Producers, directors and actors come as id-and-name pairs,
 * and trailers come as entries that each hold a list of videos. Its getters behave like those of
 * MovieInfoResponse: shallow array clones, three-way running and wanted flags, and premiere dates
 * parsed on demand. getMovieInfoResponse turns this shape into a MovieInfoResponse. It keeps only
 * the names of people and makes one trailer for each video. Every other field is passed through as
 * it is.
 */
package ru.zenlaro.android.restapi.models.response;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import ru.zenlaro.android.restapi.Utils;

public class MovieInfoResponseStaticApi {
    private int id;
    private String title;
    private Double duration;
    private String originalTitle;
    private Double budget;
    private String[] countries;
    private IdNameResponse[] producers;
    private String[] companies;
    private IdNameResponse[] directors;
    private IdNameResponse[] actors;
    private MovieInfoResponse.GenreResponse[] genres;
    private String annotationShort;
    private String annotationFull;
    private String ageRestriction;
    private String[] ageRating;
    private Double grossRevenueRus;
    private Double grossRevenueWorld;
    private MovieInfoResponse.ImageWithBGResponse posterLandscape;
    private VideoInfoResponse[] trailers;
    private MovieInfoResponse.ImageWithBGResponse[] images;
    private Double rating;
    private Integer countScreens;
    private String attractor;
    private Integer is_running;
    private Integer is_wanted;
    private String[] formats;
    private String firstSeanceStime;
    private String premiereDateRussia;
    private String premiereDateWorld;

    /**
     * An id and name pair for a person. Only its name survives conversion through getStringArray.
     */
    private static class IdNameResponse {
        @SuppressWarnings("unused") private Integer id;
        private String name;

        public Integer getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    public IdNameResponse[] getDirectors() {
        return directors != null ? directors.clone() : null;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Double getDuration() {
        return duration;
    }

    public String getOriginalTitle() {
        return originalTitle;
    }

    public Double getBudget() {
        return budget;
    }

    public String[] getCountries() {
        return countries != null ? countries.clone() : null;
    }

    public IdNameResponse[] getProducers() {
        return producers != null ? producers.clone() : null;
    }

    public String[] getCompanies() {
        return companies != null ? companies.clone() : null;
    }

    public IdNameResponse[] getActors() {
        return actors != null ? actors.clone() : null;
    }

    public MovieInfoResponse.GenreResponse[] getGenres() {
        return genres != null ? genres.clone() : null;
    }

    public String getAnnotationShort() {
        return annotationShort;
    }

    public String getAnnotationFull() {
        return annotationFull;
    }

    public String getAgeRestriction() {
        return ageRestriction;
    }

    public String[] getAgeRating() {
        return ageRating != null ? ageRating.clone() : null;
    }

    public Double getGrossRevenueRus() {
        return grossRevenueRus;
    }

    public Double getGrossRevenueWorld() {
        return grossRevenueWorld;
    }

    public MovieInfoResponse.ImageWithBGResponse getPoster() {
        return posterLandscape;
    }

    public VideoInfoResponse[] getTrailers() {
        return trailers != null ? trailers.clone() : null;
    }

    public MovieInfoResponse.ImageWithBGResponse[] getImages() {
        return images != null ? images.clone() : null;
    }

    public Double getRating() {
        return rating;
    }

    public Integer getCountScreens() {
        return countScreens;
    }

    public String getAttractor() {
        return attractor;
    }

    public Boolean isRunning() {
        return is_running != null ? is_running != 0 : null;
    }

    public Boolean isWanted() {
        return is_wanted != null ? is_wanted != 0 : null;
    }

    public String[] getFormats() {
        return formats != null ? formats.clone() : null;
    }

    public String getFirstSeanceStime() {
        return firstSeanceStime;
    }

    /**
     * Uses the same parsing rules and time zones as MovieInfoResponse: null when the string is
     * missing or fails to parse.
     */
    public Calendar getPremiereDateRussia() {
        Calendar date = null;
        if(premiereDateRussia != null) {
            try {
                date = Utils.dateStringToCalendar(premiereDateRussia
                        , TimeZone.getTimeZone("GMT+00:00"));
            } catch (ParseException ex) {}
        }
        return date;
    }

    public Calendar getPremiereDateWorld() {
        Calendar date = null;
        if(premiereDateWorld != null) {
            try {
                date = Utils.dateStringToCalendar(premiereDateWorld
                        , TimeZone.getTimeZone("GMT+03:00"));
            } catch (ParseException ex) {}
        }
        return date;
    }

    /**
     * Builds a new MovieInfoResponse on each call, and nothing in this object changes. Scalar
     * fields, the non-person arrays and the raw premiere date strings go across as they are, so
     * both objects share those arrays. The receiving object parses the dates again under the same
     * zones.
     */
    public MovieInfoResponse getMovieInfoResponse() {
        // These locals shadow the fields of the same name. The constructor call below therefore
        // gets the flattened String arrays and the converted trailers, not the raw fields.
        String[] producers = getStringArray(this.producers);
        String[] directors = getStringArray(this.directors);
        String[] actors = getStringArray(this.actors);
        ArrayList<MovieInfoResponse.TrailerResponse> trailersList = new ArrayList<>();

        // Flattens two levels of nesting into one list, keeping the order. For example, two
        // trailer entries with three videos and with null videos give three TrailerResponse
        // objects, since a null video list is skipped. A null trailers field gives an empty array,
        // not null.
        if(trailers != null) {
            for(int i=0; i<trailers.length; i++) {
                MovieInfoResponse.TrailerResponse.TrailerInfoResponse[] videos = this.trailers[i].getVideos();
                if(videos != null) {
                    for (int j = 0; j < videos.length; j++) {
                        MovieInfoResponse.TrailerResponse trailerResponse
                                = new MovieInfoResponse.TrailerResponse(videos[j]);
                        trailersList.add(trailerResponse);
                    }
                }
            }
        }

        // This converted array shadows the trailers field and is what the constructor receives.
        MovieInfoResponse.TrailerResponse[] trailers
                = trailersList.toArray(new MovieInfoResponse.TrailerResponse[trailersList.size()]);

        // The ordering here must match the parameter order of the MovieInfoResponse constructor.
        // Most neighbouring arguments share a type, so a swap would still compile but would put
        // data in the wrong fields.
        return new  MovieInfoResponse(id, title, duration, originalTitle, premiereDateRussia, premiereDateWorld
                , budget, countries, producers, companies, directors, actors, genres, annotationShort, annotationFull
                , ageRestriction, ageRating, grossRevenueRus, grossRevenueWorld, posterLandscape, trailers, images
                , rating, countScreens, attractor, is_running, is_wanted, formats, firstSeanceStime);
    }

    /**
     * Maps each pair to its name and keeps both length and order. A null array gives null, an
     * empty array gives an empty array, and a pair whose name is null gives a null entry.
     */
    private String[] getStringArray(IdNameResponse[] arr) {
        String[] result;

        if(arr == null)
            result = null;
        else {
            result = new String[arr.length];
            for (int i = 0; i < arr.length; i++)
                result[i] = arr[i].getName();
        }

        return result;
    }
}
