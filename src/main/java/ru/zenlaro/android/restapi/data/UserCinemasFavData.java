package ru.zenlaro.android.restapi.data;

/**
 * Body of the user/cinemas/fav requests: {"ids": [int, ...]}.
 */
public class UserCinemasFavData {
    private int[] ids;

    public UserCinemasFavData(int[] ids) {
        this.ids = ids;
    }
}
