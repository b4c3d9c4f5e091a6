/*
 * Pairs a banner's URL with an image passed up to BitmapResponse. The no-argument constructor
 * leaves the URL null until setURL is called.
 */
package ru.zenlaro.android.restapi.models.response;

import android.graphics.Bitmap;

public class BannerBitmapResponse extends BitmapResponse {
    private String url;

    public BannerBitmapResponse(String url, Bitmap image) {
        super(image);
        this.url = url;
    }

    public BannerBitmapResponse() {
        super();
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }
}
