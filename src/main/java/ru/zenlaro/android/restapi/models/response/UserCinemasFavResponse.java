/*
 * Holds an array of cinemas.
 */
package ru.zenlaro.android.restapi.models.response;

public class UserCinemasFavResponse{
    private CinemaInfoResponse[] cinemas;

    public UserCinemasFavResponse(){
    }

    public CinemaInfoResponse[] getCinemas(){
        // Returns a shallow copy, and throws NullPointerException if cinemas is null.
        return cinemas.clone();
    }
}
