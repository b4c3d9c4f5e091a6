/*
 * Builds one card per show format type for a single Seances object: a title with a price summary
 * above a horizontal timetable row. The constructor copies the grouped map into a TreeMap ordered
 * by ShowTimeType.compareTo, and adapter positions follow that order. setSeances must be called
 * before binding, because refreshContent reads the Seances for the language check and passes it on
 * to the buttons. Binding sorts each group by start time, works out the title and currency sign,
 * and hands the sorted list to SeanceTimetableView.setTimetable.
 */
package ru.zenlaro.android.ui.seances.view;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import junit.framework.Assert;

import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.Seances;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.models.response.SeancesResponse.ScheduleInfoShort;
import ru.zenlaro.android.restapi.models.response.SeancesResponse.ShowTimeType;
import ru.zenlaro.android.restapi.models.response.SubwayStationResponse;

class SeancesAdapter extends RecyclerView.Adapter<SeancesAdapter.ViewHolder> {
    private Context mContext;
    private Seances mSeances;
    private String mTag;
    private HashMap<Integer, SubwayStationResponse> mSubwayStationsList;

    // TreeMap хранит блоки расписания отсортированными по ShowTimeType
    TreeMap<ShowTimeType, ArrayList<ScheduleInfoShort>> mSeancesByFormatType;

    public SeancesAdapter(Context context, Map<ShowTimeType, ArrayList<ScheduleInfoShort>> seancesByFormatType, String tag, HashMap<Integer, SubwayStationResponse> subwayStationsList) {
        this.mContext = context;
        // The raw comparator casts both keys to ShowTimeType, so a key of any other type throws
        // ClassCastException.
        this.mSeancesByFormatType = new TreeMap<>(new SeancesByFormatTypeComparator());
        this.mSeancesByFormatType.putAll(seancesByFormatType);
        this.mTag = tag;
        this.mSubwayStationsList = subwayStationsList;
    }

    public Seances getSeances() {
        return mSeances;
    }

