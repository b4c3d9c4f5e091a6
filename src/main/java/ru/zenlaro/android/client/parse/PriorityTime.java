/*
 * Counts how often update is called in each of four parts of the day, storing the tallies through
 * ParseModelBase under its own preferences and object names. update classifies the current hour,
 * then either increments the stored entry for that part of the day or adds this instance with a
 * count of 1. It then sorts the list by count and saves it.
 */
package ru.zenlaro.android.client.parse;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

public class PriorityTime extends ParseModelBase<PriorityTime> {
    private static String MORNING = "morning";
    private static String AFTERNOON = "afternoon";
    private static String EVENING = "evening";
    private static String NIGHT = "night";

    /**
     * Highest count first; for counts 4 and 4 it returns 0, leaving their relative order to the
     * sort that uses it.
     */
    private static final Comparator<PriorityTime> DEFAULT_COMPARATOR = new Comparator<PriorityTime>() {
        @Override
        public int compare(PriorityTime lhs, PriorityTime rhs) {
            return lhs.getCount() > rhs.getCount() ? -1 : lhs.getCount() == rhs.getCount() ? 0 : 1;
        }
    };

    private String time;
    private int count;

    public PriorityTime(Context context) {
        super(context);
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    protected String getPreferencesName() {
        return "parse_pref_time";
    }

    @Override
    protected String getObjectName() {
        return "priority_time";
    }

    @Override
    protected Class<PriorityTime[]> getExpectedObjectType() {
        return PriorityTime[].class;
    }

    @Override
    protected Comparator<PriorityTime> getComparator() {
        return DEFAULT_COMPARATOR;
    }

    /**
     * Buckets the device's current local hour: 6 to 11 is morning, 12 to 18 afternoon, 19 to 23
     * evening, and 0 to 5 falls through to night. At 19:30 HOUR_OF_DAY is 19, giving evening.
     */
    private String getTimeOfDay() {
        int timeOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        return (timeOfDay >= 6  && timeOfDay < 12) ? MORNING     :
               (timeOfDay >= 12 && timeOfDay < 19) ? AFTERNOON   :
               (timeOfDay >= 19 && timeOfDay < 24) ? EVENING     : NIGHT;
    }

    public List<PriorityTime> update() {
        // time and count are set before the lookup, so when no stored entry has this time, this
        // object is appended already carrying the current bucket and a count of 1.
        time = getTimeOfDay();
        count = 1;

        List<PriorityTime> priorityTimes = getFromPreferences();

        if (priorityTimes == null) {
            priorityTimes = new ArrayList<>();
        }

        boolean priorityTimeExist = false;
        for(PriorityTime currenTime : priorityTimes) {
            if (currenTime.getTime().equals(time)) {
                priorityTimeExist = true;
                currenTime.setCount(currenTime.getCount() + 1);
            }
        }

        if (!priorityTimeExist) {
            priorityTimes.add(this);
        }

        priorityTimes = sort(priorityTimes);

        saveToPreferences(priorityTimes);

        return priorityTimes;
    }
}
