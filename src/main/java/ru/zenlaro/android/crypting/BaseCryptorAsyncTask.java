package ru.zenlaro.android.crypting;

import android.os.AsyncTask;

import ru.zenlaro.android.restapi.Config;

/**
 * Base of the card tasks: they store the saved payment cards encrypted in one private file.
 * Params are a Context, then the task's own argument; the result goes to onResponseReceived.
 */
public abstract class BaseCryptorAsyncTask extends AsyncTask<Object, Void, Object> implements CryptorResponse {
    private static final String CARDS_FILE_NAME = "payment_cards";
    private static final String PASSWORD_PREFIX = "payment-cards:";

    /**
     * Name of the private file (Context.openFileOutput) that holds the cards.
     */
    protected final String fileName = CARDS_FILE_NAME;

    /**
     * Bound to this device, so a copied file cannot be read elsewhere.
     */
    protected final String password = PASSWORD_PREFIX + Config.getDeviceId();

    protected final Cryptor cryptor = new Cryptor();
}
