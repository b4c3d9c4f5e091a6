/*
 * Holds an array of trailer info records. getVideos returns the array itself, so callers share it
 * and can change it.
 */
package ru.zenlaro.android.restapi.models.response;

public class VideoInfoResponse{
    private MovieInfoResponse.TrailerResponse.TrailerInfoResponse[] videos;

    public VideoInfoResponse(){
    }

    public MovieInfoResponse.TrailerResponse.TrailerInfoResponse[] getVideos(){
        return videos;
    }
}
