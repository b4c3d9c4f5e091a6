/*
 * Adds a numeric user id to the social binding. The type is not set automatically, so callers
 * still call setType; toString puts the id first.
 */
package ru.zenlaro.android.restapi.data;

public class VkontakteBindData extends UserBindSocialData {
	private long user_id;

	public long getUserId() {
		return user_id;
	}

	public void setUserId(long user_id) {
		this.user_id = user_id;
	}

    @Override
    public String toString() {
        String result = "";
        result += "user_id = " + getUserId();
        result += " type = " + getType();
        result += " access_token " + getAccessToken();
        return result;
    }
}
