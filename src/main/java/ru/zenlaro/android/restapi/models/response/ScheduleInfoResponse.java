/*
 * Describes one film session as the API sends it: movie, cinema, prices, seat categories, subtitle
 * and language, raw date and time strings, and format data. Format comes from two sources: the
 * is3d and isImax fields, and the formats string array, which hasFormat scans for the Atmos, 4DX
 * and Muvik tokens. scheduleType combines these with languageId into one FormatType, whose getName
 * text is what gets displayed. getStartTime and getTimeString derive their values from the raw
 * strings on every call instead of storing them.
 */
package ru.zenlaro.android.restapi.models.response;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ru.zenlaro.android.restapi.models.LanguageInfo;

public class ScheduleInfoResponse {
    public static class SeatCategory {

        private int id;

        private String name;

        private double price;

        public int getId() {
            return this.id;
        }

        public String getName() {
            return this.name;
        }

        public double getPrice() {
            return this.price;
        }
    }

    /**
     * getName() gives display text. These constants also appear in SeanceInfoResponse.FormatType,
     * in the same order.
     */
    public enum FormatType {
        _2D("2D"),
        Muvik2D("Muvik 2D"),
        Muvik3D("Muvik 3D"),
        _3D("3D"),
        Imax("Imax"),
        _4DX("4DX"),
        Atmos("Dolby Atmos"),
        Language("На "),
        ImaxAtmos("Imax Atmos"),
        Imax3D("Imax 3D"),
        Atmos3D("Atmos 3D"),
        Atmos4DX("Atmos 4D"),
        _4DX3D("4DX 3D"),
        /**
         * Shares the text 3D with _3D, so getName alone cannot tell a 3D session with a language
         * from a plain 3D one.
         */
        Language3D("3D");

        private String mName;
        FormatType(String name) {
            mName = name;
        }

        public String getName() {
            return this.mName;
        }
    }

    private MovieInfoResponse movie;
    private CinemaInfoResponse cinema;
    private Integer languageId;
    private LanguageInfo language;
    private Double minPrice;
    private Double maxPrice;
    private SubtitleInfoResponse subtitle;
    private SeatCategory seatCategories[];
    /**
     * isOrigin, isImax and isAtmos are Boolean objects and can be null; isImax() turns null into
     * false, while isOrigin() and isAtmos() return the object as it is.
     */
    private Boolean isOrigin;
    private Boolean isImax;
    private String isSaleAllowed;
    /**
     * Format tokens compared case-sensitively by hasFormat; 3D and IMAX are read from is3d and
     * isImax, not from here.
     */
    private String[] formats;
    private String date;
    private String time;
    private String startTime;
    private String hall;
    private boolean is3d;
    private int maxSeatsInOrder;
    private Boolean isAtmos;

    public MovieInfoResponse getMovie() {
        return this.movie;
    }

    public CinemaInfoResponse getCinema() {
        return this.cinema;
    }

    public String getDate() {
        return this.date;
    }

    public String getTime() {
        return this.time;
    }

