/*
 * Movie list item that pairs a poster-with-description view with a premiere badge. onFinishInflate
 * binds both children, so the setters and refreshContent rely on inflation having finished.
 * refreshContent sets the badge first, then delegates poster and text to the child view and
 * returns its subscription. The badge appears only when the caller allows it and the movie counts
 * as a premiere.
 */
package ru.zenlaro.android.ui.movie.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Calendar;

import junit.framework.Assert;

import ru.zenlaro.android.Utils;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;

import rx.Subscription;

public class MovieView extends RelativeLayout {

    private MoviePosterWithDescriptionView mMoviePosterWithDescriptionView;
    private AppCompatImageView mPremiereShortcutImageView;

    /**
     * The caller's permission to show the badge; it is read only in refreshPremiereShortcut, so a
     * change is seen at the next refreshContent.
     */
    private boolean mShowPremiere = false;

    public MovieView(Context context) {
        super(context);
    }

    public MovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MovieView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MovieView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setShowOriginalTitle(boolean showOriginalTitle) {
        mMoviePosterWithDescriptionView.setShowOriginalTitle(showOriginalTitle);
    }

    public void setMayShowPremiere(boolean mayShowPremiere) {
        mShowPremiere = mayShowPremiere;
        requestLayout();
    }

    /**
     * A null movie fails the assertion with an error instead of reaching the child views.
     */
    public Subscription refreshContent(MovieInfoResponse movie) {
        Assert.assertNotNull(movie);
        refreshPremiereShortcut(movie);
        return mMoviePosterWithDescriptionView.refreshContent(movie);
    }

    private void refreshPremiereShortcut(MovieInfoResponse movie) {

        // A movie without a Russian premiere date never gets the badge. Otherwise it counts when
        // the premiere has not happened yet or falls in the current week, e.g. a date next month
        // or one two days ago within this week both qualify.
        boolean isPremiere = false;
        final Calendar premiereDateRussia = movie.getPremiereDateRussia();

        if (premiereDateRussia != null) {
            isPremiere = (!Utils.isPremiereDateOccurred(movie, null) || Utils.isPremiereInThisWeek(premiereDateRussia));
        }

        // INVISIBLE rather than GONE keeps the badge's space, so the layout does not shift between
        // items.
        mPremiereShortcutImageView.setVisibility(mShowPremiere && isPremiere ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mMoviePosterWithDescriptionView = (MoviePosterWithDescriptionView) findViewById(R.id.movie_with_poster);
        mPremiereShortcutImageView = (AppCompatImageView) findViewById(R.id.movie_premiere_shortcut);
    }
}
