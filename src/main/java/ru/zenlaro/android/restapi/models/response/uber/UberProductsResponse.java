/*
 * Wraps the products list. getProducts returns the live list, not a copy, or null if the field was
 * never assigned.
 */
package ru.zenlaro.android.restapi.models.response.uber;

import java.util.ArrayList;

/**
 * Продукты. Массив тарифов
 */
public class UberProductsResponse{
    ArrayList<UberProductResponse> products;

    public ArrayList<UberProductResponse> getProducts(){
        return products;
    }
}
