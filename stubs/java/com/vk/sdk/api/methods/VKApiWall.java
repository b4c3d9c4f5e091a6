// Stand-in for the VK Android SDK 1.x (not served by the registries): the wall.* method group.
package com.vk.sdk.api.methods;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

public class VKApiWall {

    public VKApiWall() {
    }

    public VKRequest post(VKParameters params) {
        return new VKRequest("wall.post", params);
    }
}
