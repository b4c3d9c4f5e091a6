package ru.zenlaro.android.restapi.models.response;

/**
 * id reads 0 and the strings read null for any field never set.
 */
public class LoyaltyResponse {
    private int id;
    private String mask;
    private String comment;
    private String alias;
    private String name;

    public int getId() {
        return id;
    }

    public String getMask() {
        return mask;
    }

    public String getComment() {
        return comment;
    }

    public String getAlias() {
        return alias;
    }

    public String getName() {
        return name;
    }
}
