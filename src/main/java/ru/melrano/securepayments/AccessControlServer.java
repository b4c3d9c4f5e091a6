package ru.melrano.securepayments;

import android.content.ContentValues;

import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.net.ProtocolException;

import ru.zenlaro.android.restapi.json.ZenlaroGsonFactory;

public class AccessControlServer {

    /**
     * Gson fills these fields in dataFromJson(), and any key absent from the JSON leaves its field
     * null.
     */
    public static class DataModel {
        public String paReq;
        public String termUrl;
        public String acsUrl;
    }
    /**
     * Инициализация запроса для возврата данных аутентификации
     *
     * @param connection HTTPUrlConnection
     * @param MD Merchant data
     * @param PaReq Payment authentication request
     * @param TermUrl Termination Url
     * @throws ProtocolException
     */
    public static void initRedirectRequest(HttpURLConnection connection, String MD, String PaReq, String TermUrl) throws ProtocolException {
        // Must come before the parameters are written, because HttpURLConnection refuses a method
        // change once it is connected.
        connection.setRequestMethod("POST");
        ContentValues values = new ContentValues();
        values.put("MD", MD);
        values.put("PaReq", PaReq);
        values.put("TermUrl", TermUrl);
        NetworkUtils.setRequestParams(connection, values);
    }

    /**
     * Инициализация запроса проверки кода
     *
     * @param connection HTTPUrlConnection
     * @param body Form-encoded request body
     * @throws ProtocolException
     */
    public static void initCodeVerificationRequest(HttpURLConnection connection, String body) throws ProtocolException {
        // Set first for the same reason as in initRedirectRequest(). The body is passed through as
        // already encoded.
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Each code check has to reach the server, so a cached response must not be reused.
        connection.setUseCaches(false);
        NetworkUtils.setRequestParams(connection, body);
    }

    /**
     * Returns null for null or empty input, as Gson does.
     */
    public static DataModel dataFromJson(String json){
        Gson gson = ZenlaroGsonFactory.getInstance().create();
        return gson.fromJson(json, DataModel.class);
    }


}
