/*
 * Read-only pair of a numeric user id and a user token string.
 */
package ru.zenlaro.android.restapi.models.response;

public class UserBindResponse{
    private long user_id;
    private String user_token;

    public long getUserId(){
        return user_id;
    }

    public String getUserToken(){
        return user_token;
    }
}
