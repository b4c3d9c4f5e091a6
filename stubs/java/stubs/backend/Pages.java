/*
 * Backend replacement for the app's REST server (the real one cannot be had): the web pages the
 * app opens in its WebViews.
 *   GET  widget/?email=&apikey=&partnerId=&orderId=&userToken=&seanceId=   purchase widget (the query of
 *                            Config's purchase URL pattern): a page with the payment form
 *   POST widget/pay          payment step: the PaymentGateway decides; approved -> order created and
 *                            302 to widget/close?status=success&order=<id>, declined -> 302 to
 *                            widget/close?status=failure
 *   GET  widget/close?status=success|failure   the close page the app watches for
 *   GET  ticket/<barcodeToken>                 ticket page of an order
 *   GET  offer (terms), GET|POST add_cinema (proposal form), GET banner/click[?id=<banner id>&puid...]
 *                            (the AdFox stand-in's click URL)
 */
package stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.backend.Backend.Order;
import stubs.backend.Backend.Reply;
import stubs.backend.Backend.Req;
import stubs.backend.Catalog.Seance;

final class Pages {
    private final Backend backend;
    private final List<Map<String, String>> cinemaProposals = new ArrayList<>();

    Pages(Backend backend) {
        this.backend = backend;
    }

    void reset() {
        cinemaProposals.clear();
    }

    Reply handle(Req r) {
        if (r.is("GET", "widget")) {
            return widget(r.query);
        } else if (r.is("POST", "widget/pay")) {
            return pay(Backend.parseForm(r.body));
        } else if (r.is("GET", "widget/close")) {
            boolean success = "success".equals(r.param("status"));
            return page(200, success ? "Покупка завершена" : "Оплата не прошла",
                    success ? "<p>Билеты куплены. Номер заказа: " + esc(r.param("order")) + "</p>"
                            : "<p>Оплата не прошла, заказ не создан.</p>");
        } else if ("GET".equals(r.method) && r.seg.length == 2 && "ticket".equals(r.seg(0))) {
            return ticket(r.seg(1));
        } else if (r.is("GET", "offer")) {
            return page(200, "Условия использования",
                    "<p>Сервис продаёт билеты в кинотеатры-партнёры. Оплачивая заказ, вы соглашаетесь с правилами кинотеатра.</p>"
                            + "<p>Возврат билетов возможен в кассе кинотеатра не позднее чем за 30 минут до начала сеанса.</p>"
                            + "<p>Данные банковских карт не хранятся сервисом.</p>");
        } else if (r.is("GET", "add_cinema")) {
            return addCinemaForm(200, "");
        } else if (r.is("POST", "add_cinema")) {
            Map<String, String> form = Backend.parseForm(r.body);
            if (empty(form.get("name")) || empty(form.get("city"))) {
                return addCinemaForm(400, "<p class=\"error\">Укажите название и город.</p>");
            }
            cinemaProposals.add(form);
            return page(200, "Спасибо", "<p>Заявка №" + cinemaProposals.size() + " на кинотеатр «" + esc(form.get("name"))
                    + "» принята.</p>");
        } else if (r.is("GET", "banner/click")) {
            Integer id = r.intParam("id");
            JsonObject banner = Catalog.byId(backend.catalog.banners, id != null ? id : 1);
            if (banner == null) {
                return page(404, "Акция не найдена", "<p>Нет баннера " + id + ".</p>");
            }
            return page(200, "Акция", "<p>Акция «" + esc(Catalog.str(banner, "code")) + "» (" + esc(r.param("place"))
                    + ").</p><img src=\"" + esc(Catalog.str(banner, "img_link").replace("{base}", backend.base)) + "\" alt=\"\">");
        }
        return page(404, "Страница не найдена", "<p>" + esc(r.path) + "</p>");
    }

    // ---- purchase widget ----

