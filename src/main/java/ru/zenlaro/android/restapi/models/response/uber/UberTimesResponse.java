package ru.zenlaro.android.restapi.models.response.uber;

import java.util.ArrayList;

/**
 * Времена ожидания для разных типов тарифов
 */
public class UberTimesResponse{
    /**
     * Returned as is, not copied. Null when absent.
     */
    ArrayList<UberTimeResponse> times;

    public ArrayList<UberTimeResponse> getTimes(){
        return times;
    }
}
