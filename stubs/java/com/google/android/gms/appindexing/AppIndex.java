// Stand-in for Google App Indexing (Play services, not served by the registries): the API token the app adds to its GoogleApiClient.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;

public final class AppIndex {

    public static final Api API = new Api();

    private AppIndex() {
    }
}
