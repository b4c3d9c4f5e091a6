// Stand-in for the VK Android SDK 1.x (not served by the registries): an access token, saved to and read from the default SharedPreferences.
package com.vk.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a token's fields in memory and stores them under the given key in the default
 * SharedPreferences as a JSON string, which tokenFromSharedPreferences reads back; a null Context
 * saves nothing and reads back null.
 */
public class VKAccessToken {

    public String accessToken;
    public String userId;
    public String email;
    /** Lifetime in seconds; 0 means it never expires (the "offline" scope). */
    public int expiresIn;
    public long created;

    /** Stand-in only: the scopes granted with this token; they answer account.getAppPermissions. */
    public final List<String> scope = new ArrayList<>();

    VKAccessToken() {
        created = System.currentTimeMillis();
    }

    public boolean isExpired() {
        return expiresIn > 0 && expiresIn * 1000L + created < System.currentTimeMillis();
    }

    public void saveTokenToSharedPreferences(Context context, String tokenKey) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(tokenKey, serialize()).apply();
    }

    public static VKAccessToken tokenFromSharedPreferences(Context context, String tokenKey) {
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String value = prefs.getString(tokenKey, null);
        return value != null ? deserialize(value) : null;
    }

    private String serialize() {
        try {
            JSONObject json = new JSONObject();
            json.put("access_token", accessToken);
            json.put("user_id", userId);
            json.put("email", email);
            json.put("expires_in", expiresIn);
            json.put("created", created);
            json.put("scope", new JSONArray(this.scope));
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    private static VKAccessToken deserialize(String value) {
        try {
            JSONObject json = new JSONObject(value);
            VKAccessToken token = new VKAccessToken();
            token.accessToken = json.optString("access_token", null);
            token.userId = json.optString("user_id", null);
            token.email = json.optString("email", null);
            token.expiresIn = json.optInt("expires_in", 0);
            token.created = json.optLong("created", System.currentTimeMillis());
            JSONArray scopeArray = json.optJSONArray("scope");
            if (scopeArray != null) {
                for (int i = 0; i < scopeArray.length(); i++) {
                    token.scope.add(scopeArray.getString(i));
                }
            }
            // A stored entry that parses but has no access_token counts as no token, so the caller
            // gets null.
            return token.accessToken != null ? token : null;
        } catch (JSONException e) {
            return null;
        }
    }
}
