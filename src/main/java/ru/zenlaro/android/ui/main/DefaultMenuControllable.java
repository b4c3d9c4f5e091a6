/*
 * Base fragment that adds a search action to the options menu and drives a suggestion list in the
 * activity layout. Expanding the action locks the drawer and fills the list. Each query change
 * goes to HomeActivity's SearchFragment and lists the short titles of matching cinemas, then the
 * titles of matching movies. Submitting hides the list and asks the activity to show results,
 * whether from the keyboard or from a tapped suggestion through SubmitQuery; collapsing restores
 * the main content. The hosting activity must be a HomeActivity with the drawer, list and
 * placeholder views, and the list is set up in onActivityCreated.
 */
package ru.zenlaro.android.ui.main;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ru.zenlaro.android.GoogleAnalyticsUtils;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.models.response.CinemaInfoResponse;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;
import ru.zenlaro.android.ui.BaseFragment;
import ru.zenlaro.android.ui.UiUtil;
import ru.zenlaro.android.ui.activities.HomeActivity;
import ru.zenlaro.android.ui.search.SearchAdapter;
import ru.zenlaro.android.ui.search.SearchFragment;

public abstract class DefaultMenuControllable extends BaseFragment
{
    /**
     * True between the search action expanding and collapsing; showKeyboard and the touch-driven
     * refresh act only while it is set.
     */
    private boolean mIsSearchOpen;
    private RecyclerView mSuggestionsRecyclerView;
    private SearchAdapter mSearchSuggestionAdapter;
    private SearchView mSearchView;
    private MenuItem mMenuItem;

    public DefaultMenuControllable()
    {
        super();
    }

