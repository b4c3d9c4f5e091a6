// Stand-in for the VK Android SDK 1.x (not served by the registries): entry to the API method groups the app uses.
package com.vk.sdk.api;

import com.vk.sdk.api.methods.VKApiWall;

public class VKApi {

    private VKApi() {
    }

    public static VKApiWall wall() {
        return new VKApiWall();
    }
}
