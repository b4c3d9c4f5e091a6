/*
 * Innermost level of an address lookup result, carrying a single long_name string.
 */
package ru.zenlaro.android.restapi.models.response;

public class AddressComponentsResponse {
    private String long_name;

    public String getLongName() {
        return long_name;
    }
}
