/*
 * Holds one order as the API returns it: fee, price, contacts, place count, its session, reserved
 * seats, loyalty entries, a barcode token, a ticket string and several URLs. With no setters or
 * constructor, the fields get non-default values only through reflection, as JSON mappers do.
 * Getters return the stored values directly, arrays included; getCTime alone computes, reparsing
 * ctime on each call.
 */
package ru.zenlaro.android.restapi.models.response;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class OrderResponse {
    private Integer fee;
    private String barcodeToken;
    private String phone;
    private String pkpassURL;
    private String qrcodeURL;
    private ScheduleInfoResponse schedule;
    private String email;
    private Integer placeCount;
    private Float price;
    private int id;
    private ReservedSeatResponse seats[];
    private LoyaltyResponse loyalties[];
    private String ctime;
    private String ticket;
    private String icsURL;

    /**
     * Parses ctime as yyyy-MM-dd in the default time zone, giving local midnight of that day;
     * DateFormat.parse ignores any text after the day. A ParseException is only printed, so fd
     * stays null when it is passed to setTime.
     */
    public Calendar getCTime() {
        DateFormat formatter =  new SimpleDateFormat("yyyy-MM-dd");
        Date fd = null;
        try {
            fd = (Date)formatter.parse(ctime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fd);
        return calendar;
    }

    public Integer getFee() {
        return fee;
    }

    public String getBarcodeToken() {
        return barcodeToken;
    }

    public String getPhone() {
        return phone;
    }

    public String getPKpassURL() {
        return pkpassURL;
    }

    public String getQRcodeURL() {
        return qrcodeURL;
    }

    public ScheduleInfoResponse getSchedule() {
        return schedule;
    }

    public String getEmail() {
        return email;
    }

    public Integer getPlaceCount() {
        return placeCount;
    }

    public Float getPrice() {
        return price;
    }

    public int getId() {
        return id;
    }

    public ReservedSeatResponse[] getSeats() {
        return seats;
    }

    public LoyaltyResponse[] getLoyalties() {
        return loyalties;
    }

    public String getTicket() {
        return ticket;
    }

    public String getIcsURL() {
        return icsURL;
    }
}
