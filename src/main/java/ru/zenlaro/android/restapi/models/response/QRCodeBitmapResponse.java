/*
 * Pairs a URL string with a BitmapResponse built from the given Bitmap; the no-arg constructor
 * leaves the URL null until setURL is called.
 */
package ru.zenlaro.android.restapi.models.response;

import android.graphics.Bitmap;

public class QRCodeBitmapResponse extends BitmapResponse {
    private String url;

    public QRCodeBitmapResponse(String url, Bitmap bitmap) {
        super(bitmap);
        this.url = url;
    }

    public QRCodeBitmapResponse() {
        super();
    }

    public String getURL() {
        return this.url;
    }

    public void setURL(String url) {
        this.url = url;
    }
}
