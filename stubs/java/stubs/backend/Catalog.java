/*
 * Backend replacement for the app's REST server (the real one cannot be had): the read-only
 * catalogue. Loads backend/data.json from the class path and answers the list queries of the REST
 * API (cities, subway, cinemas, movies, genres, languages, loyalties, banners) in the JSON shapes
 * of the app's models (Gson, Java field names). Seances are not stored: they are a pure function
 * of (day, cinema, movie, slot), generated for any day relative to today in Moscow time, so the
 * data never goes stale and a seance id always decodes back to its seance.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

final class Catalog {
    /** All cities of the data are on Moscow time; start times carry "+0300". */
    static final TimeZone ZONE = TimeZone.getTimeZone("GMT+03:00");
    /** Seances are generated for days today-1 (night rule of the app) .. today+DAYS_AHEAD. */
    static final int DAYS_AHEAD = 7;
    /** Seance id = (epochDay - DAY_BASE) * 100000 + cinemaIndex * 1000 + movieIndex * 10 + slot. */
    private static final int DAY_BASE = 19000;
    private static final String[] INTERNAL = {"region", "subway", "basePrice", "movies", "slots", "halls",
            "premiereOffsetDays", "worldPremiereOffsetDays", "originalLanguageId", "editorial", "_comment"};

    final JsonArray cities, subway, cinemas, genres, languages, movies, loyalties, banners;

    /** One generated seance. */
    static final class Seance {
        int id, day, cinemaIndex, movieIndex, slot, maxSeatsInOrder = 6;
        JsonObject cinema, movie, language, subtitle;
        String time, hall;
        long start;
        boolean is3d, imax, atmos, fourD, movik;
        double minPrice, maxPrice;
    }

    private Catalog(JsonObject data) {
        cities = data.getAsJsonArray("cities");
        subway = data.getAsJsonArray("subway");
        cinemas = data.getAsJsonArray("cinemas");
        genres = data.getAsJsonArray("genres");
        languages = data.getAsJsonArray("languages");
        movies = data.getAsJsonArray("movies");
        loyalties = data.getAsJsonArray("loyalties");
        banners = data.getAsJsonArray("banners");
    }

    static Catalog load() {
        try (InputStream in = Catalog.class.getClassLoader().getResourceAsStream("backend/data.json")) {
            if (in == null) {
                throw new IllegalStateException("backend/data.json is not on the class path");
            }
            return new Catalog(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- days and dates (Moscow time) ----

    /**
     * The wall clock through java.time: Robolectric rewrites System.currentTimeMillis() calls in the
     * classes it loads to its own fake clock, while the app's Calendar/Date keep the real time.
     */
    static long now() {
        return java.time.Instant.now().toEpochMilli();
    }

    static int today() {
        long now = now();
        return (int) Math.floorDiv(now + ZONE.getOffset(now), 86400000L);
    }

    static String isoDay(int day) {
        return LocalDate.ofEpochDay(day).toString();
    }

    /** Query dates are "ddMMyyyy" (the app's format); "yyyy-MM-dd" is accepted too. */
    static Integer parseDay(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        try {
            if (s.matches("\\d{8}")) {
                return (int) LocalDate.of(Integer.parseInt(s.substring(4)), Integer.parseInt(s.substring(2, 4)),
                        Integer.parseInt(s.substring(0, 2))).toEpochDay();
            }
            return (int) LocalDate.parse(s).toEpochDay();
        } catch (RuntimeException e) {
            throw new Backend.HttpError(400, 2, "bad date: " + s);
        }
    }

    static String format(String pattern, long millis) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(ZONE);
        return f.format(new Date(millis));
    }

    /** Start times as the app parses them: yyyy-MM-dd'T'HH:mm:ss+0300. */
    static String startTime(long millis) {
        return format("yyyy-MM-dd'T'HH:mm:ssZ", millis);
    }

    // ---- lookups ----

    static JsonObject byId(JsonArray list, int id) {
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static int indexOf(JsonArray list, int id) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getAsJsonObject().get("id").getAsInt() == id) {
                return i;
            }
        }
        return -1;
    }

    static double lat(JsonObject o) {
        return o.getAsJsonObject("location").get("latitude").getAsDouble();
    }

    static double lon(JsonObject o) {
        return o.getAsJsonObject("location").get("longitude").getAsDouble();
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    JsonObject nearestCity(double lat, double lon) {
        JsonObject best = null;
        for (JsonElement e : cities) {
            JsonObject c = e.getAsJsonObject();
            if (best == null || distance(lat, lon, lat(c), lon(c)) < distance(lat, lon, lat(best), lon(best))) {
                best = c;
            }
        }
        return best;
    }

    /** A copy without the keys only the backend uses. */
    static JsonObject publicCopy(JsonObject o) {
        JsonObject copy = o.deepCopy();
        for (String key : INTERNAL) {
            copy.remove(key);
        }
        return copy;
    }

    static boolean matchesWords(String search, String... keywords) {
        if (search == null || search.trim().isEmpty()) {
            return true;
        }
        for (String word : search.trim().toLowerCase(Locale.ROOT).split("\\s+")) {
            boolean found = false;
            for (String k : keywords) {
                found |= k != null && k.toLowerCase(Locale.ROOT).contains(word);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    // ---- cities and subway ----

    /** sort=distance (needs lat/lon; else by name) or sort=name; any other value keeps the data's order. */
    static List<JsonObject> sort(List<JsonObject> list, String sort, Double lat, Double lon, String nameKey) {
        if ("distance".equals(sort) && lat != null && lon != null) {
            list.sort(Comparator.comparingDouble(o -> distance(lat, lon, lat(o), lon(o))));
        } else if ("name".equals(sort) || "distance".equals(sort)) {
            list.sort(Comparator.comparing(o -> str(o, nameKey)));
        }
        return list;
    }

    JsonArray cityList(String sort, Double lat, Double lon) {
        JsonArray out = new JsonArray();
        for (JsonObject c : sort(objects(cities), sort, lat, lon, "name")) {
            out.add(publicCopy(c));
        }
        return out;
    }

    /** Subway stations of a city; with lat/lon each gets subway_station_distance from that point. */
    JsonArray subwayOf(int cityId, String sort, Double lat, Double lon) {
        JsonArray out = new JsonArray();
        for (JsonObject s : sort(objects(subway), sort, lat, lon, "name")) {
            if (s.get("city").getAsInt() == cityId) {
                JsonObject copy = subwayJson(s);
                if (lat != null && lon != null) {
                    copy.addProperty("subway_station_distance", (int) distance(lat, lon, lat(s), lon(s)));
                }
                out.add(copy);
            }
        }
        return out;
    }

    static JsonObject subwayJson(JsonObject s) {
        JsonObject copy = s.deepCopy();
        copy.remove("city");
        return copy;
    }

    // ---- cinemas ----

    /** Cinema as CinemaInfoResponse: distance from (lat, lon) if given, isFav, subway stations. */
    JsonObject cinemaJson(JsonObject c, Double lat, Double lon, Set<Integer> favourites) {
        JsonObject out = publicCopy(c);
        JsonArray stations = new JsonArray();
        for (JsonElement id : c.getAsJsonArray("subway")) {
            JsonObject s = byId(subway, id.getAsInt());
            if (s != null) {
                JsonObject st = subwayJson(s);
                st.addProperty("subway_station_distance", (int) distance(lat(c), lon(c), lat(s), lon(s)));
                stations.add(st);
            }
        }
        out.add("subway_stations", stations);
        out.addProperty("isFav", favourites.contains(c.get("id").getAsInt()) ? 1 : 0);
        if (lat != null && lon != null) {
            out.addProperty("distance", (int) distance(lat, lon, lat(c), lon(c)));
        }
        return out;
    }

    List<JsonObject> cinemaList(Integer cityId, Integer networkId, String search, Integer subwayStation,
                                Integer isSale, Integer isFav, Set<Integer> favourites) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : objects(cinemas)) {
            if (cityId != null && c.get("city").getAsInt() != cityId
                    || networkId != null && c.get("networkId").getAsInt() != networkId
                    || isSale != null && isSale == 1 && !"1".equals(str(c, "isSale"))
                    || isFav != null && isFav == 1 && !favourites.contains(c.get("id").getAsInt())) {
                continue;
            }
            if (subwayStation != null && !contains(c.getAsJsonArray("subway"), subwayStation)) {
                continue;
            }
            List<String> words = new ArrayList<>(Arrays.asList(str(c, "shortTitle"), str(c, "address"), str(c, "mall")));
            for (JsonElement id : c.getAsJsonArray("subway")) {
                JsonObject s = byId(subway, id.getAsInt());
                words.add(s == null ? null : str(s, "name"));
            }
            if (matchesWords(search, words.toArray(new String[0]))) {
                list.add(c);
            }
        }
        return list;
    }

    // ---- movies ----

    int premiereDay(JsonObject movie) {
        return today() + movie.get("premiereOffsetDays").getAsInt();
    }

    /** Movie as MovieInfoResponse, with dates computed from today and genres expanded. */
    JsonObject movieJson(JsonObject m) {
        JsonObject out = publicCopy(m);
        int today = today();
        out.addProperty("premiereDateRussia", isoDay(premiereDay(m)));
        out.addProperty("premiereDateWorld", isoDay(today + m.get("worldPremiereOffsetDays").getAsInt()));
        JsonArray g = new JsonArray();
        for (JsonElement id : m.getAsJsonArray("genres")) {
            g.add(byId(genres, id.getAsInt()).deepCopy());
        }
        out.add("genres", g);
        out.addProperty("is_running", premiereDay(m) <= today ? 1 : 0);
        int screens = 0;
        for (JsonObject c : objects(cinemas)) {
            screens += contains(c.getAsJsonArray("movies"), m.get("id").getAsInt()) ? 1 : 0;
        }
        out.addProperty("countScreens", screens);
        int movieIndex = indexOf(movies, m.get("id").getAsInt());
        for (int day = today; day <= today + DAYS_AHEAD; day++) {
            java.util.OptionalLong first = seances(day, null, movieIndex).stream().mapToLong(s -> s.start).min();
            if (first.isPresent()) {
                out.addProperty("firstSeanceStime", startTime(first.getAsLong()));
                break;
            }
        }
        return out;
    }

    /**
     * GET movies. filter: soon (premiere after today), premiere (premiere in the last 7 days),
     * wanted, editorial_premiere; without a filter the movies having seances in the city on the
     * date (any day of the coming week when no date is given).
     */
    List<JsonObject> movieList(String sort, String filter, Integer cityId, Integer day, Integer genreId, String search) {
        int today = today();
        List<JsonObject> list = new ArrayList<>();
        final java.util.Map<Integer, Integer> shows = new java.util.HashMap<>();
        for (int i = 0; i < movies.size(); i++) {
            JsonObject m = movies.get(i).getAsJsonObject();
            int premiere = premiereDay(m);
            int count = 0;
            int from = day != null ? day : today, to = day != null ? day : today + DAYS_AHEAD;
            for (int d = from; d <= to; d++) {
                for (Seance s : seances(d, null, i)) {
                    count += cityId == null || s.cinema.get("city").getAsInt() == cityId ? 1 : 0;
                }
            }
            shows.put(m.get("id").getAsInt(), count);
            boolean keep;
            if ("soon".equals(filter)) {
                keep = premiere > today;
            } else if ("premiere".equals(filter)) {
                keep = premiere <= today && premiere > today - 7;
            } else if ("wanted".equals(filter)) {
                keep = m.get("is_wanted").getAsInt() == 1;
            } else if ("editorial_premiere".equals(filter)) {
                keep = m.get("editorial").getAsBoolean();
            } else {
                keep = count > 0;
            }
            keep &= genreId == null || contains(m.getAsJsonArray("genres"), genreId);
            keep &= matchesWords(search, str(m, "title"), str(m, "originalTitle"));
            if (keep) {
                list.add(m);
            }
        }
        Comparator<JsonObject> byPremiere = Comparator.comparingInt(m -> m.get("premiereOffsetDays").getAsInt());
        Comparator<JsonObject> order;
        if ("name".equals(sort)) {
            order = Comparator.comparing(m -> str(m, "title"));
        } else if ("rating".equals(sort)) {
            order = Comparator.comparingDouble(m -> -number(m, "rating"));
        } else if ("revenue".equals(sort)) {
            order = Comparator.comparingDouble(m -> -number(m, "grossRevenueRus"));
        } else if ("premiere".equals(sort)) {
            order = byPremiere;
        } else {
            order = Comparator.comparingInt(m -> -shows.get(m.get("id").getAsInt()));
        }
        list.sort(order.thenComparing(byPremiere));
        return list;
    }

    /** GET genres: genres of the movies the filter and city select. */
    JsonArray genreList(String filter, Integer cityId) {
        Set<Integer> used = new HashSet<>();
        for (JsonObject m : movieList(null, filter, cityId, null, null, null)) {
            for (JsonElement id : m.getAsJsonArray("genres")) {
                used.add(id.getAsInt());
            }
        }
        JsonArray out = new JsonArray();
        for (JsonObject g : objects(genres)) {
            if (used.contains(g.get("id").getAsInt())) {
                out.add(g.deepCopy());
            }
        }
        return out;
    }

    /** GET movies/{id}/formats: the formats of the movie's seances in the city this week. */
    JsonArray formatsOf(int movieId, Integer cityId) {
        Set<String> names = new java.util.LinkedHashSet<>();
        int today = today(), movieIndex = indexOf(movies, movieId);
        for (int d = today; d <= today + DAYS_AHEAD && movieIndex >= 0; d++) {
            for (Seance s : seances(d, null, movieIndex)) {
                if (cityId == null || s.cinema.get("city").getAsInt() == cityId) {
                    names.add(formatName(s));
                }
            }
        }
        JsonArray out = new JsonArray();
        for (String n : names) {
            out.add(n);
        }
        return out;
    }

    static String formatName(Seance s) {
        String base = s.is3d ? "3D" : "2D";
        return s.imax ? "IMAX " + base : s.fourD ? "4DX" : s.movik ? "Muvik " + base : s.atmos ? "Dolby Atmos " + base : base;
    }

    // ---- seances ----

    /** Seances of a day, for one cinema and/or one movie (indexes into the arrays, null = all). */
    List<Seance> seances(int day, Integer cinemaIndex, Integer movieIndex) {
        List<Seance> out = new ArrayList<>();
        for (int ci = 0; ci < cinemas.size(); ci++) {
            if (cinemaIndex != null && ci != cinemaIndex) {
                continue;
            }
            for (int mi = 0; mi < movies.size(); mi++) {
                if (movieIndex != null && mi != movieIndex) {
                    continue;
                }
                int slots = cinemas.get(ci).getAsJsonObject().getAsJsonArray("slots").size();
                for (int k = 0; k < slots; k++) {
                    Seance s = seance(day, ci, mi, k);
                    if (s != null) {
                        out.add(s);
                    }
                }
            }
        }
        return out;
    }

    /** The seance with this id, or null. */
    Seance seance(int id) {
        if (id <= 0) {
            return null;
        }
        return seance(id / 100000 + DAY_BASE, id / 1000 % 100, id / 10 % 100, id % 10);
    }

    private Seance seance(int day, int ci, int mi, int k) {
        int today = today();
        if (ci >= cinemas.size() || mi >= movies.size() || day < today - 1 || day > today + DAYS_AHEAD) {
            return null;
        }
        JsonObject c = cinemas.get(ci).getAsJsonObject(), m = movies.get(mi).getAsJsonObject();
        JsonArray repertoire = c.getAsJsonArray("movies"), slots = c.getAsJsonArray("slots"), halls = c.getAsJsonArray("halls");
        int position = -1;
        for (int p = 0; p < repertoire.size(); p++) {
            position = repertoire.get(p).getAsInt() == m.get("id").getAsInt() ? p : position;
        }
        // A movie of the repertoire plays in about two slots of three, from its premiere on.
        if (position < 0 || k >= slots.size() || day < premiereDay(m) || Math.floorMod(k + position + day, 3) == 0) {
            return null;
        }
        Seance s = new Seance();
        s.id = (day - DAY_BASE) * 100000 + ci * 1000 + mi * 10 + k;
        s.day = day;
        s.cinemaIndex = ci;
        s.movieIndex = mi;
        s.slot = k;
        s.cinema = c;
        s.movie = m;
        s.time = slots.get(k).getAsString() + ":00";
        s.start = day * 86400000L + (Integer.parseInt(s.time.substring(0, 2)) * 60 + Integer.parseInt(s.time.substring(3, 5))) * 60000L
                - ZONE.getRawOffset();
        JsonObject hall = halls.get((k + position) % halls.size()).getAsJsonObject();
        s.hall = str(hall, "name");
        Set<String> formats = new HashSet<>();
        for (JsonElement f : hall.getAsJsonArray("formats")) {
            if (contains(m.getAsJsonArray("formats"), f.getAsString())) {
                formats.add(f.getAsString());
            }
        }
        s.imax = formats.contains("IMAX");
        s.fourD = formats.contains("4dx") && !s.imax;
        s.atmos = formats.contains("DolbyAtmos") && !s.imax && !s.fourD;
        s.movik = formats.contains("movik") && !s.fourD;
        s.is3d = formats.contains("3D") && !s.fourD && (s.imax || Math.floorMod(k + day, 2) == 0);
        s.language = byId(languages, 0);
        s.subtitle = null;
        JsonElement original = m.get("originalLanguageId");
        if (original != null && k == slots.size() - 1 && !s.imax && !s.fourD && !s.movik && !s.atmos) {
            // The last seance of the day is in the original language with Russian subtitles.
            s.language = byId(languages, original.getAsInt());
            s.subtitle = byId(languages, 0);
        }
        int hour = Integer.parseInt(s.time.substring(0, 2));
        s.minPrice = c.get("basePrice").getAsInt() + (hour >= 17 ? 100 : 0) + (s.is3d ? 100 : 0) + (s.imax ? 200 : 0)
                + (s.fourD ? 250 : 0) + (s.atmos ? 50 : 0) + (s.movik ? 150 : 0);
        s.maxPrice = s.minPrice + 150;
        return s;
    }

    static boolean saleAllowed(Seance s) {
        return "1".equals(str(s.cinema, "isSale")) && s.start > now();
    }

    /** SeancesResponse.ScheduleInfoShort. */
    static JsonObject scheduleShort(Seance s) {
        return obj("id", s.id, "time", s.time, "startTime", startTime(s.start), "isSaleAllowed", saleAllowed(s) ? "1" : "0",
                "is3d", s.is3d, "isMovik", s.movik, "is4d", s.fourD, "isImax", s.imax, "isDolbyAtmos", s.atmos,
                "minPrice", s.minPrice, "maxPrice", s.maxPrice, "subtitle", s.subtitle, "language", s.language,
                "maxSeatsInOrder", s.maxSeatsInOrder);
    }

    /** ScheduleInfoResponse (with movie and cinema); formats holds the names the app looks for. */
    JsonObject scheduleFull(Seance s, Set<Integer> favourites) {
        JsonArray categories = new JsonArray(), formats = new JsonArray();
        categories.add(obj("id", 1, "name", "Стандарт", "price", s.minPrice));
        categories.add(obj("id", 2, "name", "VIP", "price", s.maxPrice));
        for (String f : new String[] {s.atmos ? "DolbyAtmos" : null, s.fourD ? "4dx" : null, s.movik ? "movik" : null}) {
            if (f != null) {
                formats.add(f);
            }
        }
        int languageId = s.language.get("id").getAsInt();
        return obj("movie", movieJson(s.movie), "cinema", cinemaJson(s.cinema, null, null, favourites),
                "languageId", languageId, "language", s.language, "subtitle", s.subtitle, "minPrice", s.minPrice,
                "maxPrice", s.maxPrice, "seatCategories", categories, "isOrigin", languageId != 0, "isImax", s.imax,
                "isAtmos", s.atmos, "isSaleAllowed", saleAllowed(s) ? "1" : "0", "formats", formats, "date", isoDay(s.day),
                "time", s.time, "startTime", startTime(s.start), "hall", s.hall, "is3d", s.is3d,
                "maxSeatsInOrder", s.maxSeatsInOrder);
    }

    /** One SeancesResponse: {movie, cinema, date, schedules}. */
    static JsonObject seancesJson(JsonObject movie, JsonObject cinema, int day, Collection<Seance> list) {
        JsonArray schedules = new JsonArray();
        for (Seance s : list) {
            schedules.add(scheduleShort(s));
        }
        return obj("movie", movie, "cinema", cinema, "date", isoDay(day), "schedules", schedules);
    }

    // ---- helpers ----

    /** A JSON object from key/value pairs; values are JsonElement, String, Number, Boolean or null. */
    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            o.add((String) keysAndValues[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : array) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    static JsonArray array(Collection<JsonObject> list) {
        JsonArray out = new JsonArray();
        for (JsonObject o : list) {
            out.add(o);
        }
        return out;
    }

    static boolean contains(JsonArray array, Object value) {
        for (JsonElement e : array) {
            if (value instanceof Integer ? e.getAsInt() == (Integer) value : e.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static double number(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }
}
