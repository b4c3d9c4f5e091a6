/*
 * Feeds an ExpandableListView with a single collapsible group: the header row shows the movie and
 * its one child row shows the long description body, and both are refreshed from the same
 * MovieInfoResponse. Expanding or collapsing the group sends an analytics event through
 * GoogleAnalyticsUtils, with the movie attached. getGroupView stores the header's measured height
 * in mGroupHeight. getChildView adds that stored height to the body's height and reports the sum
 * to the registered OnChildExpandedListener. The sum therefore includes only a header height
 * already recorded by an earlier getGroupView call.
 */
package ru.zenlaro.android.ui.movie.seance;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.google.android.gms.analytics.Tracker;

import ru.zenlaro.android.GoogleAnalyticsUtils;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;
import ru.zenlaro.android.ui.movie.view.MovieLongDescriptionBodyView;
import ru.zenlaro.android.ui.movie.view.MovieLongDescriptionHeaderView;

/**
 * Адаптер для создания экспандбл-листа с текстом оиписания фильма
 */
public class MovieLongDescriptionAdapter extends BaseExpandableListAdapter {

    /**
     * Receives the combined header-plus-body height each time the description child row is bound,
     * which may happen many times, not only when the user expands the group.
     */
    public interface OnChildExpandedListener {
        void onChildExpand(int height);
    }

    /**
     * Group positions are these ordinals; COUNT is a sentinel whose ordinal (1) is the number of
     * real groups, so DESCRIPTION at position 0 is the only group.
     */
    public enum Group {
        DESCRIPTION,
        COUNT
    }

    /**
     * Only chooses which way rotateIndicator turns the header's indicator.
     */
    public enum GroupState {
        COLLAPSED,
        EXPANDED
    }

    /**
     * Used only for its Context and to ask whether the group is currently expanded.
     */
    private ExpandableListView mListView;
    private MovieInfoResponse  mMovie;
    /**
     * Zero until the header has been bound and measured; overwritten on every header bind.
     */
    private int                mGroupHeight;
    private OnChildExpandedListener mOnChildExpandedListener;

    public MovieLongDescriptionAdapter(ExpandableListView lv, MovieInfoResponse movie) {
        mListView = lv;
        mMovie = movie;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
        // The tracker is looked up again on every collapse rather than cached in a field.
        Tracker trackerGA = GoogleAnalyticsUtils.getGATracker(mListView.getContext());
        GoogleAnalyticsUtils.sendGAMovieHideDetailEvent(mListView.getContext(), trackerGA, mMovie);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        Tracker trackerGA = GoogleAnalyticsUtils.getGATracker(mListView.getContext());
        GoogleAnalyticsUtils.sendGAMovieShowDetailEvent(mListView.getContext(), trackerGA, mMovie);
    }

    @Override
    public int getGroupCount() {
        // COUNT's ordinal is 1, so the list has exactly one group.
        return Group.COUNT.ordinal();
    }

