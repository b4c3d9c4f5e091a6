/*
 * Groups the sessions of one movie at one cinema on one date: the movie, the cinema, a yyyy-MM-dd
 * date string and an array of ScheduleInfoShort. Each short entry carries its own Boolean format
 * flags instead of a formats list. scheduleType maps those flags and the language id to a
 * ShowTimeType, using the same branch order as the other session classes. Null flags read as
 * false, and getDate parses the date string on each call.
 */
package ru.zenlaro.android.restapi.models.response;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.zenlaro.android.restapi.models.LanguageInfo;

public class SeancesResponse {

    public enum ShowTimeType {
        ShowTimeType2D("2D"),
        ShowTimeTypeMuvik2D("Muvik 2D"),
        ShowTimeTypeMuvik3D("Muvik 3D"),
        ShowTimeType3D("3D"),
        ShowTimeTypeImax("Imax"),
        ShowTimeType4DX("4DX"),
        ShowTimeTypeAtmos("Dolby Atmos"),
        ShowTimeTypeLanguage("На "),
        ShowTimeTypeImaxAtmos("Imax Atmos"),
        ShowTimeTypeImax3D("Imax 3D"),
        ShowTimeTypeAtmos3D("Atmos 3D"),
        ShowTimeTypeAtmos4DX("Atmos 4D"),
        ShowTimeType4DX3D("4DX 3D"),
        /**
         * Shares the text 3D with ShowTimeType3D.
         */
        ShowTimeTypeLanguage3D("3D"),
        /**
         * Has the same text as ShowTimeTypeLanguage, so getName cannot tell them apart.
         */
        Language("На ");

        private String mName;
        ShowTimeType(String name) {
            mName = name;
         }

        public String getName() {
            return this.mName;
        }
    }

    public static class ScheduleInfoShort {
        private int id;

        private String time;

        /**
         * Kept as raw text and returned unparsed.
         */
        private String startTime;

        /**
         * Sale permission is text; isSaleAllowed() accepts only the exact strings 1 and true, and
         * null or any other text means false.
         */
        private String isSaleAllowed;

        /**
         * These boxed flags may be null; each getter below turns null into false and reboxes the
         * result, so callers never see a null flag.
         */
        private Boolean is3d;

        private Boolean isMovik;

        private Boolean is4d;

        private Boolean isImax;

        private Boolean isDolbyAtmos;

        private Double minPrice;

        private Double maxPrice;

        private SubtitleInfoResponse subtitle;

        private LanguageInfo language;

        private int maxSeatsInOrder;

        public int getId() {
            return this.id;
        }

        public String getTime() {
            return this.time;
        }

        public String getStartTime() {
            return this.startTime;
        }

        public boolean isSaleAllowed() {
            return "1".equals(this.isSaleAllowed) || "true".equals(this.isSaleAllowed);
        }

        public Double getMinPrice() {
            return this.minPrice;
        }

        public Double getMaxPrice() {
            return this.maxPrice;
        }

        public int getMaxSeatsInOrder() {
            return this.maxSeatsInOrder;
        }

        public Boolean is3d() {
            return this.is3d != null ? (boolean)this.is3d : false;
        }

        public Boolean getIsMovik() {
            return this.isMovik != null ? (boolean)this.isMovik : false;
        }

        public Boolean getIs4d() { return this.is4d != null ? (boolean)this.is4d : false; }

        public Boolean isImax() {
            return this.isImax != null ? (boolean)this.isImax : false;
        }

        public Boolean isDolbyAtmos() {
            return this.isDolbyAtmos != null ? (boolean)this.isDolbyAtmos : false;
        }

        public SubtitleInfoResponse getSubtitle() { return this.subtitle; }

        public LanguageInfo getLanguage() { return this.language; }

