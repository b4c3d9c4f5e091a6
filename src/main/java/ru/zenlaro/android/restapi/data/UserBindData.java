/*
 * Common view of a binding credential: each implementation supplies one token string.
 */
package ru.zenlaro.android.restapi.data;

public interface UserBindData {

    String getToken();
}
