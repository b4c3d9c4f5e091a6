/*
 * Pairs a long loyalty id with a token. Both are given to the constructor and can be replaced
 * later through the setters.
 */
package ru.zenlaro.android.restapi.data;

public class UserProfileLoyaltyData {
    private long loyalty_id;
    private String token;

    public UserProfileLoyaltyData(long loyalty_id, String token) {
        this.loyalty_id = loyalty_id;
        this.token = token;
    }

    public long getLoyaltyId() {
        return loyalty_id;
    }

    public void setLoyaltyId(long loyalty_id) {
        this.loyalty_id = loyalty_id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
