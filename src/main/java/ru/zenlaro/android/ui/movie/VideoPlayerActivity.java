/*
 * Plays the trailer of the movie stored in the activity's bundle, streaming it in a VideoView with
 * a MediaController. The action bar starts hidden and is shown or hidden as the controller's
 * window attaches to or detaches from the screen. Playback ends the activity on completion or on
 * navigate-up. onDestroy stops playback, detaches every listener and drops any pending handler
 * callbacks.
 */
package ru.zenlaro.android.ui.movie;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import java.lang.ref.WeakReference;

import junit.framework.Assert;

import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.BundleManager;
import ru.zenlaro.android.client.parse.ParseApi;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.Config;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;
import ru.zenlaro.android.ui.activities.BaseActivity;

public class VideoPlayerActivity extends BaseActivity implements MediaPlayer.OnCompletionListener {
    private VideoView mVideoView;

    /**
     * Created with the constructing thread's looper, the main thread for an activity, so the
     * delayed genre update runs there.
     */
    private Handler mHandler = new Handler();

    private MediaController mMediaController;

    private View.OnAttachStateChangeListener mListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        mVideoView = (VideoView) findViewById(R.id.video_view);
        mMediaController = new MediaController(this);
        mMediaController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mMediaController);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnErrorListener(new VideoPlayerErrorListener(this));
        playVideo();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Utils.setToolbar(this, toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_24dp_alpha_0_54);
            actionBar.setTitle(null);
            actionBar.hide();
            // Registered only when an action bar exists; otherwise mListener stays null.
            mListener = new AttachStateChangeListener(this, actionBar);
            mMediaController.addOnAttachStateChangeListener(mListener);
        }
    }

    private class VideoPlayerErrorListener implements MediaPlayer.OnErrorListener {

        private WeakReference<VideoPlayerActivity> mWeakReference;

        VideoPlayerErrorListener(VideoPlayerActivity activity) {
            mWeakReference = new WeakReference<>(activity);
        }

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            VideoPlayerActivity thiz = mWeakReference.get();
            // Returning true marks the error as handled, which happens when the activity is gone
            // or finishing. False lets VideoView fall back to its default error handling.
            return thiz == null || thiz.isFinishing();
        }
    }

    private static class AttachStateChangeListener implements View.OnAttachStateChangeListener {

        /**
         * Holds the activity weakly, so the controller does not keep a destroyed activity
         * reachable. The action bar is changed only while the activity can still be reached.
         */
        private WeakReference<VideoPlayerActivity> mWeekThis;
        private final ActionBar mActionBar;

        AttachStateChangeListener(VideoPlayerActivity thiz, ActionBar actionBar) {
            mWeekThis = new WeakReference<>(thiz);
            mActionBar = actionBar;
        }

        @Override
        public void onViewAttachedToWindow(View v) {
            VideoPlayerActivity thiz = mWeekThis.get();
            if (thiz != null) {
                mActionBar.show();
            }
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            VideoPlayerActivity thiz = mWeekThis.get();
            if (thiz != null) {
                mActionBar.hide();
            }
        }
    }

    private void playVideo() {
        final MovieInfoResponse movie = BundleManager.getMovie(this);
        // Fails with an assertion error when the bundle carries no movie.
        Assert.assertNotNull(movie);
        String filename = Utils.getTrailerFilename(movie);
        if (filename != null) {
            // The path nests the file under two folders taken from its first two and next two
            // characters. For example, "abcdef.mp4" becomes base + "ab/cd/abcdef.mp4". The
            // filename must be at least four characters long, or substring throws.
            String url = Config.getMovieTrailersUrl()
                    + filename.substring(0, 2)
                    + "/"
                    + filename.substring(2, 4)
                    + "/"
                    + filename;
            mVideoView.setVideoPath(url);
            mVideoView.start();
            // After 30000 ms (30 s) on screen, the movie's first genre is recorded if it has at
            // least one genre; nothing is recorded when there is none. onDestroy removes this
            // callback, so leaving earlier skips it.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (movie.getGenres().length > 0) {
                        ParseApi.changePriorityGenre(getApplicationContext(), movie.getGenres()[0]);
                    }
                }
            }, 30000);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.stop();
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        mVideoView.stopPlayback();
        finish();
        // The activity finishes itself, so false is returned instead of letting up-navigation
        // proceed.
        return false;
    }

    @Override
    protected void onDestroy() {
        mVideoView.stopPlayback();
        mVideoView.clearFocus();
        mVideoView.clearAnimation();
        // cancelPendingInputEvents exists only from API 19 (KitKat), so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mVideoView.cancelPendingInputEvents();
            mMediaController.cancelPendingInputEvents();
        }
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(null);
        mVideoView.setOnCompletionListener(null);
        mVideoView.setOnErrorListener(null);
        mVideoView = null;
        // The listener is removed before the controller reference is cleared, since it cannot be
        // reached afterwards.
        mMediaController.removeOnAttachStateChangeListener(mListener);
        mMediaController = null;
        mListener = null;
        // A null token removes every pending callback, including the delayed genre update.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        super.onDestroy();
    }

}