    // Время начала сеанса
    public Calendar getStartTime() {
        // The pattern needs a numeric offset after the seconds, and that offset decides the
        // instant: a value ending T18:30:00+0300 denotes 15:30 UTC. The returned Calendar uses the
        // default time zone.
        DateFormat formatter =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date fd = null;
        try {
            fd = (Date)formatter.parse(startTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fd);
        return calendar;
    }

    public String getHall() {
        return hall;
    }

    public boolean is3d() {
        return this.is3d;
    }

    public Boolean isImax() {
        return isImax != null && isImax;
    }

    public Boolean isAtmos() {
        return isAtmos;
    }

    public Boolean isOrigin() {
        return isOrigin;
    }

    // Разрешена ли продажа
    public boolean isSaleAllowed() {
        // Case-sensitive exact match: only 1 or true give true; null, 0, TRUE or any other text
        // give false.
        return "1".equals(isSaleAllowed) || "true".equals(isSaleAllowed);
    }

    public Double getMinPrice() {
        return minPrice;
    }

    public Double getMaxPrice() {
        return maxPrice;
    }

    public SeatCategory[] getSeatCategories() {
        return this.seatCategories;
    }

    public int getMaxSeatsInOrder() {
        return maxSeatsInOrder;
    }

    public SubtitleInfoResponse getSubtitle() {
        return subtitle;
    }

    public LanguageInfo getLanguage() {
        return language;
    }

    public ScheduleInfoResponse.FormatType scheduleType() {
        // Tests the branches from top to bottom and returns the first match; a session that
        // matches none keeps this _2D default. For example, isImax and is3d true with DolbyAtmos
        // in formats fail every branch, because Imax3D requires no Atmos and Atmos3D requires no
        // IMAX, so they come out as _2D.
        ScheduleInfoResponse.FormatType result = ScheduleInfoResponse.FormatType._2D;

        //если 2d
        if(!this.is3d() && !this.isImax() && !this.isDolbyAtmos() && !this.is4d() && (this.languageId == null || this.languageId == 0) && !this.isMovik()) {
            // Reached only when no flag or token is set and languageId is null or 0; this gives
            // the same value as the default.
            result = ScheduleInfoResponse.FormatType._2D;
        }
        //если Muvik 2D
        else if(!this.is3d() && this.isMovik()) {
            // The Muvik branches ignore IMAX, Atmos, 4DX and language, so a movik token with
            // isImax true gives Muvik2D.
            result = ScheduleInfoResponse.FormatType.Muvik2D;
        }
        //если Muvik 3D
        else if(this.is3d() && this.isMovik()) {
            result = ScheduleInfoResponse.FormatType.Muvik3D;
        }
        //если 3D
        else if(this.is3d() && !this.isImax() && !this.isDolbyAtmos() && !this.is4d() && (this.languageId == null || this.languageId == 0) && !this.isMovik()) {
            result = ScheduleInfoResponse.FormatType._3D;
        }
        //если IMAX
        else if(this.isImax() && !this.isDolbyAtmos() && !this.is3d() && !this.is4d() && (this.languageId == null || this.languageId == 0)) {
            result = ScheduleInfoResponse.FormatType.Imax;
        }
        //если 4DX
        else if(!this.isDolbyAtmos() && this.is4d() && !this.isImax() && !this.is3d() && (this.languageId == null || this.languageId == 0)) {
            result = ScheduleInfoResponse.FormatType._4DX;
        }
        //если Атмос
        else if(this.isDolbyAtmos() && !this.isImax() && !this.is3d() && !this.is4d() && (this.languageId == null || this.languageId == 0)) {
            result = ScheduleInfoResponse.FormatType.Atmos;
        }
        //если На языке
        else if(this.languageId != null && this.languageId != 0 && !this.is3d()) {
            // Checked before ImaxAtmos and the other combined formats, so isImax true with
            // DolbyAtmos and languageId 5 gives Language. A 3D session with a language and no
            // movik token fails every branch down to Language3D.
            result = ScheduleInfoResponse.FormatType.Language;
        }
        //если IMAX Атмос
        else if(this.isImax() && this.isDolbyAtmos() && !this.is3d() && !this.is4d() && (this.languageId == null || this.languageId == 0)) {
            result = ScheduleInfoResponse.FormatType.ImaxAtmos;
        }
        //если IMAX 3D
        else if(this.isImax() && this.is3d() && !this.isDolbyAtmos() && (this.languageId == null || this.languageId == 0)) {
            // Does not check 4DX, so isImax, is3d and a 4dx token together give Imax3D before
            // _4DX3D is tried.
            result = ScheduleInfoResponse.FormatType.Imax3D;
        }
        //если Атмос 3D
        else if(this.isDolbyAtmos() && this.is3d() && !this.isImax() && !this.is4d() && (this.languageId == null || this.languageId == 0)) {
            result = ScheduleInfoResponse.FormatType.Atmos3D;
        }
        //если Атмос 4D
        else if(this.isDolbyAtmos() && this.is4d() && !this.isImax() && !this.is3d() && (this.languageId == null || this.languageId == 0)) {
            result = ScheduleInfoResponse.FormatType.Atmos4DX;
        }
        //если 4DX 3D
        else if(this.is4d() && this.is3d() && (this.languageId == null || this.languageId == 0)) {
            result = ScheduleInfoResponse.FormatType._4DX3D;
        }
        //если 3D на языке
        else if(this.languageId != null && this.languageId != 0 && this.is3d()) {
            result = ScheduleInfoResponse.FormatType.Language3D;
        }

        return result;
    }

    /**
     * Возвращает true если Атмос
     */
    boolean isDolbyAtmos() {
        // Needs the exact token DolbyAtmos with no space. SeanceInfoResponse looks for Dolby Atmos
        // ignoring case, and it uses muvik where this class uses movik.
        return this.hasFormat("DolbyAtmos");
    }

    /**
     * Возвращает true если 4DX
     */
    boolean is4d() {
        return this.hasFormat("4dx");
    }

    /**
     * Возвращает true если Muvik
     */
    boolean isMovik() {
        return this.hasFormat("movik");
    }

    /**
     * Имеет ли сеанс указанный формат
     * @return false если не имеет, true если имеет
     */
    private boolean hasFormat(String format) {
        boolean result = false;

        // Null formats means no format at all; the first equal token returns true at once.
        if(this.formats != null) {
            for (String _format : this.formats) {
                if (_format.equals(format)) {
                    return true;
                }
            }
        }
        return result;
    }



    // Фомрамировать время для вывода пользователю в формате HH:MM
    public String getTimeString() {
        // time must have at least two colon-separated numeric parts; with fewer parts or with
        // non-digits, the index or Integer.valueOf throws. 9:5:00 becomes 09:05 and 18:30:00
        // becomes 18:30, so seconds are dropped.
        String[] partsOfTime = this.time.split(":");

        String buff = String.format(
                new Locale("ru", "RU"),
                "%02d:%02d",
                Integer.valueOf(partsOfTime[0]),
                Integer.valueOf(partsOfTime[1])
        );

        return buff;
    }

}
