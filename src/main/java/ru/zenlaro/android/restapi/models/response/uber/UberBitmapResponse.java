/*
 * BitmapResponse subclass that also records the URL the bitmap belongs to, and the URL can be
 * changed after construction.
 */
package ru.zenlaro.android.restapi.models.response.uber;

import android.graphics.Bitmap;

import ru.zenlaro.android.restapi.models.response.BitmapResponse;

public class UberBitmapResponse extends BitmapResponse{
    private String mUrl;

    public UberBitmapResponse(String url, Bitmap bitmap){
        super(bitmap);
        mUrl = url;
    }

    /**
     * Leaves the URL null and relies on BitmapResponse's no-arg constructor.
     */
    public UberBitmapResponse(){
    }

    public String getUrl(){
        return mUrl;
    }

    public void setUrl(String url){
        mUrl = url;
    }
}