    public boolean getIsSearchOpen() {
        return mIsSearchOpen;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu is not invoked and the search
        // action never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The suggestion list belongs to the activity layout rather than the fragment's, so it is
        // looked up only once the activity exists.
        mSuggestionsRecyclerView = (RecyclerView)getActivity().findViewById(R.id.suggestion_list);
        // The adapter and scroll listeners share this one weak reference to the fragment.
        final WeakReference<DefaultMenuControllable> weakReference = new WeakReference<>(this);

        mSearchSuggestionAdapter = new SearchAdapter();
        mSearchSuggestionAdapter.setOnQueryTextListener(new SubmitQuery(weakReference));
        mSuggestionsRecyclerView.setAdapter(mSearchSuggestionAdapter);
        mSuggestionsRecyclerView.addOnScrollListener(new SuggestionsListScrollListener(weakReference));
        mSuggestionsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_search, menu);
        final WeakReference<DefaultMenuControllable> weakThis = new WeakReference<>(this);
        mMenuItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager)getActivity().getSystemService(Context.SEARCH_SERVICE);


        // The search item's action view must be a support SearchView, since it is cast to one.
        mSearchView = (SearchView) MenuItemCompat.getActionView(mMenuItem);
        // Uses the hosting activity's searchable configuration; SearchView falls back to it when a
        // submit is not handled below.
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        mSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Removes SearchView's default width limit so the expanded field can fill the toolbar.
        mSearchView.setMaxWidth(Integer.MAX_VALUE);
        mSearchView.setQueryHint(getString(R.string.search_hint));

        MenuItemCompat.setOnActionExpandListener(mMenuItem, new OnSearchExpandListener(weakThis));
        mSearchView.setOnQueryTextListener(new OnInputQueryTextListener(weakThis));

        SearchView.SearchAutoComplete searchText = (SearchView.SearchAutoComplete)mSearchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
            /* TYPE_TEXT_FLAG_NO_SUGGESTIONS - disables the keyboard's own
               suggestions while typing the query
            */
        searchText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchText.setOnTouchListener(new SearchTextTouchListener(weakThis));

    }

    /**
     * Example: two matching cinemas and one movie give three rows, cinemas first. A null or empty
     * result only hides the list and leaves the adapter's old rows in it.
     */
    public void setSuggestions(ArrayList<String> result) {
        if (result != null && result.size() > 0) {
            ((HomeActivity) getActivity()).showEmptySearchView();
            mSearchSuggestionAdapter.refill(result);
        } else {
            mSuggestionsRecyclerView.setVisibility(View.GONE);
        }
    }

    private void updateDrawerLockState(boolean lock)
    {
        // LOCKED_CLOSED keeps the drawer shut and stops it being swiped open; UNLOCKED restores
        // normal gestures.
        DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);

        if (lock)
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        else
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    private class OnSearchExpandListener implements MenuItemCompat.OnActionExpandListener
    {
        private WeakReference<DefaultMenuControllable> mWeakReference;

        OnSearchExpandListener(final WeakReference<DefaultMenuControllable> weakReference) {
            this.mWeakReference = weakReference;
        }

        @Override
        public boolean onMenuItemActionExpand(MenuItem item)
        {
            DefaultMenuControllable fragment = mWeakReference.get();
            fragment.mIsSearchOpen = true;
            GoogleAnalyticsUtils.sendSearchTapEvent(fragment.getActivity(), fragment.mTracker);
            // Keep the drawer locked closed while searching
            fragment.updateDrawerLockState(true);
            showEmptySearchView();
            // An empty query fills the list right away with whatever the search fragment returns
            // for no text.
            onQueryTextChange("");

            // Returning true lets the item expand; false would keep it collapsed.
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item)
        {
            DefaultMenuControllable fragment = mWeakReference.get();
            fragment.mIsSearchOpen = false;
            fragment.updateDrawerLockState(false);
            showMainContent();

            // Returning true lets the item collapse.
            return true;
        }
    }

    private class OnInputQueryTextListener implements SearchView.OnQueryTextListener {
        private WeakReference<DefaultMenuControllable> mWeakReference;

        OnInputQueryTextListener(final WeakReference<DefaultMenuControllable> weakReference) {
            this.mWeakReference = weakReference;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            DefaultMenuControllable fragment = mWeakReference.get();
            boolean result = false;

            if (fragment != null && fragment.isAdded()) {
                showResult();
                // Clearing focus takes the keyboard away from the field so the results can be
                // seen.
                fragment.mSearchView.clearFocus();

                result = true;
            }

            // True tells SearchView the submit is handled. When the fragment is gone or detached,
            // false lets SearchView run its default search from the searchable info.
            return result;
        }

        @Override
        public boolean onQueryTextChange(String text) {
            DefaultMenuControllable fragment = mWeakReference.get();

            if (!(fragment == null || !fragment.isAdded())) {
                fragment.onQueryTextChange(text);
            }

            // Returning false leaves SearchView free to do its default suggestion handling; the
            // fragment's own list is updated above.
            return false;
        }
    }

    /**
     * Handed to the SearchAdapter so that a chosen suggestion can be run as a query.
     */
    public class SubmitQuery
    {
        private WeakReference<DefaultMenuControllable> mWeakReference;

        SubmitQuery(final WeakReference<DefaultMenuControllable> weakReference)
        {
            this.mWeakReference = weakReference;
        }

        public void submit(final String text)
        {
            DefaultMenuControllable fragment = mWeakReference.get();

            if (fragment != null)
            {
                // Passing true submits as well as sets the text, so onQueryTextSubmit runs and
                // results replace the suggestions, just as pressing search does.
                fragment.mSearchView.setQuery(text, true);
            }
        }
    }

    private class SuggestionsListScrollListener extends RecyclerView.OnScrollListener {
        private WeakReference<DefaultMenuControllable> mWeakReference;

        SuggestionsListScrollListener(final WeakReference<DefaultMenuControllable> mWeakReference) {
            super();

            this.mWeakReference = mWeakReference;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
        {
            super.onScrollStateChanged(recyclerView, newState);

            DefaultMenuControllable fragment = mWeakReference.get();

            if (fragment != null)
            {
                // Only the start of a drag hides the keyboard; settling and idle states leave it
                // as it is.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    UiUtil.hideKeyboard(recyclerView);
                }
            }
        }
    }

    // Shows or hides the keyboard for the search view while search is open
    public void showKeyboard(boolean status) {
        // Does nothing while search is collapsed.
        if (mIsSearchOpen) {
            if (status) {
                UiUtil.showKeyboard(mSearchView);
            } else {
                UiUtil.hideKeyboard(mSearchView);
            }
        }
    }

    public boolean isKeyboardOpenedFromSearch() {
        // True while suggestions are visible or the query is empty, that is, before results are
        // shown for a query.
        return mSuggestionsRecyclerView.getVisibility() == View.VISIBLE ||
            mSearchView.getQuery().toString().equals("");
    }

    // Enables or disables the search menu item
    public void setSearchMenuItemEnabled(boolean status) {
        // mMenuItem stays null until onCreateOptionsMenu has run, so earlier calls are ignored.
        if (mMenuItem != null) {
            mMenuItem.setEnabled(status);
        }
    }

    public void onQueryTextChange(String newText) {
        // The list is shown and scrolled to the top before it is refilled, so each new query
        // starts at its first suggestion.
        mSuggestionsRecyclerView.setVisibility(View.VISIBLE);
        mSuggestionsRecyclerView.scrollToPosition(0);
        getActivity().findViewById(R.id.searchFragment_placeholder).setVisibility(View.GONE);

        SearchFragment searchFragment = ((HomeActivity) getActivity()).getSearchFragment();

        // Without a search fragment the list stays visible with its previous rows.
        if (searchFragment != null) {
            // The text goes to the search fragment before the two search calls read its matches.
            searchFragment.onQueryTextChange(newText);
            List<CinemaInfoResponse> cinemas = searchFragment.searchForCinemas();
            List<MovieInfoResponse> movies = searchFragment.searchForMovies();
            ArrayList<String> result = new ArrayList<>();

            for (int i = 0; i < cinemas.size(); ++i) {
                result.add(cinemas.get(i).getShortTitle());
            }

            for (int i = 0; i < movies.size(); ++i) {
                result.add(movies.get(i).getTitle());
            }

            setSuggestions(result);
        }
    }

    private void showResult() {
        // Suggestions are hidden before the activity switches to the results view.
        mSuggestionsRecyclerView.setVisibility(View.GONE);
        ((HomeActivity) getActivity()).showResult();
    }

    private void showMainContent() {
        mSuggestionsRecyclerView.setVisibility(View.GONE);
        ((HomeActivity) getActivity()).showMainContent();
    }

    private void showEmptySearchView() {
        // Makes the suggestion list visible and has the activity show its empty search view.
        mSuggestionsRecyclerView.setVisibility(View.VISIBLE);
        ((HomeActivity) getActivity()).showEmptySearchView();
    }

    private class SearchTextTouchListener implements View.OnTouchListener {
        private WeakReference<DefaultMenuControllable> mWeakReference;

        SearchTextTouchListener(final WeakReference<DefaultMenuControllable> mWeakReference) {
            this.mWeakReference = mWeakReference;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            DefaultMenuControllable fragment = mWeakReference.get();
            // False lets the touch still reach the text field so it focuses and places the cursor.
            // Once the fragment is gone or detached, true consumes the touch.
            boolean enabled = false;

            if (fragment == null || !fragment.isAdded()) {
                enabled = true;
            } else {
                if (mIsSearchOpen) {
                    // While search is open, touching the field after results were shown brings
                    // back suggestions for the current query.
                    onQueryTextChange(mSearchView.getQuery().toString());
                }
            }

            return enabled;
        }
    }
}
