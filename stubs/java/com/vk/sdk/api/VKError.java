// Stand-in for the VK Android SDK 1.x (not served by the registries): an error; for VK_API_ERROR the details are in apiError, otherwise in httpError.
package com.vk.sdk.api;

public class VKError {

    public static final int VK_API_ERROR = -101;
    public static final int VK_API_REQUEST_HTTP_FAILED = -105;

    public int errorCode;
    public VKError apiError;
    public Exception httpError;
    public String errorMessage;
    public VKRequest request;

    public VKError(int errorCode) {
        this.errorCode = errorCode;
    }

    /** An API error as the server would report it: errorCode VK_API_ERROR with apiError filled in. */
    static VKError apiError(VKRequest request, int code, String message) {
        VKError inner = new VKError(code);
        inner.errorMessage = message;
        inner.request = request;
        VKError error = new VKError(VK_API_ERROR);
        error.apiError = inner;
        error.request = request;
        return error;
    }
}
