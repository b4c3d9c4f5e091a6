/*
 * Wraps a ListView and an overlay FrameLayout in a RelativeLayout, and each onScroll call passes
 * the first visible position to updateHeader. updateHeader asks the adapter which section that row
 * is in and fetches a header view only when the section changes, handing back the previous view
 * for reuse. It moves the overlay up while the next section's header row is within the overlay's
 * height. mHeaderSection caches the section shown and is set back to -1 when the header hides or a
 * new adapter is set, so the next update fetches a view again.
 */
package ru.zenlaro.android.ui.city;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

/**
 * A ListView of a sectioned CityAdapter whose current section header stays pinned at the top
 * while the rows scroll under it. The next section's header pushes the pinned one out.
 */
public class HeaderListView extends RelativeLayout {
    private ListView mListView;
    private FrameLayout mHeader;
    private CityAdapter mAdapter;
    /**
     * Last view returned by getSectionHeaderView, passed back to it as the view to reuse.
     */
    private View mHeaderView;
    /**
     * -1 matches no real section, so the next update always asks the adapter for a view.
     */
    private int mHeaderSection = -1;

    public HeaderListView(Context context) {
        super(context);
        init(context);
    }

    public HeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mListView = new ListView(context);
        addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Added last, so it is drawn over the list. It is not clickable, so touches reach the list.
        mHeader = new FrameLayout(context);
        // Stays hidden until updateHeader finds a section that has a header view.
        mHeader.setVisibility(View.GONE);
        addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                updateHeader(firstVisibleItem);
            }
        });
    }

    public void setAdapter(CityAdapter adapter) {
        mAdapter = adapter;
        // Cleared before the update, so the new adapter's header view is fetched even when its
        // first section number equals the old one.
        mHeaderSection = -1;
        mListView.setAdapter(adapter);
        updateHeader(mListView.getFirstVisiblePosition());
    }

    public ListView getList() {
        return mListView;
    }

    private void updateHeader(int firstVisibleItem) {
        // An unset adapter, an empty adapter or a position past its end hides the header instead
        // of asking about a missing row.
        if (mAdapter == null || firstVisibleItem < 0 || firstVisibleItem >= mAdapter.getCount()) {
            hideHeader();
            return;
        }

        int section = mAdapter.getSection(firstVisibleItem);
        if (!mAdapter.hasSectionHeaderView(section)) {
            hideHeader();
            return;
        }

        if (section != mHeaderSection) {
            // When the adapter rebinds and returns the same view, it stays attached and only the
            // cached section changes.
            View view = mAdapter.getSectionHeaderView(section, mHeaderView, mHeader);
            if (view == null) {
                hideHeader();
                return;
            }
            if (view != mHeaderView) {
                mHeader.removeAllViews();
                mHeader.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                mHeaderView = view;
            }
            mHeaderSection = section;
        }
        mHeader.setVisibility(View.VISIBLE);

        // When the next row is the next section's header, the pinned header moves up with it.
        float translation = 0;
        int next = firstVisibleItem + 1;
        // Child 1 is the row at position next, the incoming header. Example: pinned header 48 px
        // tall, incoming header top at 30 px gives translation 30 - 48 = -18, so the pinned
        // header's bottom meets its top.
        if (next < mAdapter.getCount() && mAdapter.isSectionHeader(next) && mListView.getChildCount() > 1) {
            int nextTop = mListView.getChildAt(1).getTop();
            int headerHeight = mHeader.getHeight();
            if (nextTop < headerHeight) {
                translation = nextTop - headerHeight;
            }
        }
        // Set back to 0 in every other case, so a header pushed up earlier returns to the top
        // after the section changes.
        mHeader.setTranslationY(translation);
    }

    private void hideHeader() {
        // Forgetting the section makes the adapter be asked again when a header next shows.
        mHeader.setVisibility(View.GONE);
        mHeaderSection = -1;
    }
}
