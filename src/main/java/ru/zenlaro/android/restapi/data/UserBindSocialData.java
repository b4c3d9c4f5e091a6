/*
 * Binding credential for a social network. It keeps the network as its lowercase name string, and
 * its access token is the value getToken returns.
 */
package ru.zenlaro.android.restapi.data;

public class UserBindSocialData implements UserBindData {
	private String type;
    private String access_token;

	public String getType() {
		return type;
	}

	/**
	 * Only the enum's name is kept, e.g. Type.Facebook is stored as "facebook". A null type throws
	 * NullPointerException here.
	 */
	public void setType(Type type) {
		this.type = type.getName();
	}

	public String getAccessToken() {
		return access_token;
	}

	public void setAccessToken(String access_token) {
		this.access_token = access_token;
	}

    @Override
    public String toString() {
        String result = "";
        result += "type = " + getType();
        result += " access_token " + getAccessToken();
        return result;
    }

    @Override
    public String getToken() {
        // Delegates, so a subclass that overrides getAccessToken changes the token too.
        return getAccessToken();
    }

    public enum Type {
        Vkontakte("vkontakte"),
        Facebook("facebook");

        private String name;
        Type(String name) {
            this.name = name;
        }
        public String getName() {
            return this.name;
        }
    }
}