    private static int seanceId(String raw) {
        // MessageFormat may have put grouping separators into the number.
        String digits = raw == null ? "" : raw.replaceAll("[^0-9-]", "");
        try {
            return digits.isEmpty() ? -1 : Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** GET widget/?email=&apikey=&partnerId=&orderId=&userToken=&seanceId= */
    private Reply widget(Map<String, String> q) {
        Seance s = backend.catalog.seance(seanceId(q.get("seanceId")));
        if (s == null || empty(q.get("partnerId")) || empty(q.get("apikey"))) {
            return page(400, "Покупка невозможна", "<p>Сеанс не найден или не хватает параметров (seanceId, partnerId, apikey).</p>"
                    + closeLink("Закрыть"));
        }
        return form(s, q, null);
    }

    /** The payment form of a seance; values fills the fields (query of the widget or the posted form). */
    private Reply form(Seance s, Map<String, String> q, String error) {
        if (!Catalog.saleAllowed(s)) {
            return page(409, "Продажа закрыта", "<p>Продажа билетов на этот сеанс закрыта.</p>" + closeLink("Закрыть"));
        }
        String email = q.get("email");
        email = email == null || "null".equals(email) ? "" : email;
        StringBuilder places = new StringBuilder();
        for (int i = 1; i <= s.maxSeatsInOrder; i++) {
            places.append("<option value=\"").append(i).append("\"").append(String.valueOf(i).equals(q.get("places")) ? " selected" : "")
                    .append(">").append(i).append("</option>");
        }
        String body = (error == null ? "" : "<p class=\"error\">" + esc(error) + "</p>")
                + "<h2>" + esc(Catalog.str(s.movie, "title")) + "</h2>"
                + "<p>" + esc(Catalog.str(s.cinema, "shortTitle")) + ", " + esc(Catalog.str(s.cinema, "address")) + "</p>"
                + "<p>" + Catalog.isoDay(s.day) + " " + s.time.substring(0, 5) + ", " + esc(s.hall) + ", " + Catalog.formatName(s)
                + ", " + (int) s.minPrice + " ₽ за место</p>"
                + "<form id=\"payment\" method=\"post\" action=\"" + backend.base + "widget/pay\">"
                + hidden("seanceId", String.valueOf(s.id)) + hidden("partnerId", q.get("partnerId"))
                + hidden("userToken", q.get("userToken"))
                + "<label>Мест <select name=\"places\">" + places + "</select></label><br>"
                + "<label>E-mail <input name=\"email\" type=\"email\" value=\"" + esc(email) + "\"></label><br>"
                + "<label>Номер карты <input name=\"pan\" inputmode=\"numeric\"></label><br>"
                + "<label>Месяц <input name=\"month\" size=\"2\"></label> <label>Год <input name=\"year\" size=\"4\"></label>"
                + " <label>CVC <input name=\"cvc\" size=\"3\"></label><br>"
                + "<button type=\"submit\">Оплатить</button></form>" + closeLink("Отмена");
        return page(error == null ? 200 : 400, "Покупка билетов", body);
    }

    private Reply pay(Map<String, String> form) {
        Seance s = backend.catalog.seance(seanceId(form.get("seanceId")));
        int places;
        try {
            places = Integer.parseInt(form.getOrDefault("places", "1").trim());
        } catch (NumberFormatException e) {
            places = 0;
        }
        String pan = form.getOrDefault("pan", "").replaceAll("[\\s-]", "");
        String month = form.getOrDefault("month", "").trim(), year = form.getOrDefault("year", "").trim();
        String cvc = form.getOrDefault("cvc", "").trim(), email = form.getOrDefault("email", "").trim();
        String error = null;
        if (s == null) {
            return page(400, "Покупка невозможна", "<p>Сеанс не найден.</p>" + closeLink("Закрыть"));
        } else if (!Catalog.saleAllowed(s)) {
            return form(s, form, null);
        } else if (places < 1 || places > s.maxSeatsInOrder) {
            error = "Выберите от 1 до " + s.maxSeatsInOrder + " мест";
        } else if (!pan.matches("\\d{12,19}") || !month.matches("0?[1-9]|1[0-2]") || !year.matches("\\d{2}|\\d{4}")
                || !cvc.matches("\\d{3}")) {
            error = "Проверьте данные карты";
        } else if (!email.matches("[^@\\s]+@[^@\\s]+")) {
            error = "Укажите e-mail для билетов";
        }
        if (error != null) {
            return form(s, form, error);
        }
        PaymentGateway.Payment payment = new PaymentGateway.Payment(s.id, places, s.minPrice * places, email, pan,
                month, year, cvc);
        if (!Backend.paymentGateway().pay(payment)) {
            return Reply.redirect(backend.base + "widget/close?status=failure");
        }
        String userToken = form.get("userToken");
        Order order = backend.createOrder(s, places, form.get("partnerId"), empty(userToken) ? null : userToken, email);
        return Reply.redirect(backend.base + "widget/close?status=success&order=" + order.id);
    }

    // ---- other pages ----

    private Reply ticket(String token) {
        Order o = backend.orderByToken(token);
        if (o == null) {
            return page(404, "Билет не найден", "<p>Нет заказа с таким кодом.</p>");
        }
        JsonObject movie = o.schedule.getAsJsonObject("movie"), cinema = o.schedule.getAsJsonObject("cinema");
        StringBuilder seats = new StringBuilder();
        for (JsonElement seat : o.seats) {
            seats.append("<li>").append(esc(Catalog.str(seat.getAsJsonObject(), "seatCaption"))).append("</li>");
        }
        return page(200, "Билет", "<h2>" + esc(Catalog.str(movie, "title")) + "</h2>"
                + "<p>" + esc(Catalog.str(cinema, "shortTitle")) + ", " + esc(Catalog.str(cinema, "address")) + "</p>"
                + "<p>" + esc(Catalog.str(o.schedule, "date")) + " " + esc(Catalog.str(o.schedule, "time").substring(0, 5))
                + ", " + esc(Catalog.str(o.schedule, "hall")) + "</p><ul>" + seats + "</ul>"
                + "<p>Номер билета: <b id=\"ticket\">" + o.ticket + "</b></p>"
                + "<img alt=\"QR\" src=\"" + backend.base + "images/200x200/qr/co/qrcode-" + o.token + ".png\">");
    }

    private String closeLink(String text) {
        return "<p><a id=\"close\" href=\"" + backend.base + "widget/close?status=failure\">" + text + "</a></p>";
    }

    private static Reply addCinemaForm(int status, String error) {
        return page(status, "Добавить кинотеатр", error
                + "<form method=\"post\" action=\"add_cinema\">"
                + "<label>Название <input name=\"name\"></label><br><label>Город <input name=\"city\"></label><br>"
                + "<label>Адрес <input name=\"address\"></label><br><label>E-mail <input name=\"email\"></label><br>"
                + "<button type=\"submit\">Отправить</button></form>");
    }

    private static Reply page(int status, String title, String body) {
        return Reply.html(status, "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title) + "</title>"
                + "<style>body{font-family:sans-serif;margin:16px}.error{color:#c00}</style></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>");
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(value == null ? "" : value) + "\">";
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
