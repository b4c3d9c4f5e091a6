package ru.zenlaro.android.parse;

import android.content.Context;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ru.zenlaro.android.client.parse.ParseModelBase;

/**
 * Per-cinema visit counter persisted under "parse_pref_top_viewing_cinema". The stored list is
 * kept ordered by count, highest first, so its first entry is the most viewed cinema.
 */
public class TopViewingCinema extends ParseModelBase<TopViewingCinema> {
    private static final Comparator<TopViewingCinema> DEFAULT_COMPARATOR = new Comparator<TopViewingCinema>() {
        @Override
        public int compare(TopViewingCinema lhs, TopViewingCinema rhs) {
            return lhs.count > rhs.count ? -1 : lhs.count == rhs.count ? 0 : 1;
        }
    };

    private int count;
    private Integer cinemaId;
    private String cinemaName;

    public TopViewingCinema(Context context) {
        super(context);
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Integer getCinemaId() {
        return cinemaId;
    }

    public void setCinemaId(int cinemaId) {
        this.cinemaId = cinemaId;
    }

    public String getCinemaName() {
        return cinemaName;
    }

    public void setCinemaName(String cinemaName) {
        this.cinemaName = cinemaName;
    }

    @Override
    protected String getPreferencesName() {
        return "parse_pref_top_viewing_cinema";
    }

    @Override
    protected String getObjectName() {
        return "top_viewing_cinema";
    }

    @Override
    protected Class<TopViewingCinema[]> getExpectedObjectType() {
        return TopViewingCinema[].class;
    }

    @Override
    protected Comparator<TopViewingCinema> getComparator() {
        return DEFAULT_COMPARATOR;
    }

    /**
     * Counts one more visit of this cinema: a stored entry with the same id gains one, otherwise
     * this instance is added with the count it holds. The sorted list is saved and returned.
     */
    public List<TopViewingCinema> update() {
        List<TopViewingCinema> cinemas = getFromPreferences();

        if (cinemas == null) {
            cinemas = new ArrayList<>();
        }

        boolean cinemaExists = false;
        for (TopViewingCinema cinema : cinemas) {
            if (cinema.cinemaId != null && cinema.cinemaId.equals(cinemaId)) {
                cinemaExists = true;
                cinema.count++;
                if (cinemaName != null) {
                    cinema.cinemaName = cinemaName;
                }
            }
        }

        if (!cinemaExists) {
            cinemas.add(this);
        }

        cinemas = sort(cinemas);

        saveToPreferences(cinemas);

        return cinemas;
    }
}
