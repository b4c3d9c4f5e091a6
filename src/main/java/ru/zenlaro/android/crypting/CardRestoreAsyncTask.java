/*
 * Reads the inherited fileName from private storage, decrypts it with the inherited cryptor and
 * password, and rebuilds a list of CardInfo for onResponseReceived. Records are split on '[' and
 * fields on '*', which is the format CardStoreAsyncTask writes. Any failure gives null.
 */
package ru.zenlaro.android.crypting;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import ru.zenlaro.android.restapi.SimpleLogger;

public abstract class CardRestoreAsyncTask extends BaseCryptorAsyncTask {
    private SimpleLogger logger = new SimpleLogger(getClass().getName());

    /**
     * AsyncTask calls this on the main thread, so subclasses receive the list there.
     */
    @Override
    protected void onPostExecute(Object result) {
        onResponseReceived(result);
    }


    /**
     * Returns null both for an empty array and when no record has three fields, so callers see
     * either null or a non-empty list. For example, "1234*05*27" gives number 1234, month 05 and
     * year 27, and any fields after the third are ignored.
     */
    private List<CardInfo> parseData(String[] data) {
        List<CardInfo> list = null;

        if (data.length != 0) {
            List<CardInfo> cardList = new ArrayList<>();
            for (int i = 0; i < data.length; ++i) {
                String[] cardData = data[i].split("\\*");

                // Skips malformed records; a record with no '*' splits into a single field.
                if (cardData.length < 3)
                    continue;

                CardInfo info = new CardInfo();

                info.setCardNumber(cardData[0]);
                info.setExpMonth(cardData[1]);
                info.setExpYear(cardData[2]);

                cardList.add(info);
            }
            if (cardList.size() == 0) cardList = null;
            list = cardList;
        }
        return list;
    }

    @Override
    protected Object doInBackground(Object... params) {
        try {
            // params[0] must be a Context.
            InputStream inputStream = ((Context)params[0]).openFileInput(fileName);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                // readLine strips line breaks, so the lines are joined with no separator before
                // decryption.
                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                return parseData(separateCards(decrypt(stringBuilder.toString())));
            }
        }
        catch (Exception e) {
            // Any exception, such as a missing file or a failed decrypt, is logged and the task
            // reports null.
            logger.e("Error: " + e.getMessage());
        }
        return null;
    }

    protected String decrypt(String encryptedText) {
        return cryptor.decrypt(encryptedText, password);
    }

    private String[] separateCards(String encryptedText) {
        return encryptedText.split("\\[");
    }

    @Override
    public abstract void onResponseReceived(Object result);
}
