/*
 * Serializes a list of CardInfo into one string, with '*' between fields and '[' between cards. It
 * encrypts that string with the inherited cryptor and password and writes it to the inherited
 * fileName in private storage. The Boolean outcome reaches onResponseReceived, and the format is
 * the one CardRestoreAsyncTask parses.
 */
package ru.zenlaro.android.crypting;

import android.content.Context;

import java.io.FileOutputStream;
import java.util.List;

import ru.zenlaro.android.restapi.SimpleLogger;

public abstract class CardStoreAsyncTask extends BaseCryptorAsyncTask {

    private static final SimpleLogger LOGGER = new SimpleLogger(CardStoreAsyncTask.class.getName());

    /**
     * A null entry gives null, which the concatenation in doInBackground writes as the text
     * "null".
     */
    private String divideData(CardInfo info) {
        if (info == null)
            return null;
        return info.getCardNumber()
                + "*" + info.getExpMonth()
                + "*" + info.getExpYear();
    }

    @Override
    protected void onPostExecute(Object result) {
        onResponseReceived(result);
    }

    @Override
    protected Object doInBackground(Object... params) {
        boolean result;
        try {
            // params[0] is a Context and params[1] a List<CardInfo>; an empty list makes get(0)
            // throw, which is caught and reported as false.
            List<CardInfo> cardInfos = (List<CardInfo>) params[1];
            String dividedData = divideData(cardInfos.get(0));
            for (int i = 1; i < cardInfos.size(); ++i) {
                dividedData = dividedData + "[" + divideData(cardInfos.get(i));
            }
            String encData = encrypt(dividedData);

            // MODE_PRIVATE replaces any existing file rather than appending to it.
            FileOutputStream outputStream = ((Context)params[0]).openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                outputStream.write(encData.getBytes());
            } finally {
                outputStream.close();
            }

            result = true;
        } catch (Exception e) {
            LOGGER.e("Error: " + e.getMessage());
            result = false;
        }
        return result;
    }

    protected String encrypt(String data) {
        return cryptor.encrypt(data, password);
    }

    @Override
    public abstract void onResponseReceived(Object result);
}
