/*
 * Read-only data for one banner: identity, image link and image, page URL, slot name, tag, target,
 * weight and count. Active and default flags arrive as nullable integers and are exposed as
 * nullable Booleans.
 */
package ru.zenlaro.android.restapi.models.response;

public class BannerResponse {
    private int id;
    private String code;
    private String img_link;
    private String tag;
    private String ga_action;
    private Integer cnt;
    private String name_slot;
    private Integer is_default;
    private Integer is_active;
    private String target;
    private String weight;
    private String image;
    private String page_url;

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getImgLink() {
        return img_link;
    }

    /**
     * Gives three results: null when the field is absent, true only for exactly 1, and false for
     * any other number, so 0 and also 2 both read as not active.
     */
    public Boolean isActive() {
        return is_active != null ? is_active == 1 : null;
    }

    /**
     * Uses the same three-way rule as isActive: null stays null, 1 gives true, any other value
     * gives false.
     */
    public Boolean isDefault() {
        return is_default != null ? is_default == 1 : null;
    }

    public String getPageUrl() {
        return page_url;
    }

    public String getTag() {
        return tag;
    }

    public String getGaAction() {
        return ga_action;
    }

    public Integer getCnt() {
        return cnt;
    }

    public String getNameSlot() {
        return name_slot;
    }

    public String getTarget() {
        return target;
    }

    public String getWeight() {
        return weight;
    }

    public String getImage() {
        return image;
    }
}
