// Stand-in for the Facebook Android SDK (not served by the registries): Graph request methods.
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
