// Stand-in for the VK Android SDK 1.x (not served by the registries): activity hooks with nothing to do, as sign-in never leaves the app here.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

public class VKUIHelper {

    private VKUIHelper() {
    }

    public static void onResume(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
