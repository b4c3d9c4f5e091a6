/*
 * Binding credential whose token is set directly; getToken returns null until setUserToken is
 * called.
 */
package ru.zenlaro.android.restapi.data;

public class UserBindServerData implements UserBindData {
	private String user_token;

    public void setUserToken(String user_token) {
        this.user_token = user_token;
    }

    @Override
    public String getToken() {
        return user_token;
    }
}
