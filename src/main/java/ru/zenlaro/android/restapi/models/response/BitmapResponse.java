package ru.zenlaro.android.restapi.models.response;

import android.graphics.Bitmap;

/**
 * Holds a loaded bitmap, null until one is given.
 */
public class BitmapResponse {
    private Bitmap bitmap;

    public BitmapResponse() {
    }

    public BitmapResponse(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
