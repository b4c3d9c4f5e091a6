/*
 * Full movie record for the app. It holds titles, credits, genres, annotations, age data, revenue,
 * poster, trailers, images, rating, formats and running or wanted flags. Array getters hand out
 * shallow copies, so a caller can reorder or replace entries without touching this object. The
 * elements themselves are still shared. Premiere dates are kept as raw strings and turned into
 * Calendar values only when read, through Utils.dateStringToCalendar with a fixed time zone for
 * each date. MovieInfoResponseStaticApi builds objects of this type through the constructor.
 */
package ru.zenlaro.android.restapi.models.response;

import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

import ru.zenlaro.android.restapi.Utils;

public class MovieInfoResponse {
    private int id;
    private String title;
    private Double duration;
    private String originalTitle;
    /**
     * Both premiere dates stay as unparsed strings. Each call to the matching getter parses them
     * again.
     */
    private String premiereDateRussia;
    private String premiereDateWorld;
    private Double budget;
    private String[] countries;
    private String[] producers;
    private String[] companies;
    private String[] directors;
    private String[] actors;
    private GenreResponse[] genres;
    private String annotationShort;
    private String annotationFull;
    private String ageRestriction;
    private String[] ageRating;
    private Double grossRevenueRus;
    private Double grossRevenueWorld;
    private ImageWithBGResponse posterLandscape;
    private TrailerResponse[] trailers;
    private ImageWithBGResponse[] images;
    private Double rating;
    private Integer countScreens;
    private String attractor;
    private Integer is_running;
    private Integer is_wanted;
    private String[] formats;
    private String firstSeanceStime;

    /**
     * Stores every argument by reference, without copying. An array passed in is therefore shared
     * with the caller until a getter hands out a clone.
     */
    public MovieInfoResponse(int id, String title, Double duration, String originalTitle, String premiereDateRussia,
                             String premiereDateWorld, Double budget, String[] countries, String[] producers,
                             String[] companies, String[] directors, String[] actors, GenreResponse[] genres,
                             String annotationShort, String annotationFull, String ageRestriction,
                             String[] ageRating, Double grossRevenueRus, Double grossRevenueWorld,
                             ImageWithBGResponse posterLandscape, TrailerResponse[] trailers,
                             ImageWithBGResponse[] images, Double rating, Integer countScreens, String attractor,
                             Integer is_running, Integer is_wanted, String[] formats, String firstSeanceStime) {
        this.id = id;
        this.title = title;
        this.duration = duration;
        this.originalTitle = originalTitle;
        this.premiereDateRussia = premiereDateRussia;
        this.premiereDateWorld = premiereDateWorld;
        this.budget = budget;
        this.countries = countries;
        this.producers = producers;
        this.companies = companies;
        this.directors = directors;
        this.actors = actors;
        this.genres = genres;
        this.annotationShort = annotationShort;
        this.annotationFull = annotationFull;
        this.ageRestriction = ageRestriction;
        this.ageRating = ageRating;
        this.grossRevenueRus = grossRevenueRus;
        this.grossRevenueWorld = grossRevenueWorld;
        this.posterLandscape = posterLandscape;
        this.trailers = trailers;
        this.images = images;
        this.rating = rating;
        this.countScreens = countScreens;
        this.attractor = attractor;
        this.is_running = is_running;
        this.is_wanted = is_wanted;
        this.formats = formats;
        this.firstSeanceStime = firstSeanceStime;
    }

    /**
     * One trailer entry made of a preview image, a mobile MP4 variant and a source file. Each part
     * is nullable.
     */
    public static class TrailerResponse {
        private ImageWithBGResponse preview;
        private TrailerInfoResponse mobile_mp4;
        private TrailerSourceInfoResponse source;

        /**
         * Package-private, so MovieInfoResponseStaticApi can wrap a single video. Only mobile_mp4
         * is set here, so getPreview and getSource return null on objects built this way.
         */
        TrailerResponse(TrailerInfoResponse trailerInfo) {
            this.mobile_mp4 = trailerInfo;
        }

        public ImageWithBGResponse getPreview() {
            return preview;
        }

        public TrailerInfoResponse getMobileMP4Preset() {
            return mobile_mp4;
        }

        public TrailerSourceInfoResponse getSource() {
            return source;
        }

        public static class TrailerSourceInfoResponse {
            private String filename;
            private Integer contentType;

            public String getFilename() {
                return filename;
            }

            public Integer getContentType() {
                return contentType;
            }
        }

        public static class TrailerInfoResponse {
            private String filename;
            private Double duration;

            public String getFilename() {
                return filename;
            }

            public Double getDuration() {
                return duration;
            }
        }
    }

    /**
     * An image name with an rgb string. The getter returns that string as stored, without parsing
     * it.
     */
    public static class ImageWithBGResponse {
        private String name;
        private String rgb;

        public String getRGB() {
            return rgb;
        }

        public String getName() {
            return name;
        }
    }

    public static class GenreResponse {
        private Integer id;
        private String name;

        public Integer getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Clones the array, so a caller that writes into the returned array leaves this object's array
     * unchanged. A null field gives null rather than an empty array. Like every other array getter
     * below, the copy is shallow.
     */
    public String[] getDirectors() {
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

    public String[] getProducers() {
        return producers != null ? producers.clone() : null;
    }

    public String[] getCompanies() {
        return companies != null ? companies.clone() : null;
    }

    public String[] getActors() {
        return actors != null ? actors.clone() : null;
    }

    public GenreResponse[] getGenres() {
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

    public ImageWithBGResponse getPoster() {
        return posterLandscape;
    }

    public TrailerResponse[] getTrailers() {
        return trailers != null ? trailers.clone() : null;
    }

    public ImageWithBGResponse[] getImages() {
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

    /**
     * Unlike BannerResponse, any non-zero value counts as true here. So 1 and 2 both give true, 0
     * gives false, and a missing field gives null.
     */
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
     * Returns null both when the string is missing and when parsing fails. The ParseException is
     * swallowed, so callers cannot tell the two cases apart.
     */
    public Calendar getPremiereDateRussia() {
        Calendar date = null;
        if(premiereDateRussia != null) {
            try {
                // The string is read in the GMT+00:00 zone, while the world date below uses
                // GMT+03:00.
                date = Utils.dateStringToCalendar(premiereDateRussia
                        , TimeZone.getTimeZone("GMT+00:00"));
            } catch (ParseException ex) {}
        }
        return date;
    }

    /**
     * Follows the same null-on-missing and null-on-failure rules as the Russia date, but parses in
     * the GMT+03:00 zone.
     */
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
}
