/*
 * Builds a POST payment request for an order. The order number and card fields are gathered into
 * ContentValues and passed to NetworkUtils.setRequestParams together with the connection.
 */
package ru.melrano.securepayments;

import android.content.ContentValues;

import java.net.HttpURLConnection;
import java.net.ProtocolException;

public final class PaymentAction {

    public static class CardData {
        public String pan;
        public String month;
        public String year;
        public String cvc;
    }

    /**
     * Инициализация запроса оплаты
     *
     * @param connection HTTPUrlConnection
     * @param orderId Номер заказа
     * @param data Данные карты
     * @throws ProtocolException
     */
    public static void initRequest(HttpURLConnection connection, String orderId, CardData data) throws ProtocolException {
        connection.setRequestMethod("POST");
        ContentValues values = new ContentValues();
        values.put("MDORDER", orderId);
        String year = data.year;
        // A two-digit year gets a fixed century prefix, so "27" is sent as "2027". Any other
        // length, including four digits, is sent unchanged. A null year throws
        // NullPointerException here.
        if (year.length() == 2){
            year = "20"+year;
        }

        values.put("$PAN", data.pan);
        values.put("MM", data.month);
        values.put("YYYY", year);
        // The description field is a constant and ignores the order.
        values.put("TEXT", "Zenlaro MovieTicket");
        values.put("$CVC", data.cvc);
        NetworkUtils.setRequestParams(connection, values);
    }
}
