// Stand-in for the Facebook Android SDK (not served by the registries): the SDK's exception type.
package com.facebook;

public class FacebookException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}
