package ru.zenlaro.android.restapi.models.response.uber;

import java.util.ArrayList;

/**
 * Стоимости для поездки по разным тарифам
 */
public class UberPricesResponse{
    /**
     * Returned as is, not copied. Null when absent.
     */
    ArrayList<UberPriceResponse> prices;

    public ArrayList<UberPriceResponse> getPrices(){
        return prices;
    }
}
