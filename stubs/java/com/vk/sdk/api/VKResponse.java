// Stand-in for the VK Android SDK 1.x (not served by the registries): a request's answer as JSON.
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {

    public VKRequest request;
    public JSONObject json;
    public String responseString;
}
