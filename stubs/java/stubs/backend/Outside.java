/*
 * Backend replacement for the app's REST server (the real one cannot be had): the services the app
 * reaches outside its REST API, all answered locally.
 *   parse/...            Parse server for the Parse Android SDK 1.17.3 (classes/<Class>[/<id>],
 *                        events/<name>, config), objects kept in memory
 *   ext/<host>/<path>    the app's absolute URLs as its OkHttp rewrites them: Google geocoding
 *                        (maps.googleapis.com/maps/api/geocode/json) and Uber (api.uber.com/v1/
 *                        products, estimates/time, estimates/price), computed from the coordinates
 *   images/**            a solid-colour PNG, size from a "WxH" path segment (posters, avatars, icons)
 *   trailers/**          a tiny MP4 stand-in for a movie's trailer file
 *   adfox/**             {"banner": null}: no banner (the AdFox stand-in draws its own placeholder)
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import stubs.backend.Backend.Reply;
import stubs.backend.Backend.Req;

import static stubs.backend.Catalog.obj;

final class Outside {
    private static final String[][] UBER_PRODUCTS = {
            {"2d1d002b-d4d0-4411-98e1-673b244878b2", "uberX", "1.0"},
            {"5b451799-a7c3-480e-8720-891f2b51abb4", "UberSELECT", "1.6"},
            {"3ab64887-4842-4c8e-9780-ccecd3a0391d", "UberBLACK", "2.5"}};

    private final Backend backend;
    /** Parse objects: class name -> objectId -> object. */
    private final Map<String, Map<String, JsonObject>> parseObjects = new HashMap<>();

    Outside(Backend backend) {
        this.backend = backend;
    }

    void reset() {
        parseObjects.clear();
    }

    // ---- Parse ----

    private static String parseDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private static Reply parseError(int status, int code, String error) {
        return Reply.json(status, obj("code", code, "error", error));
    }

    Reply parse(Req r) {
        String area = r.seg(1);
        if ("events".equals(area) && r.seg.length == 3 && "POST".equals(r.method)) {
            return Reply.json(200, new JsonObject());
        } else if ("config".equals(area) && r.seg.length == 2) {
            return Reply.json(200, obj("params", new JsonObject()));
        } else if (!"classes".equals(area) || r.seg.length < 3 || r.seg.length > 4) {
            return parseError(404, 100, "unsupported path " + r.path);
        }
        String className = r.seg(2);
        Map<String, JsonObject> table = parseObjects.computeIfAbsent(className, k -> new LinkedHashMap<>());
        String now = parseDate(Catalog.now());
        if (r.seg.length == 3 && "POST".equals(r.method)) {
            JsonObject body = r.json();
            JsonObject existing = null;
            if ("_Installation".equals(className) && body.has("installationId")) {
                for (JsonObject o : table.values()) {
                    existing = body.get("installationId").equals(o.get("installationId")) ? o : existing;
                }
            }
            if (existing != null) {
                apply(existing, body);
                existing.addProperty("updatedAt", now);
                return Reply.json(200, obj("objectId", existing.get("objectId"), "createdAt", existing.get("createdAt"),
                        "updatedAt", now));
            }
            String id = backend.randomHex(5);
            JsonObject created = obj("objectId", id, "createdAt", now, "updatedAt", now);
            apply(created, body);
            table.put(id, created);
            return Reply.json(201, obj("objectId", id, "createdAt", now));
        } else if (r.seg.length == 3 && "GET".equals(r.method)) {
            return Reply.json(200, obj("results", Catalog.array(table.values())));
        }
        String id = r.seg(3);
        JsonObject object = table.get(id);
        if ("PUT".equals(r.method)) {
            if (object == null) {
                // Upsert: an installation the server forgot (reset) is stored again under its id.
                object = obj("objectId", id, "createdAt", now);
                table.put(id, object);
            }
            apply(object, r.json());
            object.addProperty("updatedAt", now);
            return Reply.json(200, obj("updatedAt", now));
        } else if (object == null) {
            return parseError(404, 101, "Object not found.");
        } else if ("GET".equals(r.method)) {
            return Reply.json(200, object);
        } else if ("DELETE".equals(r.method)) {
            table.remove(id);
            return Reply.json(200, new JsonObject());
        }
        return parseError(400, 100, "unsupported method " + r.method);
    }

    /** Applies a Parse save body: plain values and the operations Delete, Increment, Add, AddUnique, Remove. */
    private static void apply(JsonObject target, JsonObject changes) {
        for (Map.Entry<String, JsonElement> e : changes.entrySet()) {
            String key = e.getKey();
            JsonElement value = e.getValue();
            if (key.startsWith("_") || "objectId".equals(key) || "createdAt".equals(key) || "updatedAt".equals(key)) {
                continue;
            }
            JsonElement op = value.isJsonObject() ? value.getAsJsonObject().get("__op") : null;
            if (op == null) {
                target.add(key, value);
                continue;
            }
            JsonElement current = target.get(key);
            JsonArray list = current != null && current.isJsonArray() ? current.getAsJsonArray() : new JsonArray();
            JsonObject operation = value.getAsJsonObject();
            switch (op.getAsString()) {
                case "Delete":
                    target.remove(key);
                    break;
                case "Increment":
                    double base = current != null && current.isJsonPrimitive() ? current.getAsDouble() : 0;
                    double sum = base + operation.get("amount").getAsDouble();
                    target.addProperty(key, sum == Math.rint(sum) ? (Number) (long) sum : (Number) sum);
                    break;
                case "Add":
                case "AddUnique":
                case "Remove":
                    for (JsonElement item : operation.getAsJsonArray("objects")) {
                        if ("Remove".equals(op.getAsString())) {
                            while (list.remove(item)) {
                                // removes every copy
                            }
                        } else if ("Add".equals(op.getAsString()) || !list.contains(item)) {
                            list.add(item);
                        }
                    }
                    target.add(key, list);
                    break;
                default:
                    target.add(key, value);
                    break;
            }
        }
    }

    // ---- geocoding and Uber (ext/<host>/<path>) ----

    Reply ext(Req r) {
        String host = r.seg(1), path = String.join("/", java.util.Arrays.copyOfRange(r.seg, Math.min(2, r.seg.length), r.seg.length));
        if ("maps.googleapis.com".equals(host) && "maps/api/geocode/json".equals(path)) {
            return Reply.json(200, geocode(r.param("latlng")));
        } else if ("api.uber.com".equals(host) && path.startsWith("v1/")) {
            if (r.param("server_token") == null) {
                return Reply.json(401, obj("message", "No authentication provided.", "code", "unauthorized"));
            }
            if ("v1/products".equals(path)) {
                return Reply.json(200, uberProducts(r.doubleParam("latitude"), r.doubleParam("longitude")));
            } else if ("v1/estimates/time".equals(path)) {
                return Reply.json(200, uberTimes(r.doubleParam("start_latitude"), r.doubleParam("start_longitude")));
            } else if ("v1/estimates/price".equals(path)) {
                return Reply.json(200, uberPrices(r.doubleParam("start_latitude"), r.doubleParam("start_longitude"),
                        r.doubleParam("end_latitude"), r.doubleParam("end_longitude")));
            }
        }
        return Reply.json(404, obj("error", "no such outside service: " + host + "/" + path));
    }

    /** The data's city within 60 km of the point, or null. */
    private JsonObject cityNear(Double lat, Double lon) {
        if (lat == null || lon == null) {
            return null;
        }
        JsonObject city = backend.catalog.nearestCity(lat, lon);
        return Catalog.distance(lat, lon, Catalog.lat(city), Catalog.lon(city)) < 60000 ? city : null;
    }

    /** Reverse geocoding: the nearest cinema's street, the city, its region and the country. */
    private JsonObject geocode(String latlng) {
        JsonArray results = new JsonArray();
        String[] parts = latlng == null ? new String[0] : latlng.split(",");
        JsonObject city = null;
        double lat = 0, lon = 0;
        try {
            lat = Double.parseDouble(parts[0].trim());
            lon = Double.parseDouble(parts[1].trim());
            city = cityNear(lat, lon);
        } catch (RuntimeException e) {
            city = null;
        }
        if (city != null) {
            JsonObject nearest = null;
            for (JsonObject c : backend.catalog.cinemaList(city.get("id").getAsInt(), null, null, null, null, null,
                    new java.util.HashSet<Integer>())) {
                if (nearest == null || Catalog.distance(lat, lon, Catalog.lat(c), Catalog.lon(c))
                        < Catalog.distance(lat, lon, Catalog.lat(nearest), Catalog.lon(nearest))) {
                    nearest = c;
                }
            }
            JsonArray components = new JsonArray();
            if (nearest != null) {
                components.add(component(Catalog.str(nearest, "address").replaceAll(",\\s*\\d+\\S*$", ""), "route"));
            }
            components.add(component(Catalog.str(city, "name"), "locality"));
            components.add(component(Catalog.str(city, "region"), "administrative_area_level_1"));
            components.add(component("Россия", "country"));
            results.add(obj("address_components", components, "formatted_address",
                    (nearest != null ? Catalog.str(nearest, "address") + ", " : "") + Catalog.str(city, "name") + ", Россия"));
        }
        return obj("results", results, "status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
    }

    private static JsonObject component(String name, String type) {
        JsonArray types = new JsonArray();
        types.add(type);
        types.add("political");
        return obj("long_name", name, "short_name", name, "types", types);
    }

    private JsonObject uberProducts(Double lat, Double lon) {
        JsonArray products = new JsonArray();
        for (int i = 0; i < UBER_PRODUCTS.length && cityNear(lat, lon) != null; i++) {
            String[] p = UBER_PRODUCTS[i];
            products.add(obj("product_id", p[0], "display_name", p[1], "description", p[1], "capacity", 4,
                    "image", backend.base + "images/64x64/ub/er/uber-" + p[1].toLowerCase(Locale.ROOT) + ".png"));
        }
        return obj("products", products);
    }

    /** Pick-up times in seconds: longer the farther the point is from the city centre. */
    private JsonObject uberTimes(Double lat, Double lon) {
        JsonArray times = new JsonArray();
        JsonObject city = cityNear(lat, lon);
        for (int i = 0; i < UBER_PRODUCTS.length && city != null; i++) {
            double km = Catalog.distance(lat, lon, Catalog.lat(city), Catalog.lon(city)) / 1000;
            times.add(obj("product_id", UBER_PRODUCTS[i][0], "display_name", UBER_PRODUCTS[i][1],
                    "estimate", 120 + (int) (km * 20) + i * 60));
        }
        return obj("times", times);
    }

    /** Prices in roubles from the road distance (1.3 x straight line), duration in seconds at 25 km/h. */
    private JsonObject uberPrices(Double lat1, Double lon1, Double lat2, Double lon2) {
        JsonArray prices = new JsonArray();
        boolean served = cityNear(lat1, lon1) != null && cityNear(lat2, lon2) != null;
        for (int i = 0; i < UBER_PRODUCTS.length && served; i++) {
            double km = Catalog.distance(lat1, lon1, lat2, lon2) * 1.3 / 1000;
            int low = (int) Math.round((99 + 14 * km) * Double.parseDouble(UBER_PRODUCTS[i][2]));
            int high = (int) Math.round(low * 1.3);
            prices.add(obj("product_id", UBER_PRODUCTS[i][0], "display_name", UBER_PRODUCTS[i][1], "currency_code", "RUB",
                    "low_estimate", low, "high_estimate", high, "estimate", low + "-" + high + " ₽",
                    "distance", Math.round(km * 10) / 10.0, "duration", 120 + (int) (km / 25 * 3600)));
        }
        return obj("prices", prices);
    }

    // ---- AdFox ----

    /** The AdFox stand-in loads its placeholder banner itself; the ads server has no banner to give. */
    Reply adfox(Req r) {
        return Reply.json(200, obj("banner", null));
    }

    // ---- files (no state: runs outside the lock) ----

    Reply file(Req r) {
        if (!"GET".equals(r.method) && !"HEAD".equals(r.method) || r.seg.length < 2) {
            return Reply.json(404, Backend.error(404, "not found"));
        }
        String name = r.seg[r.seg.length - 1];
        if ("trailers".equals(r.seg(0))) {
            if (!knownTrailer(name)) {
                return Reply.json(404, Backend.error(404, "no trailer " + name));
            }
            // An MP4 "ftyp" box: enough for a player stand-in to accept the file.
            byte[] mp4 = "\0\0\0\u0018ftypisom\0\0\u0002\0isomiso2".getBytes(StandardCharsets.ISO_8859_1);
            return new Reply(200, "video/mp4", mp4);
        }
        int width = 128, height = 128;
        for (String s : r.seg) {
            if (s.matches("\\d{1,5}x\\d{1,5}")) {
                width = Integer.parseInt(s.substring(0, s.indexOf('x')));
                height = Integer.parseInt(s.substring(s.indexOf('x') + 1));
            }
        }
        width = width <= 0 ? 128 : Math.min(width, 2048);
        height = height <= 0 ? 128 : Math.min(height, 2048);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(colourOf(name)));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(200, "image/png", out.toByteArray());
    }

    /** The rgb the data gives the image name, else a colour derived from the name. */
    private int colourOf(String name) {
        for (JsonObject m : Catalog.objects(backend.catalog.movies)) {
            for (JsonElement image : imagesOf(m)) {
                if (name.equals(Catalog.str(image.getAsJsonObject(), "name"))) {
                    return Integer.parseInt(Catalog.str(image.getAsJsonObject(), "rgb"), 16);
                }
            }
        }
        return name.hashCode() & 0x7f7f7f | 0x404040;
    }

    private static JsonArray imagesOf(JsonObject movie) {
        JsonArray all = new JsonArray();
        all.add(movie.get("posterLandscape"));
        all.addAll(movie.getAsJsonArray("images"));
        for (JsonElement t : movie.getAsJsonArray("trailers")) {
            all.add(t.getAsJsonObject().get("preview"));
        }
        return all;
    }

    private boolean knownTrailer(String name) {
        for (JsonObject m : Catalog.objects(backend.catalog.movies)) {
            for (JsonElement t : m.getAsJsonArray("trailers")) {
                JsonObject trailer = t.getAsJsonObject();
                if (name.equals(Catalog.str(trailer.getAsJsonObject("mobile_mp4"), "filename"))
                        || name.equals(Catalog.str(trailer.getAsJsonObject("source"), "filename"))) {
                    return true;
                }
            }
        }
        return false;
    }
}
