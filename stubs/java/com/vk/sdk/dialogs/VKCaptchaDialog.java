// Stand-in for the VK Android SDK 1.x (not served by the registries): the captcha never comes up here, so show() does nothing.
package com.vk.sdk.dialogs;

import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {

    public VKCaptchaDialog(VKError captchaError) {
    }

    public void show() {
    }
}
