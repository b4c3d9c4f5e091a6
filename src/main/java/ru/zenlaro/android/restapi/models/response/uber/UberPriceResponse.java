/*
 * Read-only price estimate for one product: a product id plus low estimate, high estimate and
 * duration as ints, each 0 when unset.
 */
package ru.zenlaro.android.restapi.models.response.uber;

/**
 * Стоимость такси
 */
public class UberPriceResponse{
    private String product_id;
    private int low_estimate;
    private int high_estimate;
    private int duration;

    public String getProductId(){
        return product_id;
    }

    public int getLowEstimate(){
        return low_estimate;
    }

    public int getHighEstimate(){
        return high_estimate;
    }

    public int getDuration(){
        return duration;
    }
}
