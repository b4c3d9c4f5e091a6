package ru.zenlaro.android.restapi.models.response;

/**
 * result reads 0.0 when absent, so a missing value looks the same as zero.
 */
public class LoyaltyCardCheckResponse {
    private double result;

    public double getResult() {
        return result;
    }
}
