/*
 * Deletes the inherited fileName from the app's private storage in the background and hands the
 * Boolean outcome to the subclass callback.
 */
package ru.zenlaro.android.crypting;

import android.content.Context;

public abstract class CardDeleteAsyncTask extends BaseCryptorAsyncTask {
    @Override
    protected void onPostExecute(Object result) {
        onResponseReceived(result);
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        // params[0] must be a Context; the result is false when no file was deleted.
        return ((Context)params[0]).deleteFile(fileName);
    }

    @Override
    public abstract void onResponseReceived(Object result);
}
