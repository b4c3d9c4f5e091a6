package ru.zenlaro.android.restapi;

import android.app.Application;
import android.content.Context;

/**
 * Base application of the REST layer. It hands its context to Config as early as possible:
 * App.onCreate reads Config before it calls super.onCreate().
 */
public class ZenlaroAPIApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Config.init(base);
    }
}
