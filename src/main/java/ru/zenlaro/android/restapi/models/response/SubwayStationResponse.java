/*
 * Read-only holder for a subway station: line, color, a nested location, id, name and distance,
 * each exposed by a plain getter with no setters.
 */
package ru.zenlaro.android.restapi.models.response;

public class SubwayStationResponse{
    private String line;
    private String color;
    private LocationInfoResponse location;
    private int id;
    private String name;
    /**
     * The boxed Integer lets the distance be null when unset, while the primitive id defaults to
     * 0.
     */
    private Integer subway_station_distance;

    public String getLine(){
        return line;
    }

    public String getColor(){
        return color;
    }

    public LocationInfoResponse getLocation(){
        return location;
    }

    public int getId(){
        return id;
    }

    public String getName(){
        return name;
    }

    public Integer getSubwayStationDistance(){
        return subway_station_distance;
    }

}
