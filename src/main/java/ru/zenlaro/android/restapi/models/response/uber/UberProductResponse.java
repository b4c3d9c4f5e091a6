/*
 * Read-only product record holding an id, a display name and an image string, each returned
 * unchanged by its getter.
 */
package ru.zenlaro.android.restapi.models.response.uber;

/**
 * Продукт. Наименование, картинка и id тарифа
 */
public class UberProductResponse{
    private String product_id;
    private String display_name;
    private String image;

    public String getProductId(){
        return product_id;
    }

    public String getDisplayName(){
        return display_name;
    }

    public String getImageUrl(){
        return image;
    }
}
