package ru.zenlaro.android.restapi.models.response;

public class CityInfoResponse {
    private LocationInfoResponse location;
    private int id;
    private String name;
    private String alias;
    private int utcOffset;

    public static final String FIRST_DUBBED_CITY = "msk";
    public static final String SECOND_DUBBED_CITY = "spb";

    /**
     * Only id 1 counts as Moscow; the instance method below delegates to this check.
     */
    public static boolean isMoscow(int cityId) {
        return cityId == 1;
    }

    /**
     * Only id 2 makes isSPb true.
     */
    public static boolean isSPb(int cityId) { return cityId == 2; }

    public LocationInfoResponse getLocation() {
        return location;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public int getUTCOffset() {
        return this.utcOffset;
    }

    public boolean isMoscow() {
        return isMoscow(getId());
    }

    public boolean isSPb() { return isSPb(getId()); }
}
