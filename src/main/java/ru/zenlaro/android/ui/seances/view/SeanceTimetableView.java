/*
 * Shows a horizontal row of showtime buttons for one group of seances and starts a ticket purchase
 * when an open one is tapped. onFinishInflate finds the inner RecyclerView and gives it a
 * horizontal layout manager, so setTimetable only works after inflation. setTimetable wraps the
 * schedule in a fresh SeanceButtonAdapter, which picks an enabled or a disabled button layout for
 * each seance from its sale flag. Enabled buttons show the start time with a smaller coloured
 * price line and get a SeanceTicketAreaListener. That listener carries the shared Seances, the
 * tag, the subway station map and the seance's id.
 */
package ru.zenlaro.android.ui.seances.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.zenlaro.android.ActivityHelper;
import ru.zenlaro.android.GoogleAnalyticsUtils;
import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.Seances;
import ru.zenlaro.android.client.parse.ParseApi;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;
import ru.zenlaro.android.restapi.models.response.SeancesResponse;
import ru.zenlaro.android.restapi.models.response.SubwayStationResponse;

public class SeanceTimetableView extends LinearLayoutCompat {
    private RecyclerView mRecyclerView;
    private LinearLayoutManager layoutManager;

    public SeanceTimetableView(Context context) {
        super(context);
    }

