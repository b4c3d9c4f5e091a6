/*
 * Shows suggestion strings in a RecyclerView, one text row per string, and passes a tapped
 * suggestion to the SubmitQuery listener. refill replaces the list and redraws every row. Binding
 * attaches a click listener that carries the row's own string, and recycling removes that
 * listener.
 */
package ru.zenlaro.android.ui.search;

import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.zenlaro.android.core.R;
import ru.zenlaro.android.ui.main.DefaultMenuControllable;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> {

    /**
     * Holds the row's text view, which is looked up once when the row is inflated.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView mSuggestionTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.mSuggestionTextView = (AppCompatTextView) itemView
                    .findViewById(R.id.suggestion_text);
        }
    }

    private ArrayList<String> mSuggestions;
    private DefaultMenuControllable.SubmitQuery mSubmitQuery;

    public void setOnQueryTextListener(DefaultMenuControllable.SubmitQuery onQueryTextListener) {
        mSubmitQuery = onQueryTextListener;
    }

    /**
     * Stores the given list itself rather than a copy, so changes the caller later makes to it
     * show up on the next redraw.
     */
    public void refill(ArrayList<String> suggestions) {
        mSuggestions = suggestions;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View contactView = inflater.inflate(R.layout.suggest_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(contactView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Final so the click listener below submits this row's string. The listener must be set
        // through setOnQueryTextListener before a tap arrives.
        final String currentListData = mSuggestions.get(position);
        holder.mSuggestionTextView.setText(currentListData);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSubmitQuery.submit(currentListData);
            }
        });
    }

    /**
     * Drops the listener and the string it captured once the row leaves the screen. The next bind
     * sets a new listener for the new string.
     */
    @Override
    public void onViewRecycled(ViewHolder holder) {
        if (holder != null) {
            holder.itemView.setOnClickListener(null);
        }
        super.onViewRecycled(holder);
    }

    /**
     * refill has to run before the list asks for a count, because mSuggestions starts out null.
     */
    @Override
    public int getItemCount() {
        return mSuggestions.size();
    }
}
