/*
 * Keeps a stored tally of how often each cinema id has been recorded, built on ParseModelBase.
 * update reads the saved list and increments entries whose cinemaId equals this instance's, or
 * appends this instance when none do. It then sorts the list by count and saves it. The
 * preferences name, object name, array class and comparator returned below are the values the base
 * class is given for that storage and ordering.
 */
package ru.zenlaro.android.client.parse;

import android.content.Context;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class PriorityNearestCinema extends ParseModelBase<PriorityNearestCinema> {
    /**
     * Descending by count: counts 3 and 7 give 1, so the entry with 7 sorts ahead, and equal
     * counts give 0.
     */
    private static final Comparator<PriorityNearestCinema> DEFAULT_COMPARATOR = new Comparator<PriorityNearestCinema>() {
        @Override
        public int compare(PriorityNearestCinema lhs, PriorityNearestCinema rhs) {
            return lhs.getCount() > rhs.getCount() ? -1 : lhs.getCount() == rhs.getCount() ? 0 : 1;
        }
    };

    private int count;
    private Integer cinemaId;
    private String cinemaName;

    public PriorityNearestCinema(Context context) {
        super(context);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Integer getCinemaId() {
        return cinemaId;
    }

    public void setCinemaId(Integer cinemaId) {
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
        return "parse_pref_nearest_cinema";
    }

    @Override
    protected String getObjectName() {
        return "priority_nearest_cinema";
    }

    @Override
    protected Class<PriorityNearestCinema[]> getExpectedObjectType() {
        return PriorityNearestCinema[].class;
    }

    @Override
    protected Comparator<PriorityNearestCinema> getComparator() {
        return DEFAULT_COMPARATOR;
    }

    /**
     * A null read becomes a new empty list, so the first call still saves a one-entry list. The
     * list returned by sort is the one both saved and returned.
     */
    public List<PriorityNearestCinema> update() {
        List<PriorityNearestCinema> priorityNearestCinemas = getFromPreferences();

        if (priorityNearestCinemas == null) {
            priorityNearestCinemas = new ArrayList<>();
        }

        // Set when any stored entry's cinemaId equals this one; every such entry is incremented.
        // Left false, this object is appended, so the caller's instance itself becomes part of the
        // saved and returned list.
        boolean priorityGenreExist = false;
        for(PriorityNearestCinema currentCinema : priorityNearestCinemas) {
            if (currentCinema.getCinemaId().equals(cinemaId)) {
                priorityGenreExist = true;
                currentCinema.setCount(currentCinema.getCount() + 1);
            }
        }

        if (!priorityGenreExist) {
            priorityNearestCinemas.add(this);
        }

        priorityNearestCinemas = sort(priorityNearestCinemas);

        saveToPreferences(priorityNearestCinemas);

        return priorityNearestCinemas;
    }
}
