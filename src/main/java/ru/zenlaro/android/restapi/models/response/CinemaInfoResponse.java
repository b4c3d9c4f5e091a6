/*
 * Read-only details of one cinema: titles, description, website, phones, city id, address,
 * location, distance, subway stations and network ids. Several raw fields are turned into simpler
 * values when read. The nullable advertising flag becomes a plain boolean. The sale flag is read
 * from a string, and the goodies string array becomes a set of boolean flags. Each call to
 * getGoodies builds a new GoodieFlags object from the string array.
 */
package ru.zenlaro.android.restapi.models.response;

public class CinemaInfoResponse {
    private int id;
    private String shortTitle;
    private String title;
    private String[] goodies;
    private Boolean isAdv;

    private String isSale;
    private Integer isFav;

    private String description;

    private String website;

    /**
     * Kept apart from networkId below: this one is nullable, while networkId is a primitive that
     * reads 0 when unset.
     */
    private Integer network;
    private String mall;
    private int city;
    private Integer distance;
    private String address;

    private LocationInfoResponse location;

    private SubwayStationResponse[] subway_stations;

    private int networkId;
    private Phone[] phones;

    /**
     * A missing flag counts as false, so callers never get null here.
     */
    public boolean isAdv() {
        return isAdv != null && isAdv;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getShortTitle() {
        return shortTitle;
    }

    public String getDescription() {
        return description;
    }

    public String getWebsite() {
        return website;
    }

    public Phone[] getPhones() {
        return phones;
    }

    public int getCity() {
        return city;
    }

    public String getAddress() {
        return address;
    }

    public LocationInfoResponse getLocation() {
        return location;
    }

    public Integer getDistance() {
        return distance;
    }

    public Integer getNetwork() {
        return network;
    }

    /**
     * Matches the raw string exactly: only "1" or "true" give true. Null, "0", "TRUE" or any other
     * text give false, so the Boolean returned is never null.
     */
    public Boolean isSale() {
        return "1".equals(isSale) || "true".equals(isSale);
    }

    /**
     * Returns the raw nullable number unchanged, without any conversion to true or false.
     */
    public Integer isFav() {
        return isFav;
    }

    public SubwayStationResponse[] getSubwayStations() {
        return subway_stations;
    }

    /**
     * Set of amenity flags built only by getGoodies. The setters are protected, so other code
     * outside the package reads the flags and does not change them. Every flag starts false.
     */
    public static class GoodieFlags {
        private boolean haveBar;
        private boolean haveCafe;
        private boolean havePlayArea;
        private boolean haveFreeWifi;
        private boolean haveDVDShop;
        private boolean haveKaraoke;
        private boolean inShop;

        public boolean haveBar() {
            return haveBar;
        }

        public boolean haveCafe() {
            return haveCafe;
        }

        public boolean havePlayArea() {
            return havePlayArea;
        }

        public boolean haveFreeWifi() {
            return haveFreeWifi;
        }

        public boolean haveDVDShop() {
            return haveDVDShop;
        }

        public boolean haveKaraoke() {
            return haveKaraoke;
        }

        public boolean isInShop() {
            return inShop;
        }

        protected void setInShop(boolean inShop) {
            this.inShop = inShop;
        }

        protected void setHaveBar(boolean haveBar) {
            this.haveBar = haveBar;
        }

        protected void setHaveCafe(boolean haveCafe) {
            this.haveCafe = haveCafe;
        }

        protected void setHavePlayArea(boolean havePlayArea) {
            this.havePlayArea = havePlayArea;
        }

        protected void setHaveFreeWifi(boolean haveFreeWifi) {
            this.haveFreeWifi = haveFreeWifi;
        }

        protected void setHaveDVDShop(boolean haveDVDShop) {
            this.haveDVDShop = haveDVDShop;
        }

        protected void setHaveKaraoke(boolean haveKaraoke) {
            this.haveKaraoke = haveKaraoke;
        }
    }

    /**
     * With a null goodies array, every flag stays false. Strings that match none of the known
     * names are ignored, and a repeated name just sets the same flag again. For example,
     * {"have_bar", "in_shop", "parking"} yields haveBar and inShop true and every other flag
     * false.
     */
    public GoodieFlags getGoodies() {
        GoodieFlags gf = new GoodieFlags();

        if(goodies != null) {
            for (int i = 0; i < goodies.length; i++) {
                // The match is exact and case-sensitive, so "Have_Bar" sets nothing.
                if(goodies[i].equals("have_bar"))
                    gf.setHaveBar(true);
                else if(goodies[i].equals("have_cafe"))
                    gf.setHaveCafe(true);
                else if(goodies[i].equals("have_play_area"))
                    gf.setHavePlayArea(true);
                else if(goodies[i].equals("have_wifi_free"))
                    gf.setHaveFreeWifi(true);
                else if(goodies[i].equals("have_dvd_shop"))
                    gf.setHaveDVDShop(true);
                else if(goodies[i].equals("have_karaoke"))
                    gf.setHaveKaraoke(true);
                else if(goodies[i].equals("in_shop"))
                    gf.setInShop(true);
            }
        }

        return gf;
    }

    public String getMall() {
        return mall;
    }

    public int getNetworkId() {
        return this.networkId;
    }

    /**
     * One phone entry for the cinema: a number string with a description string.
     */
    public static class Phone {
        private String number;
        private String description;

        public String getNumber() {
            return number;
        }

        public String getDescription() {
            return description;
        }
    }
}