    public SeanceTimetableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeanceTimetableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The view with id timetable must be a RecyclerView inside this layout, or the cast fails;
        // setTimetable dereferences this field, so it is null until inflation finishes.
        mRecyclerView = (RecyclerView) findViewById(R.id.timetable);
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        mRecyclerView.setLayoutManager(layoutManager);
        // With nested scrolling off, this horizontal row does not pass nested scroll events to a
        // scrolling parent.
        mRecyclerView.setNestedScrollingEnabled(false);
    }

    public void setTimetable(ArrayList<SeancesResponse.ScheduleInfoShort> schedule, Seances seances, String tag, HashMap<Integer, SubwayStationResponse> subwayStationsList) {
        // Each call builds a new adapter, so the previous one and its listeners are replaced, not
        // updated.
        mRecyclerView.setAdapter(new SeanceButtonAdapter(schedule, seances, tag, subwayStationsList));
    }

    /**
     * Binds one seance per button. The view type comes from isSaleAllowed, so open seances get a
     * clickable priced button and closed ones only show their time.
     */
    class SeanceButtonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public static final int TYPE_ENABLED = 0;
        public static final int TYPE_DISABLED = 1;
        private final Seances mSeances;
        private int buttonWidth;
        private List<SeancesResponse.ScheduleInfoShort> seances;
        private final HashMap<Integer, SubwayStationResponse> subwayStationsList;
        private final String tag;

        public SeanceButtonAdapter(List<SeancesResponse.ScheduleInfoShort> seances, Seances seances1, String tag, HashMap<Integer, SubwayStationResponse> subwayStationsList) {
            this.seances = seances;
            this.mSeances = seances1;
            this.tag = tag;
            this.subwayStationsList = subwayStationsList;
            // Four 8 dp gaps are reserved and the rest is split by 4.5, so about four and a half
            // buttons fit across. With 1080 px from Utils.getWidth and 8 dp equal to 24 px: (1080
            // - 96) / 4.5 = 218.67, cast to 218 px.
            buttonWidth = (int) (((Utils.getWidth(SeanceTimetableView.this.getContext()) - Utils.dpToPixels(SeanceTimetableView.this.getContext(), 8) * 4) / 4.5));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            switch (viewType) {
                case TYPE_ENABLED: {
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.button_time, parent, false);
                    v.getLayoutParams().width = buttonWidth;
                    holder = new EnabledSeanceButton(v);
                }
                break;
                // Any type other than TYPE_ENABLED lands here, which with getItemViewType means
                // seances whose sale is not allowed.
                default: {
                    View v = LayoutInflater
                            .from(parent.getContext())
                            .inflate(R.layout.button_time_disabled, parent, false);
                    v.getLayoutParams().width = buttonWidth;
                    holder = new DisabledSeanceButton(v);
                }
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SeancesResponse.ScheduleInfoShort seance = seances.get(position);
            switch (getItemViewType(position)) {
                case TYPE_ENABLED: {
                    EnabledSeanceButton enabledSeanceButton = (EnabledSeanceButton) holder;

                    String buttonText = seance.getTimeString();

                    // If both prices are present and equal, price_equalTo is used; if both are
                    // present and differ, price_from is used; if either is missing, -1 means no
                    // price line. Min 300 with max 300 uses the equalTo format, and 250 with 400
                    // uses the from format with 250.
                    int stringResId = R.string.price_from;

                    if(seance.getMinPrice() != null && seance.getMaxPrice() != null) {
                        if(seance.getMinPrice().equals(seance.getMaxPrice())) {
                            stringResId = R.string.price_equalTo;
                        }
                    }else {
                        stringResId = -1;
                    }

                    if (stringResId == -1) {
                        // A blank second line gives buttons without a price the same two-line
                        // height as priced ones.
                        buttonText = buttonText + "\n ";
                    } else {
                        buttonText = buttonText + "\n" + getContext().getString(stringResId, seance.getMinPrice());
                    }
                    try {
                        SpannableString ss1=  new SpannableString(buttonText);
                        // The span starts at index 6, the first character after a five-character
                        // time and its line break, and shrinks and recolours everything after it.
                        // If the text is shorter than that, setSpan throws and the catch shows the
                        // plain text instead.
                        ss1.setSpan(new RelativeSizeSpan(0.7f), 6,buttonText.length(), 0);
                        ss1.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.ButtonTime_Price)), 6,buttonText.length(), 0);
                        enabledSeanceButton.timeButton.setText(ss1);
                    }catch (Exception e){
                        enabledSeanceButton.timeButton.setText(buttonText);
                    }
                    // The listener holds this seance's id, so each button opens the purchase for
                    // its own showtime.
                    enabledSeanceButton.timeButton.setOnClickListener(new SeanceTicketAreaListener(mSeances, tag, subwayStationsList, seance.getId()));
                }
                break;
                default: {
                    DisabledSeanceButton disabledSeanceButton = (DisabledSeanceButton) holder;
                    disabledSeanceButton.timeButton.setText(seance.getTimeString());
                }
            }
        }

        @Override
        public int getItemCount() {
            return seances.size();
        }

        @Override
        public int getItemViewType(int position) {
            // getItemViewType and onBindViewHolder read the same list by position, so the holder
            // cast in onBindViewHolder matches the layout created for that type.
            return seances.get(position).isSaleAllowed() ? TYPE_ENABLED : TYPE_DISABLED;
        }

        public class EnabledSeanceButton extends RecyclerView.ViewHolder {
            public final AppCompatButton timeButton;

            public EnabledSeanceButton(View itemView) {
                super(itemView);
                timeButton = (AppCompatButton) itemView;
            }
        }

        public class DisabledSeanceButton extends RecyclerView.ViewHolder {
            public final AppCompatButton timeButton;

            public DisabledSeanceButton(View itemView) {
                super(itemView);
                timeButton = (AppCompatButton) itemView;
            }
        }
    }

    /**
     * Handles a tap on an enabled showtime button: records genre interest, sends analytics events
     * and opens the purchase screen.
     */
    class SeanceTicketAreaListener implements View.OnClickListener {
        private int mSeanceId;
        private Seances mSeances;
        private String mTag;
        private HashMap<Integer, SubwayStationResponse> mSubwayStationsList;

        SeanceTicketAreaListener(Seances seances, String tag, HashMap<Integer, SubwayStationResponse> subwayStationsList, int seance) {
            mSeances = seances;
            mTag = tag;
            mSubwayStationsList = subwayStationsList;
            mSeanceId = seance;
        }

        @Override
        public void onClick(View v) {
            // Only the first genre is passed to ParseApi; an empty array skips this step.
            MovieInfoResponse.GenreResponse[] genres = mSeances.getMovie().getGenres();
            if (genres.length > 0)
                ParseApi.changePriorityGenre(v.getContext(), genres[0]);
            sendGAEvent();
            ActivityHelper.startPurchaseActivity(v.getContext(), mSeances, mSeanceId);

        }

        private void sendGAEvent() {
            Tracker tracker = GoogleAnalyticsUtils.getGATracker(SeanceTimetableView.this.getContext());
            // A null or "movie" tag sends the movie event, "cinema" sends the cinema event, and
            // any other tag sends neither. The AppsFlyer buy event below is sent in every case.
            if (mTag != null && !mTag.equals("movie")) {
                if (mTag.equals("cinema")) {
                    GoogleAnalyticsUtils.sendGACinemaBuyTicketEvent(SeanceTimetableView.this.getContext(), tracker, mSeances.getCinema());
                }
            } else {
                GoogleAnalyticsUtils.sendGAMovieBuyTicketEvent(SeanceTimetableView.this.getContext(), tracker, mSeances.getMovie());
            }
            GoogleAnalyticsUtils.sendAppsFlyerBuyEvent(SeanceTimetableView.this.getContext());
        }
    }
}