    public void setSeances(Seances seances) {
        this.mSeances = seances;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        View mView;

        public ViewHolder(View view) {
            super(view);
            mView = view;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        assert (inflater != null);
        // The root of view_seance_timetable must be a SeanceTimetableView, because refreshContent
        // casts the inflated root to it.
        View timetableView = inflater.inflate(R.layout.view_seance_timetable, parent, false);
        return new ViewHolder(timetableView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Both arrays are rebuilt on each bind from the same TreeMap, so the same index pairs a
        // format type with its own list.
        Object keys[] = mSeancesByFormatType.keySet().toArray();
        Object values[] = mSeancesByFormatType.values().toArray();

        ShowTimeType formatType = (ShowTimeType) keys[position];
        assert (formatType != null);

        ArrayList<ScheduleInfoShort> seances = (ArrayList<ScheduleInfoShort>) values[position];
        assert (seances != null);

        refreshContent(holder.mView, formatType, seances);
    }

    private void refreshContent(View root, ShowTimeType formatType, ArrayList<ScheduleInfoShort> schedule) {
        AppCompatTextView titleTextView = (AppCompatTextView) root.findViewById(R.id.title);
        AppCompatTextView titleTextCurrency = (AppCompatTextView) root.findViewById(R.id.title_currency);

        String typeName = formatType.getName();

        // The language type gets a different name: the original language label if the Seances has
        // a language, otherwise an empty name, so the title starts with the price text.
        if(formatType.getName().equals(ShowTimeType.Language.getName())) {
            if(mSeances.getLanguage() != null) {
                typeName = mContext.getResources().getString(R.string.showtimes_seanses_original_language);
            }else {
                typeName = "";
            }
        }

        // Sorting changes the list held in the map, and that same list goes to the timetable row,
        // so buttons appear in start-time order.
        Collections.sort(schedule, new SortSeancesByStartTime());

        String price = getPriceTitle(schedule);

        // Under the original language label the showtimes_seanses word is removed from the price
        // text.
        if(typeName.equals(mContext.getResources().getString(R.string.showtimes_seanses_original_language))) {
            price = price.replace(mContext.getResources().getString(R.string.showtimes_seanses), "");
        }

        // With an empty type name, the price text becomes the whole title with its first letter
        // upper-cased; otherwise the name and the price text are joined with a space.
        String s = typeName.equals("") ? price.substring(0, 1).toUpperCase() + price.substring(1) : typeName + " " + price;

        titleTextCurrency.setTypeface(Utils.createRoubleFont(mContext));


        // The currency sign is set only when the price text holds a number, that is, when it
        // is neither empty nor the bare showtimes_seanses string. Otherwise it is cleared.
        if(!price.equals("") && !price.equals(mContext.getResources().getString(R.string.showtimes_seanses))){
            titleTextCurrency.setText(R.string.uber_dialog_item_text_currency);
        } else {
            titleTextCurrency.setText("");
        }

        titleTextView.setText(s);

        SeanceTimetableView timeTable = (SeanceTimetableView) root;
        timeTable.setTimetable(schedule, mSeances, mTag, mSubwayStationsList);
    }

    private String getPriceTitle(ArrayList<ScheduleInfoShort> seances) {
        // Zero means unset for all three running values, so a price of exactly 0 counts as
        // unknown. minFromMaxPrice keeps the lowest non-zero max price for use when no min price
        // exists.
        double minPrice = 0.;
        double maxPrice = 0.;
        double minFromMaxPrice = 0.;
        for (ScheduleInfoShort seance : seances) {
            Double seanceMinPrice = seance.getMinPrice();
            Double seanceMaxPrice = seance.getMaxPrice();

            // A null min price only replaces minPrice while it is still 0, so a null never
            // overwrites a known minimum; maxPrice follows the same rule upward.
            if (minPrice == 0. || (seanceMinPrice != null && minPrice > seanceMinPrice)) {
                minPrice = seanceMinPrice == null ? 0. : seanceMinPrice;
            }

            if (maxPrice == 0. || (seanceMaxPrice != null && maxPrice < seanceMaxPrice)) {
                maxPrice = seanceMaxPrice == null ? 0. : seanceMaxPrice;
            }
            if (seanceMaxPrice != null && seanceMaxPrice != 0. && (minFromMaxPrice == 0. || minFromMaxPrice > seanceMaxPrice)) {
                minFromMaxPrice = seanceMaxPrice;
            }
        }

        Resources resources = mContext.getResources();
        Assert.assertNotNull(resources);

        String priceTitle;
        // Mins 300 and 250 with maxes 500 and 250 give "from 250". All prices 300 give
        // "showtimes_seanses 300". Null mins with maxes 400 and 350 give "from 350". No prices
        // give the bare showtimes_seanses text. The int cast turns 299.9 into 299.
        if (minPrice == 0. && minFromMaxPrice != 0.)
            priceTitle = resources.getString(R.string.showtimes_seanses_from) + " " + (int) minFromMaxPrice;
        else if (minPrice == 0.)
            priceTitle = resources.getString(R.string.showtimes_seanses);
        else if (minPrice == maxPrice)
            priceTitle = resources.getString(R.string.showtimes_seanses) + " " + (int) minPrice;
        else
            priceTitle = resources.getString(R.string.showtimes_seanses_from) + " " + (int) minPrice;
        return priceTitle;
    }

    @Override
    public int getItemCount() {
        return mSeancesByFormatType.size();
    }

    private static class SeancesByFormatTypeComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return ((ShowTimeType) lhs).compareTo((ShowTimeType) rhs);
        }
    }

    private static class SortSeancesByStartTime implements Comparator<ScheduleInfoShort> {
        @Override
        public int compare(ScheduleInfoShort lhs, ScheduleInfoShort rhs) {
            int i = 0;
            try {
                // Start times are parsed with a numeric zone offset such as +0300 and compared as
                // epoch milliseconds. If either fails to parse, the stack trace is printed and the
                // pair counts as equal.
                Date lhsDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(lhs.getStartTime());
                Date rhsDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(rhs.getStartTime());

                long lhsStartTime = lhsDate.getTime();
                long rhsStartTime = rhsDate.getTime();

                if (lhsStartTime > rhsStartTime) {
                    i = 1;
                } else if (lhsStartTime < rhsStartTime) {
                    i = -1;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return i;
        }
    }

}
