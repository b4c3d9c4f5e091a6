/*
 * Top level of an address lookup: an array of results, each holding components.
 */
package ru.zenlaro.android.restapi.models.response;

public class AddressResultResponse {
    private AddressListResponse[] results;

    public AddressListResponse[] getResults() {
        return results;
    }
}
