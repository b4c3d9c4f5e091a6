package ru.zenlaro.android.restapi.models.response;

/**
 * A loyalty card of the user profile: {"id": int, "alias": string, "token": string}. The token
 * (card number) is null when no card is stored for the loyalty.
 */
public class UserProfileLoyaltyResponse {
    private int id;
    private String alias;
    private String token;

    public int getId() {
        return id;
    }

    public String getAlias() {
        return alias;
    }

    public String getToken() {
        return token;
    }
}
