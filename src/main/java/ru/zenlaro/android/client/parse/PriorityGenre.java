/*
 * Keeps a stored tally of how often each genre id has been recorded, built on ParseModelBase.
 * update reads the saved list and bumps the count of entries whose id equals this instance's
 * genreId, or appends this instance when none match. It then sorts the list and saves it. The
 * preferences name, object name, array class and comparator returned below are what the base class
 * is handed for storing, reading and ordering the list.
 */
package ru.zenlaro.android.client.parse;

import android.content.Context;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class PriorityGenre extends ParseModelBase<PriorityGenre> {
    /**
     * Orders by count, highest first: counts 5 and 2 give -1, so the entry with 5 comes first, and
     * equal counts give 0.
     */
    private static final Comparator<PriorityGenre> DEFAULT_COMPARATOR = new Comparator<PriorityGenre>() {
        @Override
        public int compare(PriorityGenre lhs, PriorityGenre rhs) {
            return lhs.getCount() > rhs.getCount() ? -1 : lhs.getCount() == rhs.getCount() ? 0 : 1;
        }
    };

    private int count;
    private Integer genreId;
    private String genreName;

    public PriorityGenre(Context context) {
        super(context);
    }

    public Integer getGenreId() {
        return genreId;
    }

    public void setGenreId(Integer genreId) {
        this.genreId = genreId;
    }

    public String getGenreName() {
        return genreName;
    }

    public void setGenreName(String genreName) {
        this.genreName = genreName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    protected String getPreferencesName() {
        return "parse_pref_genre";
    }

    @Override
    protected String getObjectName() {
        return "priority_genre";
    }

    @Override
    protected Class<PriorityGenre[]> getExpectedObjectType() {
        return PriorityGenre[].class;
    }

    @Override
    protected Comparator<PriorityGenre> getComparator() {
        return DEFAULT_COMPARATOR;
    }

    /**
     * A null read is treated as an empty list. Every stored entry with an equal id is incremented,
     * not only the first. If none matched, this object itself joins the list with whatever count
     * it currently holds.
     */
    public List<PriorityGenre> update() {
        List<PriorityGenre> priorityGenres = getFromPreferences();

        if (priorityGenres == null) {
            priorityGenres = new ArrayList<>();
        }

        boolean priorityGenreExist = false;
        for(PriorityGenre currentGenre : priorityGenres) {
            if (currentGenre.getGenreId().equals(genreId)) {
                priorityGenreExist = true;
                currentGenre.setCount(currentGenre.getCount() + 1);
            }
        }

        if (!priorityGenreExist) {
            priorityGenres.add(this);
        }

        priorityGenres = sort(priorityGenres);

        saveToPreferences(priorityGenres);

        return priorityGenres;
    }
}
