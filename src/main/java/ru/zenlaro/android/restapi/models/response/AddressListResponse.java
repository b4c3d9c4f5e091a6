/*
 * Middle level of an address lookup result: one result holding its array of address components.
 */
package ru.zenlaro.android.restapi.models.response;

public class AddressListResponse {
    private AddressComponentsResponse[] address_components;

    public AddressComponentsResponse[] getAddressComponents() {
        return address_components;
    }
}
