/*
 * Hosts a vertical list of format groups for one Seances object. refreshContent groups the
 * schedules with getSeancesByFormatType, builds a SeancesAdapter over the groups and attaches it,
 * replacing any earlier adapter. The RecyclerView is looked up in onFinishInflate, so
 * refreshContent only works after inflation.
 */
package ru.zenlaro.android.ui.seances.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;

import ru.zenlaro.android.client.Seances;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.models.response.SeancesResponse;
import ru.zenlaro.android.restapi.models.response.SeancesResponse.ScheduleInfoShort;
import ru.zenlaro.android.restapi.models.response.SeancesResponse.ShowTimeType;
import ru.zenlaro.android.restapi.models.response.SubwayStationResponse;

public class SeancesView extends FrameLayout {

    Seances mSeances;
    private RecyclerView mSeancesRecyclerView;

    public SeancesView(Context context) {
        super(context);
    }

    public SeancesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeancesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SeancesView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Groups the schedules by scheduleType in one pass, and each list keeps the order of
     * getSchedules. An empty schedule gives an empty map. The HashMap keeps no key order;
     * SeancesAdapter sorts the keys.
     */
    public static HashMap<SeancesResponse.ShowTimeType, ArrayList<SeancesResponse.ScheduleInfoShort>> getSeancesByFormatType(Seances seances){
        HashMap<ShowTimeType, ArrayList<ScheduleInfoShort>> seancesByFormatType = new HashMap<>();
        for (ScheduleInfoShort seance : seances.getSchedules()) {
            ArrayList<ScheduleInfoShort> schedule = seancesByFormatType.get(seance.scheduleType());
            if (schedule == null) {
                schedule = new ArrayList<>();
                seancesByFormatType.put(seance.scheduleType(), schedule);
            }
            schedule.add(seance);
        }
        return seancesByFormatType;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // RecycleView
        mSeancesRecyclerView = (RecyclerView) findViewById(R.id.view_seances_recycler_view);
    }

    public void refreshContent(Seances seances, String tag, HashMap<Integer, SubwayStationResponse> subwayStationsList) {

        mSeances = seances;

        HashMap<ShowTimeType, ArrayList<ScheduleInfoShort>> seancesByFormatType = getSeancesByFormatType(seances);

        SeancesAdapter adapter = new SeancesAdapter(getContext(), seancesByFormatType, tag, subwayStationsList);

        // setSeances must come before setAdapter, because binding a card reads the Seances for the
        // language label and for the buttons' purchase listener.
        adapter.setSeances(seances);

        // RecycleView
        mSeancesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mSeancesRecyclerView.setNestedScrollingEnabled(false);
        mSeancesRecyclerView.setAdapter(adapter);

        // Asks for a new layout pass so the view sizes itself to the new list of cards.
        requestLayout();
    }
}
