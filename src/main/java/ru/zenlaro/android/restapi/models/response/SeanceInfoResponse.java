/*
 * Describes one film session with ids, date and time strings, a ready Calendar start time, prices,
 * a language id and a formats string array. Every format check, 3D and IMAX included, goes through
 * hasFormat, which compares tokens ignoring case. scheduleType folds those checks and languageId
 * into one FormatType. getDate and getTimeString parse the raw date and time strings on each call.
 */
package ru.zenlaro.android.restapi.models.response;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SeanceInfoResponse {
    /**
     * These match ScheduleInfoResponse.FormatType.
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
         * Language3D shares the text 3D with _3D, so getName alone does not separate them.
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
    private int id;
    private int movieId;
    private int cinemaId;
    private String date;
    private String time;
    private String[] formats;
    /**
     * Sale permission arrives here as a primitive boolean and is returned as stored, unlike
     * ScheduleInfoResponse and SeancesResponse.ScheduleInfoShort, which read it from text.
     */
    private boolean isSaleAllowed;
    private Double minPrice;
    private Double maxPrice;
    private Integer languageId;
    /**
     * Stored as a Calendar, not parsed from text as in ScheduleInfoResponse.
     */
    private Calendar startTime;

    /**
     * The id fields are primitive ints boxed on return, so these getters never give null; a field
     * that was never set reads as 0.
     */
    public Integer getId() {
        return this.id;
    }

    public Integer getMovieId() {
        return this.movieId;
    }

    public Integer getCinemaId() {
        return this.cinemaId;
    }

    public Calendar getDate() {
        // Parses yyyy-MM-dd in the default time zone, so the Calendar holds local midnight of that
        // day. A ParseException is only printed, leaving _date null for setTime.
        DateFormat form =  new SimpleDateFormat("yyyy-MM-dd");
        Date _date = null;
        try {
            _date = form.parse(this.date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(_date);
        return cal;
    }

    public String getTime() {
        return this.time;
    }

    public Calendar getStartTime() {
        return this.startTime;
    }

    public String[] getFormats() {
        return this.formats;
    }

    public boolean isSaleAllowed() {
        return this.isSaleAllowed;
    }

    public Double getMinPrice() {
        return minPrice;
    }

    public Double getMaxPrice() {
        return maxPrice;
    }

    public Integer getLanguageId() {
        return languageId;
    }

    private boolean hasFormat(String format) {
        boolean result = false;
        // Case-insensitive, so 3D, 3d and IMAX all match their lower-case tokens; null formats
        // gives false.
        if(this.formats != null) {
            for (String _format : this.formats) {
                if (_format.equalsIgnoreCase(format)) {
                    return true;
                }
            }
        }
        return result;
    }

    /**
     * Возвращает true если 3d
     */
    boolean is3d() {
        return this.hasFormat("3d");
    }

    /**
     * Возвращает true если IMAX
     */
    boolean isImax() {
        return this.hasFormat("imax");
    }

    /**
     * Возвращает true если Атмос
     */
    boolean isDolbyAtmos() {
        // Needs the space in Dolby Atmos; DolbyAtmos written as one word does not match here.
        return this.hasFormat("Dolby Atmos");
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
        return this.hasFormat("muvik");
    }

    /**
     * Возвращает тип сеанса исходя из полученных данных
     */
    public SeanceInfoResponse.FormatType scheduleType() {
        // Same branch order as ScheduleInfoResponse.scheduleType(); the 4DX 3D case is checked
        // after all the Atmos cases. Formats {"4DX", "3D", "Dolby Atmos"} with no language
        // give _4DX3D, so Atmos is not shown. With languageId 7, the same 4DX 3D session gives
        // Language3D.
        SeanceInfoResponse.FormatType result = SeanceInfoResponse.FormatType._2D;

        //если 2d
        if(!this.is3d() && !this.isImax() && !this.isDolbyAtmos() && !this.is4d() && (this.languageId == null || this.languageId == 0) && !this.isMovik()) {
            result = SeanceInfoResponse.FormatType._2D;
        }
        //если Muvik 2D
        else if(!this.is3d() && this.isMovik()) {
            // Muvik wins over IMAX, Atmos, 4DX and language: formats {Muvik, IMAX} give Muvik2D.
            result = SeanceInfoResponse.FormatType.Muvik2D;
        }
        //если Muvik 3D
        else if(this.is3d() && this.isMovik()) {
            result = SeanceInfoResponse.FormatType.Muvik3D;
        }
        //если 3D
        else if(this.is3d() && !this.isImax() && !this.isDolbyAtmos() && !this.is4d() && (this.languageId == null || this.languageId == 0) && !this.isMovik()) {
            result = SeanceInfoResponse.FormatType._3D;
        }
        //если IMAX
        else if(this.isImax() && !this.isDolbyAtmos() && !this.is3d() && !this.is4d() && (this.languageId == null || this.languageId == 0)) {
            result = SeanceInfoResponse.FormatType.Imax;
        }
        //если 4DX
        else if(!this.isDolbyAtmos() && this.is4d() && !this.isImax() && !this.is3d() && (this.languageId == null || this.languageId == 0)) {
            result = SeanceInfoResponse.FormatType._4DX;
        }
        //если Атмос
        else if(this.isDolbyAtmos() && !this.isImax() && !this.is3d() && !this.is4d() && (this.languageId == null || this.languageId == 0)) {
            result = SeanceInfoResponse.FormatType.Atmos;
        }
        //если На языке
        else if(this.languageId != null && this.languageId != 0 && !this.is3d()) {
            // Comes before the combined formats, so {IMAX, Dolby Atmos} with languageId 5 give
            // Language, not ImaxAtmos.
            result = SeanceInfoResponse.FormatType.Language;
        }
        //если IMAX Атмос
        else if(this.isImax() && this.isDolbyAtmos() && !this.is3d() && !this.is4d() && (this.languageId == null || this.languageId == 0)) {
            result = SeanceInfoResponse.FormatType.ImaxAtmos;
        }
        //если IMAX 3D
        else if(this.isImax() && this.is3d() && !this.isDolbyAtmos() && (this.languageId == null || this.languageId == 0)) {
            // No 4DX test here, so {IMAX, 3D, 4DX} without a language stop at Imax3D.
            result = SeanceInfoResponse.FormatType.Imax3D;
        }
        //если Атмос 3D
        else if(this.isDolbyAtmos() && this.is3d() && !this.isImax() && !this.is4d() && (this.languageId == null || this.languageId == 0)) {
            result = SeanceInfoResponse.FormatType.Atmos3D;
        }
        //если Атмос 4D
        else if(this.isDolbyAtmos() && this.is4d() && !this.isImax() && !this.is3d() && (this.languageId == null || this.languageId == 0)) {
            result = SeanceInfoResponse.FormatType.Atmos4DX;
        }
        //если 4DX 3D
        else if(this.is4d() && this.is3d() && (this.languageId == null || this.languageId == 0)) {
            result = SeanceInfoResponse.FormatType._4DX3D;
        }
        //если 3D на языке
        else if(this.languageId != null && this.languageId != 0 && this.is3d()) {
            result = SeanceInfoResponse.FormatType.Language3D;
        }

        // Combinations that match no branch, such as {IMAX, 3D, Dolby Atmos}, return the _2D
        // default.
        return result;
    }


    // Фомрамировать время для вывода пользователю в формате HH:MM
    public String getTimeString() {
        // time needs at least two numeric parts split by colons, or the indexing or
        // Integer.valueOf throws; 18:30:00 becomes 18:30 and 9:5 becomes 09:05.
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
