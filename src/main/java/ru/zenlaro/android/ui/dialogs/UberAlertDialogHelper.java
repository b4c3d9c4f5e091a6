/*
 * Formats the price and pickup-time text for one product row of the Uber dialog. Lookups go by
 * product id through the price and time lists, and a product with no match leaves its text view
 * untouched. Price values are passed to the string resources as given. Time estimates arrive in
 * seconds and are shown in whole minutes.
 */
package ru.zenlaro.android.ui.dialogs;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;

import java.util.ArrayList;

import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.models.response.uber.UberPriceResponse;
import ru.zenlaro.android.restapi.models.response.uber.UberProductResponse;
import ru.zenlaro.android.restapi.models.response.uber.UberTimeResponse;

public class UberAlertDialogHelper {

    /**
     * Private constructor to prevent instantiation.
     */
    private UberAlertDialogHelper(){}

    /**
     * Equal bounds use the single-value string, so 300/300 gives one price; otherwise a range is
     * formatted, for example 250 to 350.
     */
    public static String getPriceText(Context context, int lowEstimate, int highEstimate) {
        if (lowEstimate == highEstimate) {
            return context.getString(R.string.uber_dialog_item_text_same_price, lowEstimate);
        }
        return context.getString(R.string.uber_dialog_item_text_price, lowEstimate, highEstimate);
    }

    /**
     * Integer division of seconds into minutes truncates: 150 s shows as 2, and 59 s shows as 0.
     */
    public static String getEstimateText(Context context, int estimate) {
        return context.getString(R.string.uber_dialog_item_estimate, estimate/60);
    }

    /**
     * The first entry whose id matches wins. Null is returned when the id is null or nothing
     * matches, and callers treat that as "no price".
     */
    public static Price getPrice(String productId, ArrayList<UberPriceResponse> prices) {
        if (productId != null) {
            Price price = null;
            for (UberPriceResponse priceObject : prices) {
                if (productId.equals(priceObject.getProductId())) {
                    price = new Price();
                    price.lowEstimate = priceObject.getLowEstimate();
                    price.highEstimate = priceObject.getHighEstimate();
                    break;
                }
            }
            return price;
        } else {
            return null;
        }
    }

    /**
     * -1 is the "not found" value, returned for a null id or an empty or non-matching list;
     * setProductEstimate checks for it.
     */
    public static int getEstimate(String productId, ArrayList<UberTimeResponse> times) {
        if (productId != null) {
            int estimate;
            for (UberTimeResponse timeObject : times) {
                if (productId.equals(timeObject.getProductId())) {
                    estimate = timeObject.getEstimate();
                    return estimate;
                }
            }
        }
        return -1;
    }

    public static void setProductTitle(AppCompatTextView titleTextView, UberProductResponse responseObject) {
        titleTextView.setText(responseObject.getDisplayName());
    }

    public static void setProductPrice(AppCompatTextView priceTextView, UberProductResponse responseObject,
                                       ArrayList<UberPriceResponse> priceArray) {
        Price price = getPrice(responseObject.getProductId(), priceArray);
        // No price may be provided for this product
        if (price != null) {
            String availablePrice = getPriceText(priceTextView.getContext(), price.lowEstimate, price.highEstimate);
            priceTextView.setText(availablePrice);
        }
    }

    public static void setProductEstimate(AppCompatTextView estimateTextView, UberProductResponse responseObject,
                                          ArrayList<UberTimeResponse> timeArray) {
        int time = getEstimate(responseObject.getProductId(), timeArray);
        if (time != -1) {
            String stringEstimate = getEstimateText(estimateTextView.getContext(), time);
            estimateTextView.setText(stringEstimate);
        }
    }

    /**
     * Low and high bounds copied from the matching price response.
     */
    static class Price {
        int lowEstimate;
        int highEstimate;
    }
}
