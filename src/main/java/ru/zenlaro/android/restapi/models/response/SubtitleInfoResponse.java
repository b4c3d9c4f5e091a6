/*
 * Read-only holder for a subtitle record: an integer id plus five name and greeting strings, each
 * returned unchanged by a getter. There are no setters, and the id defaults to 0.
 */
package ru.zenlaro.android.restapi.models.response;

public class SubtitleInfoResponse{
    private int id;
    private String name;
    private String pred_name;
    private String orig_name;
    private String short_name;
    private String greeting;

    public int getId(){
        return id;
    }

    public String getName(){
        return name;
    }

    public String getPredName(){
        return pred_name;
    }

    public String getOrigName(){
        return orig_name;
    }

    public String getShortName(){
        return short_name;
    }

    public String getGreeting(){
        return greeting;
    }

}
