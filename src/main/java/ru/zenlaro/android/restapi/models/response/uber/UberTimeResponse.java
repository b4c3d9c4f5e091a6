/*
 * Read-only waiting-time estimate: a product id and an int estimate, 0 when unset.
 */
package ru.zenlaro.android.restapi.models.response.uber;

/**
 * Время ожидания автомобиля
 */
public class UberTimeResponse{
    private String product_id;
    private int estimate;

    public String getProductId(){
        return product_id;
    }

    public int getEstimate(){
        return estimate;
    }
}