    @Override
    public Object getGroup(int groupPosition) {
        MovieInfoResponse result = null;
        // Position 1 would select COUNT, which no case handles, so null would come back; valid
        // positions stay below getGroupCount.
        Group group = Group.values()[groupPosition];
        switch (group) {
            case DESCRIPTION:
                result = mMovie;
                break;
        }
        return result;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getGroupTypeCount() {
        // One view type per real group, so returning the position as the type in getGroupType
        // stays within 0..count-1.
        return Group.COUNT.ordinal();
    }

    @Override
    public int getGroupType(int groupPosition) {
        return groupPosition;
    }

    private void rotateIndicator(final View group_indicator, GroupState state) {
        // Collapsed turns from 180 to 0 degrees, expanded from 0 to 180; both pivot on the view's
        // centre (0.5 of its own width and height).
        float args[] = state == GroupState.COLLAPSED ? new float[]{ 180.0f, 0f } : new float[] { 0f, 180.f };
        RotateAnimation rotate = new RotateAnimation(args[0], args[1],
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        // Zero duration plus fill-after makes the indicator jump to the end angle and keep it,
        // instead of animating.
        rotate.setDuration(0);
        rotate.setFillEnabled(true);
        rotate.setFillAfter(true);
        group_indicator.startAnimation(rotate);
    }

    @Override
    public View getGroupView(final int groupPosition,
                             final boolean isLastChild,
                             View view
            , final ViewGroup parent) {

        View result = view;
        final Group group = Group.values()[groupPosition] ;
        switch (group) {
            case DESCRIPTION:
                // A recycled header is reused as is and only refreshed below; inflation happens
                // only when the list has none to give back.
                if (result == null) {
                    final LayoutInflater inflater = LayoutInflater.from(mListView.getContext());
                    assert inflater != null;
                    MovieLongDescriptionHeaderView headerView = (MovieLongDescriptionHeaderView) inflater.inflate(R.layout.view_movie_long_description_header, parent, false);
                    result = headerView;
                }

                View group_indicator = result.findViewById(R.id.group_indicator);

                // Re-applied on every bind because a recycled header still carries whatever angle
                // it was last given.
                if (mListView.isGroupExpanded(groupPosition)) {
                    rotateIndicator(group_indicator, GroupState.EXPANDED);
                } else {
                    rotateIndicator(group_indicator, GroupState.COLLAPSED);
                }

                MovieLongDescriptionHeaderView headerView = (MovieLongDescriptionHeaderView)result;
                headerView.refreshContent(mMovie);
                // getMeasuredHeight is 0 until the view has been through a measure pass, so a
                // freshly inflated header contributes 0 here.
                mGroupHeight = headerView.getMeasuredHeight();
                break;
        }

        return result;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Any position other than DESCRIPTION falls through with zero children.
        int result = 0;
        Group group = Group.values()[groupPosition] ;
        switch (group) {
            case DESCRIPTION:
                result = 1;
                break;
        }
        return result;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // Mirrors getGroupType: the child type equals the group position, matching
        // getChildTypeCount.
        return groupPosition;
    }

    @Override
    public int getChildTypeCount() {
        return Group.COUNT.ordinal();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        MovieInfoResponse result = null;
        Group group = Group.values()[groupPosition] ;
        switch (group) {
            case DESCRIPTION:
                result = mMovie;
                break;
        }
        return result;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Unique only within a group; with one child it is always 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids come straight from positions, and with a fixed single group and child they never
        // move.
        return true;
    }

    @Override
    public View getChildView(final int groupPosition,
                             int childPosition,
                             final boolean isLastChild,
                             final View view,
                             final ViewGroup parent) {

        View result = view;
        Group group = Group.values()[groupPosition] ;
        switch (group) {
            case DESCRIPTION:
                if (result == null) {
                    final LayoutInflater inflater = LayoutInflater.from(mListView.getContext());
                    assert inflater != null;
                    MovieLongDescriptionBodyView movieInfoTextView = (MovieLongDescriptionBodyView) inflater.inflate(R.layout.view_movie_long_description_body, parent, false);
                    result = movieInfoTextView;
                }

                MovieLongDescriptionBodyView movieInfoTextView = (MovieLongDescriptionBodyView)result;
                movieInfoTextView.refreshContent(mMovie);
                // Example: a body measured at 400 px with a stored header height of 120 px reports
                // 520 to the listener.
                int height = movieInfoTextView.getMeasuredHeight();
                height += mGroupHeight;
                // The listener is optional; without one the height is computed and dropped.
                if(mOnChildExpandedListener!=null)
                    mOnChildExpandedListener.onChildExpand(height);
                break;
        }


        return result;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // The description body is display-only, so child clicks are not treated as selections.
        return false;
    }

    /**
     * Replaces any earlier listener; passing null stops the height reports.
     */
    public void setOnChildExpandListener(OnChildExpandedListener listener){
        mOnChildExpandedListener = listener;
    }

}
