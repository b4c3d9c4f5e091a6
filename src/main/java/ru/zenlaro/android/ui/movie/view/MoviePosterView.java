/*
 * Loads a movie poster over the network into an image view and paints the container with the
 * poster's background color while the image loads. refreshContent stores the poster, clears the
 * current image, sets the background and subscribes PosterBitmapObserver to the bitmap request
 * from RestClient. The observer decodes the response body into a bitmap and fades it in; on a
 * socket timeout it calls refreshContent again with the stored poster. refreshContent and the
 * observer callbacks share the stored poster and the timeout counter.
 */
package ru.zenlaro.android.ui.movie.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import java.net.SocketTimeoutException;

import okhttp3.ResponseBody;

import retrofit2.Response;

import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.parameters.PosterBitmapParameters;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.RestClient;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;

import rx.Observable;
import rx.Observer;
import rx.Subscription;

public class MoviePosterView extends RelativeLayout {

    private AppCompatImageView mMoviePosterImageView;
    private View mGradientView;
    private MovieInfoResponse.ImageWithBGResponse mPoster;
    /**
     * Counts timeouts since the last successful response; only onNext resets it, and
     * refreshContent does not.
     */
    private int mPosterBitmapResponseErrorCount = 0;

    public MoviePosterView(Context context) {
        super(context);
    }

    public MoviePosterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MoviePosterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public MoviePosterView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private class PosterBitmapObserver implements Observer<Response<ResponseBody>> {

        @Override
        public void onCompleted() {
            // do nothing
        }

        @Override
        public void onError(Throwable exception) {
            // Retry the poster download up to three times on timeouts
            if (exception instanceof SocketTimeoutException && mPoster != null && mPosterBitmapResponseErrorCount < 3) {
                // A retry is made with the counter at 0, 1 and 2, so a run of timeouts produces at
                // most four requests; any other error type ends loading with no further action.
                mPosterBitmapResponseErrorCount++;
                refreshContent(mPoster);
            }
        }

        @Override
        public void onNext(Response<ResponseBody> posterBitmapResponse) {
            if (posterBitmapResponse != null) {
                mPosterBitmapResponseErrorCount = 0;
                // BitmapFactory.decodeStream returns null for data it cannot decode, and
                // imageLoaded turns that null into an empty image.
                Bitmap bitmap = BitmapFactory.decodeStream(posterBitmapResponse.body().byteStream());
                imageLoaded(bitmap);
            }
        }
    }

    /**
     * A null bitmap clears the image; otherwise the show animation starts and the bitmap is
     * wrapped in a BitmapDrawable built with this context's resources.
     */
    private void imageLoaded(final Bitmap bitmap) {
        if (bitmap == null) {
            mMoviePosterImageView.setImageDrawable(null);
        } else {
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.show);
            mMoviePosterImageView.startAnimation(anim);

            Drawable drawable = new BitmapDrawable(getContext().getResources(), bitmap);
            mMoviePosterImageView.setImageDrawable(drawable);
        }
    }

    public Integer getRGB(MovieInfoResponse.ImageWithBGResponse image) {
        // Parses the hex color string, so "1A2B3C" gives 0x1A2B3C, or returns null when there is
        // none; text that is not hex throws NumberFormatException.
        return image.getRGB() != null ? Integer.valueOf(image.getRGB(), 16) : null;
    }

    private Subscription setImageBitmap(MovieInfoResponse.ImageWithBGResponse image) {
        PosterBitmapParameters bitmapParameter = Utils.loadPosterFor(getContext(), image);

        if (image.getRGB() != null) {
            // The parsed value has no alpha byte, so OR-ing 0xFF000000 makes the color opaque:
            // 0x1A2B3C becomes 0xFF1A2B3C.
            int movieInfoColor = getRGB(image) | 0xFF000000;
            setBackgroundColor(movieInfoColor);
        }

        Integer width = bitmapParameter.getWidth();
        Integer height = bitmapParameter.getHeight();
        String name = bitmapParameter.getName();
        // Width, height and name from Utils.loadPosterFor define which bitmap the request asks
        // for; the returned Subscription lets the caller cancel the request.
        Observable<Response<ResponseBody>> posterBitmap = RestClient.getBitmap(width, height, name);
        return posterBitmap.subscribe(new PosterBitmapObserver());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mMoviePosterImageView = (AppCompatImageView) findViewById(R.id.movie_poster);
        mGradientView = findViewById(R.id.movie_poster_gradient_view);
        loadDefaultColor();
    }

    public Subscription refreshContent(MovieInfoResponse.ImageWithBGResponse poster) {
        mPoster = poster;
        mMoviePosterImageView.setImageBitmap(null);
        return setImageBitmap(poster);
    }

    private void loadDefaultColor() {
        int movieInfoColor = ContextCompat.getColor(getContext(),  R.color.movie_poster_default_background);
        setBackgroundColor(movieInfoColor);
    }

    public void setColorFilter(ColorMatrixColorFilter colorFilter) {
        mMoviePosterImageView.setColorFilter(colorFilter);
    }

    public View getGradientView() {
        return mGradientView;
    }
}
