/*
 * Counts app launches per weekday. Each update records one launch for today in the stored list,
 * saves it, and returns it ordered most frequent first.
 */
package ru.zenlaro.android.client.parse;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

/**
 * Launch count per day of week, stored in preferences
 */
public class PriorityDay extends ParseModelBase<PriorityDay> {
    /**
     * Holds a Calendar DAY_OF_WEEK value, from SUNDAY (1) to SATURDAY (7).
     */
    private Integer day;
    private int count;

    private static final Comparator<PriorityDay> DEFAULT_COMPARATOR = new Comparator<PriorityDay>() {
        @Override
        public int compare(PriorityDay lhs, PriorityDay rhs) {
            // Orders by count, descending: compare(3, 5) gives 1, so the entry with 5 comes first;
            // equal counts give 0.
            return lhs.getCount() <= rhs.getCount() ? lhs.getCount() == rhs.getCount() ? 0 : lhs.getCount() < rhs.getCount() ? 1 : -1 : -1;
        }
    };

    public PriorityDay(Context context) {
        super(context);
    }

    public Integer getDay() {
        return day;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    protected String getPreferencesName() {
        return "parse_pref_day";
    }

    @Override
    protected String getObjectName() {
        return "priority_day";
    }

    @Override
    protected Class<PriorityDay[]> getExpectedObjectType() {
        return PriorityDay[].class;
    }

    @Override
    protected Comparator<PriorityDay> getComparator() {
        return DEFAULT_COMPARATOR;
    }

    public List<PriorityDay> update() {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);

        day = calendar.get(Calendar.DAY_OF_WEEK);
        // A weekday seen for the first time starts at 1, and this object itself is added to the
        // list.
        count = 1;

        List<PriorityDay> priorityDays = getFromPreferences();
        if (priorityDays == null) priorityDays = new ArrayList<>();

        boolean priorityDayExist = false;
        for (PriorityDay currentDay : priorityDays) {
            // Stored entries are matched by weekday, and the matching entry is incremented in
            // place.
            if (currentDay.getDay().equals(day)) {
                priorityDayExist = true;
                currentDay.setCount(currentDay.getCount() + 1);
            }
        }
        // Only this instance carries a context; entries read back from JSON have none, and they
        // are only sorted and serialized here.
        if (!priorityDayExist) priorityDays.add(this);
        priorityDays = sort(priorityDays);
        saveToPreferences(priorityDays);
        return priorityDays;
    }
}
