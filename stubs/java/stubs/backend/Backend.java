/*
 * Backend replacement for the app's REST server (the real one cannot be had): a small HTTP server
 * (JDK com.sun.net.httpserver + Gson) on 127.0.0.1 that serves every endpoint of the app's
 * RestService relative to http://127.0.0.1:<port>/ (default port 8089), with its catalogue from
 * backend/data.json (see Catalog) and all client state in memory: registrations (session cookie;
 * an unknown session answers 403 {"errorCode":1} so the app registers again), users bound by
 * user/bind, profiles, favourite cinemas, orders, loyalty tokens and reviews. Pages serves the web
 * pages the app opens (purchase widget with its PaymentGateway, ticket, terms, add-cinema, banner)
 * and Outside the Parse SDK, the rewritten Uber/geocoding calls, images, trailers and AdFox.
 *
 * Tests: Backend b = Backend.start(port); ... b.reset(); b.stop(). Switches (static, reset by
 * reset()): setPaymentGateway(PaymentGateway), setMandatoryUpdate(boolean) (default from the
 * system property backend.mandatoryUpdate).
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stubs.backend.Catalog.Seance;

import static stubs.backend.Catalog.obj;

public final class Backend {
    public static final int DEFAULT_PORT = 8089;
    static final String SESSION_COOKIE = "session";
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private static volatile PaymentGateway paymentGateway = PaymentGateway.DECLINE_ALL;
    private static volatile boolean mandatoryUpdate = Boolean.getBoolean("backend.mandatoryUpdate");

    final Catalog catalog = Catalog.load();
    final String base;
    private final HttpServer server;
    private final ExecutorService executor;
    private final Pages pages = new Pages(this);
    private final Outside outside = new Outside(this);
    private final SecureRandom random = new SecureRandom();

    // ---- state (guarded by this) ----
    static final class Session {
        String id, deviceId;
        Long userId;
    }

    static final class User {
        long id;
        String token, social, name, email, avatarUuid;
        final Map<Integer, String> loyaltyTokens = new TreeMap<>();
    }

    static final class Order {
        int id, seanceId, places;
        String deviceId, email, token, ticket;
        Long userId;
        double price;
        long ctime;
        JsonObject schedule;
        JsonArray seats;
    }

    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Long> deviceUsers = new HashMap<>();
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Set<Integer>> favourites = new HashMap<>();
    final List<Order> orders = new ArrayList<>();
    private final Map<Integer, Integer> soldSeats = new HashMap<>();
    private final List<JsonObject> reviews = new ArrayList<>();
    private final List<JsonObject> registrations = new ArrayList<>();
    private long nextUserId;
    private int nextOrderId, nextReviewId;

    private Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "backend-" + port);
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        reset();
    }

    /** Starts a backend on 127.0.0.1:port (0 picks a free port; see port()). */
    public static Backend start(int port) throws IOException {
        Backend backend = new Backend(port);
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL of the REST API, ending with "/". */
    public String baseUrl() {
        return base;
    }

    /** Forgets every registration, user, order, favourite, review and Parse installation; switches back to defaults. */
    public synchronized void reset() {
        sessions.clear();
        deviceUsers.clear();
        users.clear();
        favourites.clear();
        orders.clear();
        soldSeats.clear();
        reviews.clear();
        registrations.clear();
        outside.reset();
        pages.reset();
        nextUserId = 1001;
        nextOrderId = 5001;
        nextReviewId = 1;
        paymentGateway = PaymentGateway.DECLINE_ALL;
        mandatoryUpdate = Boolean.getBoolean("backend.mandatoryUpdate");
    }

    /** The registration bodies received since the last reset, oldest first. */
    public synchronized List<JsonObject> registrations() {
        return new ArrayList<>(registrations);
    }

    public static void setPaymentGateway(PaymentGateway gateway) {
        paymentGateway = gateway != null ? gateway : PaymentGateway.DECLINE_ALL;
    }

    /** When on, every registration answer asks for a mandatory upgrade. */
    public static void setMandatoryUpdate(boolean mandatory) {
        mandatoryUpdate = mandatory;
    }

    static PaymentGateway paymentGateway() {
        return paymentGateway;
    }

    public static void main(String[] args) throws IOException {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Backend serving " + backend.baseUrl() + " (Ctrl-C stops)");
    }

    // ---- HTTP plumbing ----

    /** An error answer: HTTP status plus the app's ErrorDesc {errorCode, errorDesc}. */
    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status, code;

        HttpError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, JsonElement body) {
            return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(int status, String body) {
            return new Reply(status, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }

        static Reply redirect(String location) {
            Reply r = html(302, "<a href=\"" + location + "\">" + location + "</a>");
            r.headers.put("Location", location);
            return r;
        }
    }

    static final class Req {
        final String method, path;
        final String[] seg;
        final Map<String, String> query;
        final Map<String, String> cookies = new HashMap<>();
        final List<Integer> ids = new ArrayList<>();
        final String body;
        private JsonObject json;

        Req(HttpExchange ex) throws IOException {
            String p = ex.getRequestURI().getRawPath();
            path = p.replaceAll("^/+|/+$", "");
            seg = path.isEmpty() ? new String[0] : path.split("/");
            for (int i = 0; i < seg.length; i++) {
                seg[i] = decode(seg[i]);
            }
            query = parseForm(ex.getRequestURI().getRawQuery());
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            for (String part : cookie == null ? new String[0] : cookie.split(";")) {
                String[] kv = part.trim().split("=", 2);
                cookies.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String m = ex.getRequestMethod();
            // Parse sends GET/DELETE with parameters as POST {"_method": ...}.
            if ("POST".equals(m) && body.contains("\"_method\"")) {
                JsonElement override = json().get("_method");
                m = override != null ? override.getAsString() : m;
            }
            method = m;
        }

        String seg(int i) {
            return i < seg.length ? seg[i] : "";
        }

        /** Matches method and path; "#" stands for a number, which goes to ids. */
        boolean is(String m, String pattern) {
            String[] p = pattern.split("/");
            if (!method.equals(m) || p.length != seg.length) {
                return false;
            }
            ids.clear();
            for (int i = 0; i < p.length; i++) {
                if ("#".equals(p[i]) && seg[i].matches("-?\\d{1,9}")) {
                    ids.add(Integer.parseInt(seg[i]));
                } else if (!p[i].equals(seg[i])) {
                    return false;
                }
            }
            return true;
        }

        int id(int i) {
            return ids.get(i);
        }

        JsonObject json() {
            if (json == null) {
                try {
                    JsonElement e = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body);
                    json = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                } catch (RuntimeException e) {
                    throw new HttpError(400, 2, "body is not JSON");
                }
            }
            return json;
        }

        String param(String name) {
            String v = query.get(name);
            return v == null || v.isEmpty() ? null : v;
        }

        Integer intParam(String name) {
            Double v = doubleParam(name);
            return v == null ? null : v.intValue();
        }

        Double doubleParam(String name) {
            String v = param(name);
            try {
                return v == null ? null : Double.valueOf(v);
            } catch (NumberFormatException e) {
                throw new HttpError(400, 2, "bad number " + name + "=" + v);
            }
        }
    }

    static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** Parses a query string or a form body (a "+" is a space there). */
    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                if (!key.isEmpty() && !map.containsKey(key)) {
                    map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    static JsonObject error(int code, String desc) {
        return obj("errorCode", code, "errorDesc", desc);
    }

    String randomHex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        return sb.toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req req = new Req(ex);
            String first = req.seg(0);
            if ("images".equals(first) || "trailers".equals(first)) {
                reply = outside.file(req);
            } else {
                synchronized (this) {
                    reply = route(req);
                }
            }
        } catch (HttpError e) {
            reply = Reply.json(e.status, error(e.code, e.getMessage()));
        } catch (RuntimeException e) {
            reply = Reply.json(500, error(500, String.valueOf(e)));
        }
        try {
            for (Map.Entry<String, String> h : reply.headers.entrySet()) {
                ex.getResponseHeaders().add(h.getKey(), h.getValue());
            }
            ex.getResponseHeaders().set("Content-Type", reply.type);
            boolean noBody = "HEAD".equals(ex.getRequestMethod()) || reply.status == 204;
            ex.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
            if (!noBody) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            ex.close();
        }
    }

    private Reply route(Req r) {
        switch (r.seg(0)) {
            case "parse":
                return outside.parse(r);
            case "ext":
                return outside.ext(r);
            case "adfox":
                return outside.adfox(r);
            case "widget":
            case "ticket":
            case "offer":
            case "add_cinema":
            case "banner":
                return pages.handle(r);
            case "registration":
                if (r.is("POST", "registration")) {
                    return register(r);
                }
                break;
            default:
                break;
        }
        Session s = sessions.get(r.cookies.get(SESSION_COOKIE));
        if (s == null) {
            throw new HttpError(403, 1, "Registration expired: POST registration first");
        }
        return Reply.json(200, rest(r, s));
    }

    // ---- registration ----

    private Reply register(Req r) {
        JsonObject b = r.json();
        String deviceId = Catalog.str(b, "deviceId");
        if (deviceId == null || deviceId.isEmpty() || Catalog.str(b, "apikey") == null) {
            throw new HttpError(400, 2, "deviceId and apikey are required");
        }
        registrations.add(b);
        Session s = new Session();
        s.id = randomHex(16);
        s.deviceId = deviceId;
        s.userId = deviceUsers.get(deviceId);
        sessions.put(s.id, s);

        JsonObject near = null, upgrade = null;
        JsonElement loc = b.get("location");
        if (loc != null && loc.isJsonObject()) {
            double lat = loc.getAsJsonObject().get("latitude").getAsDouble();
            double lon = loc.getAsJsonObject().get("longitude").getAsDouble();
            JsonObject city = catalog.nearestCity(lat, lon);
            near = obj("city", Catalog.publicCopy(city),
                    "proximity", Catalog.distance(lat, lon, Catalog.lat(city), Catalog.lon(city)) / 1000);
        }
        if (mandatoryUpdate) {
            upgrade = obj("version", (b.has("appVer") ? b.get("appVer").getAsInt() : 0) + 1, "versionName", "99.0",
                    "mandatory", true);
        }
        JsonObject o = obj("registrationId", s.id, "useHttps", false, "authRequired", false, "casServerUri", null,
                "eula", base + "offer", "supportPhone", "+7 800 100-00-00", "webAccess", base,
                "nearestCity", near, "upgrade", upgrade);
        Reply reply = Reply.json(200, o);
        reply.headers.put("Set-Cookie", SESSION_COOKIE + "=" + s.id + "; Path=/");
        return reply;
    }

    // ---- REST endpoints (session known) ----

    private JsonElement rest(Req r, Session s) {
        Set<Integer> favs = favouritesOf(s);
        Catalog c = catalog;
        if (r.is("GET", "movies")) {
            Integer city = r.intParam("city");
            List<JsonObject> list = c.movieList(r.param("sort"), r.param("filter"), city == null || city <= 0 ? null : city,
                    Catalog.parseDay(r.param("date")), r.intParam("genre_id"), r.param("search"));
            JsonArray out = new JsonArray();
            for (JsonObject m : list) {
                out.add(c.movieJson(m));
            }
            return page(out, r);
        } else if (r.is("GET", "movies/#")) {
            return c.movieJson(found(Catalog.byId(c.movies, r.id(0)), "movie"));
        } else if (r.is("GET", "movies/#/formats")) {
            found(Catalog.byId(c.movies, r.id(0)), "movie");
            return c.formatsOf(r.id(0), r.intParam("city"));
        } else if (r.is("GET", "movies/#/schedules")) {
            return movieSchedules(r, favs);
        } else if (r.is("POST", "movies/#/likes")) {
            return like(r, s);
        } else if (r.is("GET", "cinemas")) {
            Double lat = r.doubleParam("latitude"), lon = r.doubleParam("longitude");
            List<JsonObject> list = c.cinemaList(r.intParam("city"), r.intParam("network_id"), r.param("search"),
                    r.intParam("subwayStation"), r.intParam("isSale"), r.intParam("isFav"), favs);
            Catalog.sort(list, r.param("sort"), lat, lon, "shortTitle");
            JsonArray out = new JsonArray();
            for (JsonObject cinema : list) {
                out.add(c.cinemaJson(cinema, lat, lon, favs));
            }
            return page(out, r);
        } else if (r.is("GET", "cinemas/#")) {
            return c.cinemaJson(found(Catalog.byId(c.cinemas, r.id(0)), "cinema"), r.doubleParam("latitude"),
                    r.doubleParam("longitude"), favs);
        } else if (r.is("GET", "cinemas/#/schedules")) {
            return cinemaSchedules(r, favs);
        } else if (r.is("GET", "genres")) {
            return page(c.genreList(r.param("filter"), r.intParam("city")), r);
        } else if (r.is("GET", "languages")) {
            return c.languages.deepCopy();
        } else if (r.is("GET", "schedules")) {
            JsonArray out = new JsonArray();
            for (Seance seance : c.seances(Catalog.today(), null, null)) {
                if (Catalog.saleAllowed(seance)) {
                    out.add(c.scheduleFull(seance, favs));
                }
            }
            return page(out, r);
        } else if (r.is("GET", "schedules/#")) {
            return c.scheduleFull(found(c.seance(r.id(0)), "schedule"), favs);
        } else if (r.is("GET", "schedules/#/hallscheme")) {
            return hallScheme(found(c.seance(r.id(0)), "schedule"));
        } else if (r.is("GET", "reservation/#")) {
            return reservation(visibleOrder(s, r.id(0)));
        } else if (r.is("GET", "cities")) {
            return page(c.cityList(r.param("sort"), r.doubleParam("latitude"), r.doubleParam("longitude")), r);
        } else if (r.is("GET", "cities/#")) {
            return Catalog.publicCopy(found(Catalog.byId(c.cities, r.id(0)), "city"));
        } else if (r.is("GET", "cities/#/subway")) {
            found(Catalog.byId(c.cities, r.id(0)), "city");
            return page(c.subwayOf(r.id(0), r.param("sort"), r.doubleParam("latitude"), r.doubleParam("longitude")), r);
        } else if (r.is("GET", "subway/#")) {
            return Catalog.subwayJson(found(Catalog.byId(c.subway, r.id(0)), "subway station"));
        } else if (r.is("GET", "orders")) {
            JsonArray out = new JsonArray();
            for (Order o : visibleOrders(s)) {
                out.add(orderJson(o));
            }
            return page(out, r);
        } else if (r.is("GET", "orders/#")) {
            return orderJson(visibleOrder(s, r.id(0)));
        } else if (r.is("PUT", "user/cinemas/fav") || r.is("DELETE", "user/cinemas/fav")) {
            for (JsonElement id : ids(r.json())) {
                int cinemaId = id.getAsInt();
                if ("PUT".equals(r.method) && Catalog.byId(c.cinemas, cinemaId) != null) {
                    favs.add(cinemaId);
                } else if ("DELETE".equals(r.method)) {
                    favs.remove(cinemaId);
                }
            }
            JsonArray list = new JsonArray();
            for (JsonObject cinema : c.cinemaList(null, null, null, null, null, 1, favs)) {
                list.add(c.cinemaJson(cinema, null, null, favs));
            }
            return obj("cinemas", list);
        } else if (r.is("GET", "loyalties")) {
            return c.loyalties.deepCopy();
        } else if (r.is("GET", "loyalty/#")) {
            return found(Catalog.byId(c.loyalties, r.id(0)), "loyalty").deepCopy();
        } else if (r.is("POST", "loyalty/card_check")) {
            return cardCheck(r.json());
        } else if (r.is("GET", "user/profile")) {
            return profile(user(s));
        } else if (r.is("POST", "user/profile/loyalty")) {
            return profileLoyalty(user(s), r.json());
        } else if (r.is("POST", "user/orders")) {
            User u = user(s);
            JsonArray attached = new JsonArray();
            for (JsonElement id : ids(r.json())) {
                for (Order o : orders) {
                    if (o.id == id.getAsLong() && (s.deviceId.equals(o.deviceId) || Long.valueOf(u.id).equals(o.userId))) {
                        o.userId = u.id;
                        attached.add(o.id);
                    }
                }
            }
            return obj("ids", attached);
        } else if (r.is("GET", "banners")) {
            JsonArray out = new JsonArray();
            for (JsonObject b : Catalog.objects(c.banners)) {
                String slot = r.param("slot"), active = r.param("is_active");
                if ((slot == null || slot.equals(Catalog.str(b, "name_slot")))
                        && (active == null || active.equals(Catalog.str(b, "is_active")))) {
                    out.add(banner(b));
                }
            }
            return out;
        } else if (r.is("GET", "banners/#")) {
            return banner(found(Catalog.byId(c.banners, r.id(0)), "banner"));
        } else if (r.is("POST", "user/bind")) {
            return bind(s, r.json());
        } else if (r.is("GET", "user/unbind")) {
            for (Session other : sessions.values()) {
                if (other.deviceId.equals(s.deviceId)) {
                    other.userId = null;
                }
            }
            deviceUsers.remove(s.deviceId);
            return new JsonObject();
        }
        throw new HttpError(404, 404, "no endpoint " + r.method + " " + r.path);
    }

    static <T> T found(T value, String what) {
        if (value == null) {
            throw new HttpError(404, 404, what + " not found");
        }
        return value;
    }

    /** rangeStart / limit paging of list answers. */
    private static JsonArray page(JsonArray list, Req r) {
        Integer start = r.intParam("rangeStart"), limit = r.intParam("limit");
        if (start == null && limit == null) {
            return list;
        }
        JsonArray out = new JsonArray();
        int from = Math.max(0, start == null ? 0 : start);
        for (int i = from; i < list.size() && (limit == null || i < from + limit); i++) {
            out.add(list.get(i));
        }
        return out;
    }

    private static JsonArray ids(JsonObject body) {
        JsonElement ids = body.has("ids") ? body.get("ids") : body.get("cinemas");
        return ids != null && ids.isJsonArray() ? ids.getAsJsonArray() : new JsonArray();
    }

    private JsonArray cinemaSchedules(Req r, Set<Integer> favs) {
        int ci = Catalog.indexOf(catalog.cinemas, r.id(0));
        found(ci < 0 ? null : ci, "cinema");
        Integer day = Catalog.parseDay(r.param("date"));
        day = day != null ? day : Catalog.today();
        boolean sinceNow = "1".equals(r.param("sinceNow")) || "true".equals(r.param("sinceNow"));
        String format = r.param("format");
        JsonObject cinema = catalog.cinemaJson(catalog.cinemas.get(ci).getAsJsonObject(), null, null, favs);
        Map<Integer, List<Seance>> byMovie = new TreeMap<>();
        for (Seance s : catalog.seances(day, ci, null)) {
            if ((!sinceNow || s.start > Catalog.now())
                    && (format == null || Catalog.formatName(s).equalsIgnoreCase(format))
                    && Catalog.matchesWords(r.param("search"), Catalog.str(s.movie, "title"), Catalog.str(s.movie, "originalTitle"))) {
                byMovie.computeIfAbsent(s.movieIndex, k -> new ArrayList<>()).add(s);
            }
        }
        JsonArray out = new JsonArray();
        for (Map.Entry<Integer, List<Seance>> e : byMovie.entrySet()) {
            JsonObject movie = catalog.movieJson(catalog.movies.get(e.getKey()).getAsJsonObject());
            out.add(Catalog.seancesJson(movie, cinema.deepCopy(), day, e.getValue()));
        }
        return page(out, r);
    }

    private JsonArray movieSchedules(Req r, Set<Integer> favs) {
        int mi = Catalog.indexOf(catalog.movies, r.id(0));
        found(mi < 0 ? null : mi, "movie");
        Integer day = Catalog.parseDay(r.param("date"));
        day = day != null ? day : Catalog.today();
        boolean sinceNow = "1".equals(r.param("sinceNow")) || "true".equals(r.param("sinceNow"));
        Double lat = r.doubleParam("latitude"), lon = r.doubleParam("longitude");
        List<JsonObject> cinemas = catalog.cinemaList(r.intParam("city"), r.intParam("network"), r.param("search"),
                r.intParam("subwayStation"), null, null, favs);
        Catalog.sort(cinemas, r.param("sort"), lat, lon, "shortTitle");
        JsonObject movie = catalog.movieJson(catalog.movies.get(mi).getAsJsonObject());
        JsonArray out = new JsonArray();
        for (JsonObject cinema : cinemas) {
            List<Seance> list = new ArrayList<>();
            for (Seance s : catalog.seances(day, Catalog.indexOf(catalog.cinemas, cinema.get("id").getAsInt()), mi)) {
                if (!sinceNow || s.start > Catalog.now()) {
                    list.add(s);
                }
            }
            if (!list.isEmpty()) {
                out.add(Catalog.seancesJson(movie.deepCopy(), catalog.cinemaJson(cinema, lat, lon, favs), day, list));
            }
        }
        return page(out, r);
    }

    private static JsonObject hallScheme(Seance s) {
        return obj("id", s.cinemaIndex * 10 + s.slot + 1, "name", s.hall, "width", 20, "height", 12, "screen_X", 2,
                "screen_Y", 0, "screen_W", 16, "screen_H", 1, "seatCount", 120, "sections", new JsonArray(),
                "scanner_ticket", true, "scanner_order", false);
    }

    private JsonObject banner(JsonObject b) {
        JsonObject o = b.deepCopy();
        for (String key : new String[] {"img_link", "page_url"}) {
            o.addProperty(key, Catalog.str(b, key).replace("{base}", base));
        }
        return o;
    }

    // ---- users ----

    private Set<Integer> favouritesOf(Session s) {
        String owner = s.userId != null ? "user:" + s.userId : "device:" + s.deviceId;
        return favourites.computeIfAbsent(owner, k -> new LinkedHashSet<>());
    }

    private User user(Session s) {
        User u = s.userId == null ? null : users.get(s.userId);
        if (u == null) {
            throw new HttpError(401, 4, "no user is bound to this device");
        }
        return u;
    }

    User userByToken(String token) {
        for (User u : users.values()) {
            if (u.token.equals(token)) {
                return u;
            }
        }
        return null;
    }

    private JsonObject bind(Session s, JsonObject b) {
        User u;
        String token = Catalog.str(b, "user_token");
        if (token != null) {
            u = userByToken(token);
            if (u == null) {
                throw new HttpError(401, 3, "unknown user token");
            }
        } else {
            String type = Catalog.str(b, "type"), access = Catalog.str(b, "access_token");
            if (!("vkontakte".equals(type) || "facebook".equals(type)) || access == null || access.isEmpty()) {
                throw new HttpError(400, 2, "type (vkontakte|facebook) and access_token are required");
            }
            long socialId = b.has("user_id") ? b.get("user_id").getAsLong() : 0;
            String social = type + ":" + (socialId != 0 ? String.valueOf(socialId) : access);
            u = null;
            for (User known : users.values()) {
                u = social.equals(known.social) ? known : u;
            }
            if (u == null) {
                u = new User();
                u.id = nextUserId++;
                u.social = social;
                u.token = randomHex(20);
                u.name = ("vkontakte".equals(type) ? "Пользователь ВКонтакте " : "Пользователь Facebook ") + u.id;
                u.email = "user" + u.id + "@example.com";
                u.avatarUuid = "av" + randomHex(8);
                users.put(u.id, u);
            }
        }
        s.userId = u.id;
        deviceUsers.put(s.deviceId, u.id);
        return obj("user_id", u.id, "user_token", u.token);
    }

    private JsonObject profile(User u) {
        JsonArray loyalties = new JsonArray();
        for (Map.Entry<Integer, String> e : u.loyaltyTokens.entrySet()) {
            loyalties.add(profileLoyaltyJson(e.getKey(), e.getValue()));
        }
        return obj("id", u.id, "name", u.name, "username", "user" + u.id, "phone", null, "email", u.email, "sex", null,
                "birthdate", null, "avatar", obj("id", u.id, "extention", "png", "uuid", u.avatarUuid),
                "loyalties", loyalties);
    }

    private JsonObject profileLoyaltyJson(int loyaltyId, String token) {
        return obj("id", loyaltyId, "alias", Catalog.str(Catalog.byId(catalog.loyalties, loyaltyId), "alias"), "token", token);
    }

    /** POST user/profile/loyalty {loyalty_id, token}: stores the card token, or deletes it when token is absent. */
    private JsonObject profileLoyalty(User u, JsonObject b) {
        int loyaltyId = b.has("loyalty_id") ? b.get("loyalty_id").getAsInt() : 0;
        found(Catalog.byId(catalog.loyalties, loyaltyId), "loyalty");
        String token = Catalog.str(b, "token");
        if (token == null || token.isEmpty()) {
            u.loyaltyTokens.remove(loyaltyId);
        } else {
            u.loyaltyTokens.put(loyaltyId, token);
        }
        return profileLoyaltyJson(loyaltyId, token);
    }

    /** POST loyalty/card_check {loyalty_id, cardnumber}: 0 when the number does not fit the mask, else a token. */
    private JsonObject cardCheck(JsonObject b) {
        JsonObject loyalty = found(Catalog.byId(catalog.loyalties, b.has("loyalty_id") ? b.get("loyalty_id").getAsInt() : 0), "loyalty");
        String mask = Catalog.str(loyalty, "mask"), number = Catalog.str(b, "cardnumber");
        String digits = number == null ? "" : number.replaceAll("[\\s-]", "");
        double result = 0;
        if (mask != null && digits.matches("\\d+") && digits.length() == mask.replaceAll("[^X]", "").length()) {
            result = 100000 + Math.floorMod((loyalty.get("id").getAsInt() + ":" + digits).hashCode(), 900000);
        }
        return obj("result", result);
    }

    private JsonObject like(Req r, Session s) {
        found(Catalog.byId(catalog.movies, r.id(0)), "movie");
        JsonObject b = r.json();
        int rating = b.has("rating") ? b.get("rating").getAsInt() : 0;
        if (rating < 1 || rating > 5) {
            throw new HttpError(400, 2, "rating must be 1..5");
        }
        JsonObject o = obj("id", nextReviewId++, "ctime", Catalog.format("yyyy-MM-dd HH:mm:ssZ", Catalog.now()),
                "order_id", b.has("order_id") ? b.get("order_id").getAsInt() : b.has("orderId") ? b.get("orderId").getAsInt() : 0,
                "rating", rating, "latitude", b.get("latitude"), "longitude", b.get("longitude"));
        JsonObject stored = o.deepCopy();
        stored.addProperty("movieId", r.id(0));
        stored.addProperty("message", Catalog.str(b, "message"));
        stored.addProperty("deviceId", s.deviceId);
        reviews.add(stored);
        return o;
    }

    // ---- orders ----

    /** Orders of the session's device or bound user, newest first. */
    private List<Order> visibleOrders(Session s) {
        List<Order> list = new ArrayList<>();
        for (int i = orders.size() - 1; i >= 0; i--) {
            Order o = orders.get(i);
            if (s.deviceId.equals(o.deviceId) || s.userId != null && s.userId.equals(o.userId)) {
                list.add(o);
            }
        }
        return list;
    }

    private Order visibleOrder(Session s, int id) {
        for (Order o : visibleOrders(s)) {
            if (o.id == id) {
                return o;
            }
        }
        throw new HttpError(404, 404, "order not found");
    }

    Order orderByToken(String token) {
        for (Order o : orders) {
            if (o.token.equals(token)) {
                return o;
            }
        }
        return null;
    }

    /** Creates the order of a paid purchase (called by the widget after the gateway approved). */
    Order createOrder(Seance seance, int places, String deviceId, String userToken, String email) {
        Order o = new Order();
        o.id = nextOrderId++;
        o.seanceId = seance.id;
        o.places = places;
        o.deviceId = deviceId;
        User u = userToken == null ? null : userByToken(userToken);
        o.userId = u != null ? Long.valueOf(u.id) : deviceUsers.get(deviceId);
        o.email = email;
        o.price = seance.minPrice * places;
        o.ctime = Catalog.now();
        o.token = randomHex(10);
        o.ticket = String.valueOf(100000000000L + Math.floorMod(o.token.hashCode(), 900000000000L));
        o.schedule = catalog.scheduleFull(seance, new LinkedHashSet<Integer>());
        o.seats = new JsonArray();
        int sold = soldSeats.getOrDefault(seance.id, 0);
        for (int i = 0; i < places; i++, sold++) {
            String row = String.valueOf(5 + sold / 20), number = String.valueOf(1 + sold % 20);
            o.seats.add(obj("seatCaption", "Ряд " + row + ", место " + number, "seatPrice", seance.minPrice,
                    "hallId", seance.cinemaIndex * 10 + seance.slot + 1, "hallName", seance.hall, "sectionId", 1,
                    "sectionName", "Партер", "seatId", row + "-" + number, "row", row, "number", number));
        }
        soldSeats.put(seance.id, sold);
        orders.add(o);
        return o;
    }

    /** OrderResponse; ctime "yyyy-MM-dd HH:mm:ss" (the app reads its date part). */
    private JsonObject orderJson(Order o) {
        return obj("id", o.id, "fee", 0, "barcodeToken", o.token, "phone", null, "pkpassURL", base + "ticket/" + o.token,
                "qrcodeURL", qrCodeUrl(o), "schedule", o.schedule.deepCopy(), "email", o.email, "placeCount", o.places,
                "price", o.price, "seats", o.seats.deepCopy(), "loyalties", new JsonArray(),
                "ctime", Catalog.format("yyyy-MM-dd HH:mm:ss", o.ctime), "ticket", o.ticket, "icsURL", base + "ticket/" + o.token);
    }

    String qrCodeUrl(Order o) {
        return base + "images/200x200/qr/co/qrcode-" + o.token + ".png";
    }

    /** ReservationInfoResponse of an order; startTime "yyyy-MM-dd HH:mm:ss+0300" (CalendarTypeAdapter). */
    private JsonObject reservation(Order o) {
        JsonObject movie = o.schedule.getAsJsonObject("movie"), cinema = o.schedule.getAsJsonObject("cinema");
        Seance s = catalog.seance(o.seanceId);
        String poster = Catalog.str(movie.getAsJsonObject("posterLandscape"), "name");
        return obj("id", String.valueOf(o.id), "reservationStatus", "confirmed", "paymentStatus", "paid", "price", o.price,
                "fee", 0.0, "movieId", movie.get("id"), "movieTitle", movie.get("title"), "cinemaId", cinema.get("id"),
                "cinemaName", cinema.get("shortTitle"), "cinemaAddress", cinema.get("address"),
                "cinemaLocation", cinema.get("location"), "scheduleId", o.seanceId, "seats", o.seats.deepCopy(),
                "phone", null, "email", o.email, "transactionId", "T" + o.id, "reservationCode", o.token,
                "startTime", Catalog.format("yyyy-MM-dd HH:mm:ssZ", s != null ? s.start : o.ctime),
                "poster", base + "images/640x360/" + poster.substring(0, 2) + "/" + poster.substring(2, 4) + "/" + poster,
                "qrcodeURL", qrCodeUrl(o), "pkpassURL", base + "ticket/" + o.token);
    }
}
