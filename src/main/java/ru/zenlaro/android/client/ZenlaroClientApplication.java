/*
 * Installs an in-memory CookieManager as the process-wide default CookieHandler when the class
 * loads, so java.net HTTP connections keep cookies. onCreate only delegates to its parent.
 */
package ru.zenlaro.android.client;

import java.net.CookieHandler;
import java.net.CookieManager;

import ru.zenlaro.android.restapi.ZenlaroAPIApplication;

public class ZenlaroClientApplication extends ZenlaroAPIApplication {

    static {
        CookieHandler.setDefault(new CookieManager());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
