/*
 * Carries the reply to a registration request: an id, two connection flags, a server URI, EULA
 * text, a support phone, a web access string, the nearest city found and upgrade details. The
 * outer class and both nested classes have only private no-arg constructors and no setters, so
 * outside code cannot create them with new or change them. Their fields can only be filled by
 * reflection.
 */
package ru.zenlaro.android.restapi.models.response;

public class RegistrationResponse {
    public static class Upgrade {

        private int version;

        private String versionName;

        private boolean mandatory;

        private Upgrade() {

        }

        public int getVersion() {
            return this.version;
        }

        public String getVersionName() {
            return this.versionName;
        }

        public boolean isMandatory() {
            return this.mandatory;
        }
    }

    /**
     * Nearest-city result: the matched CityInfoResponse and a proximity number stored as a double,
     * both returned exactly as received.
     */
    public static class CitySearch {

        private CityInfoResponse city;
        private double proximity;

        private CitySearch() {

        }

        public CityInfoResponse getCity() {
            return this.city;
        }

        public double getProximity() {
            return this.proximity;
        }
    }


    private String registrationId;

    private boolean useHttps;

    private boolean authRequired;

    private String casServerUri;

    private String eula;

    private String supportPhone;

    private CitySearch nearestCity;

    private String webAccess;

    private Upgrade upgrade;

    private RegistrationResponse() {

    }

    public String getRegistrationId() {
        return this.registrationId;
    }

    public boolean useHttps() {
        return this.useHttps;
    }

    public boolean isAuthRequired() {
        return this.authRequired;
    }

    public String getCasServerUri() {
        return this.casServerUri;
    }

    public String getEula() {
        return this.eula;
    }

    public String getSupportPhone() {
        return this.supportPhone;
    }

    public String getWebAccess() {
        return this.webAccess;
    }

    public CitySearch getNearestCity() {
        return this.nearestCity;
    }

    public Upgrade getUpgrade() { return this.upgrade; }
}
