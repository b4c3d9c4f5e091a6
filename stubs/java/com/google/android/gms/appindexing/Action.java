// Stand-in for Google App Indexing (Play services, not served by the registries): an indexing action value, never sent anywhere.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {

    private Action() {
    }

    public static Action newAction(String actionType, String objectName, Uri objectId, Uri objectAppUri) {
        return new Action();
    }
}
