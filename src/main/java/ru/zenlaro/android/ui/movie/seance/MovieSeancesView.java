/*
 * Lays out one cinema's showtimes for a movie: a CinemaView header above a SeancesView list. Both
 * children are looked up once inflation finishes, and refreshContent then fills them from the same
 * Seances object and subway-station map.
 */
package ru.zenlaro.android.ui.movie.seance;

import android.content.Context;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;

import java.util.HashMap;

import ru.zenlaro.android.client.Seances;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.models.response.SubwayStationResponse;
import ru.zenlaro.android.ui.cinema.CinemaView;
import ru.zenlaro.android.ui.seances.view.SeancesView;

/**
 * Вью для отображения информации о списке сеансов фильма по семейству кинотеатров.
 */
public class MovieSeancesView extends LinearLayoutCompat {

    private Seances   mSeances;     /** Информация о сеансах в кинотеатрах по фильму  */
    private CinemaView mCinemaView; /** Заголоввок сеансов. */
    private SeancesView   mSeancesView; /** Список сеансов на разные дни. */

    public MovieSeancesView(Context context) {
        super(context);
    }

    public MovieSeancesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MovieSeancesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children exist only after inflation, so refreshContent must be called only on a view
        // built from the layout; a view made in code would have null fields here.
        mCinemaView   = (CinemaView) findViewById(R.id.view_cinema);
        mSeancesView = (SeancesView) findViewById(R.id.view_seances);
    }

    public void refreshContent(Seances seances, HashMap<Integer, SubwayStationResponse> subwayStationsList, String tag) {
        assert seances != null;

        mSeances = seances;

        // The cinema header gets only the cinema and the stations, while the list also receives
        // the tag passed in by the adapter.
        mCinemaView.refreshContent(seances.getCinema(), subwayStationsList);
        mSeancesView.refreshContent(seances, tag, subwayStationsList);
        // Both children may have changed size, so the row asks to be measured and laid out again.
        requestLayout();
    }
}
