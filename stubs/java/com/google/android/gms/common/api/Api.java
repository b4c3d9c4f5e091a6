// Stand-in for Google Play services base (not served by the registries): an API token passed to GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api {

    public Api() {
    }
}