        public ShowTimeType scheduleType() {
            // Returns the first matching branch, or _2D if none matches. A language id of 0 means
            // no language, and getLanguage() must be non-null whenever evaluation reaches a
            // language test; with every flag false, the very first branch calls
            // getLanguage().getId().
            ShowTimeType result = ShowTimeType.ShowTimeType2D;

            //если 2d
            if(!this.is3d() && !this.isImax() && !this.isDolbyAtmos() && !this.getIs4d() && this.getLanguage().getId() == 0 && !this.getIsMovik()) {
                result = ShowTimeType.ShowTimeType2D;
            }
            //если Muvik 2D
            else if(!this.is3d() && this.getIsMovik()) {
                // Muvik wins over IMAX, Atmos, 4DX and language: isMovik with isImax gives
                // ShowTimeTypeMuvik2D.
                result = ShowTimeType.ShowTimeTypeMuvik2D;
            }
            //если Muvik 3D
            else if(this.is3d() && this.getIsMovik()) {
                result = ShowTimeType.ShowTimeTypeMuvik3D;
            }
            //если 3D
            else if(this.is3d() && !this.isImax() && !this.isDolbyAtmos() && !this.getIs4d() && this.getLanguage().getId() == 0 && !this.getIsMovik()) {
                result = ShowTimeType.ShowTimeType3D;
            }
            //если IMAX
            else if(this.isImax() && !this.isDolbyAtmos() && !this.is3d() && !this.getIs4d() && this.getLanguage().getId() == 0) {
                result = ShowTimeType.ShowTimeTypeImax;
            }
            //если 4DX
            else if(!this.isDolbyAtmos() && this.getIs4d() && !this.isImax() && !this.is3d() && this.getLanguage().getId() == 0) {
                result = ShowTimeType.ShowTimeType4DX;
            }
            //если Атмос
            else if(this.isDolbyAtmos() && !this.isImax() && !this.is3d() && !this.getIs4d() && this.getLanguage().getId() == 0) {
                result = ShowTimeType.ShowTimeTypeAtmos;
            }
            //если На языке
            else if(this.getLanguage().getId() != 0 && !this.is3d()) {
                // Comes before the combined formats, so IMAX plus Atmos with a language gives
                // ShowTimeTypeLanguage.
                result = ShowTimeType.ShowTimeTypeLanguage;
            }
            //если IMAX Атмос
            else if(this.isImax() && this.isDolbyAtmos() && !this.is3d() && !this.getIs4d() && this.getLanguage().getId() == 0) {
                result = ShowTimeType.ShowTimeTypeImaxAtmos;
            }
            //если IMAX 3D
            else if(this.isImax() && this.is3d() && !this.isDolbyAtmos() && this.getLanguage().getId() == 0) {
                // Does not test 4DX, so IMAX, 3D and 4DX together give ShowTimeTypeImax3D.
                result = ShowTimeType.ShowTimeTypeImax3D;
            }
            //если Атмос 3D
            else if(this.isDolbyAtmos() && this.is3d() && !this.isImax() && !this.getIs4d() && this.getLanguage().getId() == 0) {
                result = ShowTimeType.ShowTimeTypeAtmos3D;
            }
            //если Атмос 4D
            else if(this.isDolbyAtmos() && this.getIs4d() && !this.isImax() && !this.is3d() && this.getLanguage().getId() == 0) {
                result = ShowTimeType.ShowTimeTypeAtmos4DX;
            }
            //если 4DX 3D
            else if(this.getIs4d() && this.is3d() && this.getLanguage().getId() == 0) {
                result = ShowTimeType.ShowTimeType4DX3D;
            }
            //если 3D на языке
            else if(this.getLanguage().getId() != 0 && this.is3d()) {
                // With is3d true and language id 3, every earlier branch fails (the 3D branch on
                // its language test), and evaluation ends here at ShowTimeTypeLanguage3D.
                result = ShowTimeType.ShowTimeTypeLanguage3D;
            }

            return result;
        }

        public String getTimeString() {
            // time needs at least two numeric parts split by colons, or the indexing or
            // Integer.valueOf throws; 9:5:00 becomes 09:05.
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

    private MovieInfoResponse movie;

    private CinemaInfoResponse cinema;

    private String date;

    private ScheduleInfoShort schedules[];

    public MovieInfoResponse getMovie() {
        return this.movie;
    }

    public CinemaInfoResponse getCinema() {
        return this.cinema;
    }

    public Calendar getDate() {
        // Parses yyyy-MM-dd in the default time zone, yielding local midnight. A ParseException is
        // only printed, leaving _date null for setTime.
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

    public ScheduleInfoShort[] getSchedules() {
        // Returns the stored array itself, so changes the caller makes are seen by this object.
        return this.schedules;
    }
}
