/*
 * Expandable list that shows a movie's long description through a MovieLongDescriptionAdapter.
 * init builds a new adapter bound to this list and the given movie and installs it, so each call
 * replaces the adapter set before.
 */
package ru.zenlaro.android.ui.movie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;
import ru.zenlaro.android.ui.movie.seance.MovieLongDescriptionAdapter;

public class MovieLongDescriptionView extends ExpandableListView {
    public MovieLongDescriptionView(Context context) {
        super(context);
    }

    public MovieLongDescriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MovieLongDescriptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void init(MovieInfoResponse movie) {
        MovieLongDescriptionAdapter adapter = new MovieLongDescriptionAdapter(this, movie);
        setAdapter(adapter);
    }
}
