// Stand-in for the AdFox SDK (not served by the registries): "loads" a solid-colour placeholder banner with the word "Banner" on the main Looper; no ad server is contacted.
package ru.adfox.android;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * loadBannerData() posts the "load" to the main Looper, so listeners set right after it are used.
 * After the load getAdFoxData() is non-null and the OnImageLoadedListener is called; showBanner()
 * makes the placeholder visible. A click on the view calls the OnBannerClickListener.
 * The click URL is always the local backend, CLICK_URL, followed by the query of the banner URL the
 * app passed in (if it has one), e.g. http://127.0.0.1:8089/banner/click?puid1=mobileapp&...
 */
public class AdFoxView extends FrameLayout {

    public static final String CLICK_URL = "http://127.0.0.1:8089/banner/click";
    /** How long a shown banner stays before it times out. */
    public static final long DISPLAY_TIME_MS = 5000;

    private static final int PLACEHOLDER_COLOR = Color.rgb(0x3F, 0x51, 0xB5);

    public interface OnImageLoadedListener {
        boolean onImageLoaded(AdFoxView adFoxView);
    }

    public interface OnBannerClickListener {
        boolean onBannerClick(AdFoxView adFoxView);
    }

    public interface OnTimeOutListener {
        boolean onTimeOut(AdFoxView adFoxView);
    }

    private String mBannerUrl;
    private int mBannerWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    private int mBannerHeight = ViewGroup.LayoutParams.MATCH_PARENT;
    private AdFoxData mAdFoxData;
    private TextView mPlaceholder;
    private OnImageLoadedListener mOnImageLoadedListener;
    private OnBannerClickListener mOnBannerClickListener;
    private OnTimeOutListener mOnTimeOutListener;

    public AdFoxView(Context context) {
        super(context);
        init();
    }

    public AdFoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdFoxView(Context context, String bannerUrl, int width, int height, boolean flag) {
        super(context);
        mBannerUrl = bannerUrl;
        mBannerWidth = width;
        mBannerHeight = height;
        init();
    }

    private void init() {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnBannerClickListener != null) {
                    mOnBannerClickListener.onBannerClick(AdFoxView.this);
                }
            }
        });
    }

    public void setBannerUrl(String bannerUrl) {
        mBannerUrl = bannerUrl;
    }

    public void setBannerSize(int width, int height) {
        mBannerWidth = width;
        mBannerHeight = height;
        if (mPlaceholder != null) {
            mPlaceholder.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        }
    }

    public void loadBannerData() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onBannerLoaded();
            }
        });
    }

    private void onBannerLoaded() {
        if (mPlaceholder == null) {
            mPlaceholder = new TextView(getContext());
            mPlaceholder.setText("Banner");
            mPlaceholder.setTextColor(Color.WHITE);
            mPlaceholder.setGravity(Gravity.CENTER);
            mPlaceholder.setBackgroundColor(PLACEHOLDER_COLOR);
            mPlaceholder.setVisibility(View.GONE);
            addView(mPlaceholder, new FrameLayout.LayoutParams(mBannerWidth, mBannerHeight));
        }
        mAdFoxData = new AdFoxData(makeClickUrl(mBannerUrl));
        if (mOnImageLoadedListener != null) {
            mOnImageLoadedListener.onImageLoaded(this);
        }
    }

    private static String makeClickUrl(String bannerUrl) {
        String query = null;
        if (bannerUrl != null) {
            try {
                query = Uri.parse(bannerUrl).getEncodedQuery();
            } catch (RuntimeException ignored) {
                query = null;
            }
        }
        return (query != null && !query.isEmpty()) ? CLICK_URL + "?" + query : CLICK_URL;
    }

    /** Shows the loaded banner; its display time is over after DISPLAY_TIME_MS. */
    public void showBanner() {
        if (mPlaceholder != null) {
            mPlaceholder.setVisibility(View.VISIBLE);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    performTimeOut();
                }
            }, DISPLAY_TIME_MS);
        }
    }

    /** Null until the banner has been loaded. */
    public AdFoxData getAdFoxData() {
        return mAdFoxData;
    }

    public void setOnImageLoadedListener(OnImageLoadedListener listener) {
        mOnImageLoadedListener = listener;
    }

    public void setOnBannerClickListener(OnBannerClickListener listener) {
        mOnBannerClickListener = listener;
    }

    public void setOnTimeOutListener(OnTimeOutListener listener) {
        mOnTimeOutListener = listener;
    }

    /** The banner's display time is over. */
    public void performTimeOut() {
        if (mOnTimeOutListener != null) {
            mOnTimeOutListener.onTimeOut(this);
        }
    }
}
