/*
 * Turns an Intent's data URI into a scheme-free path (host, path, query, fragment) and offers that
 * path to validators in order, stopping at the first one that matches.
 */
package ru.zenlaro.android.urischemes;

import android.content.Intent;
import android.net.Uri;

import ru.zenlaro.android.restapi.SimpleLogger;

public class URISchemes {
    private SimpleLogger logger = new SimpleLogger(getClass().getName());
    private String path;

    public URISchemes(Intent i) {
        Uri u = i.getData();
        // With no data URI, path stays null and isSpecified reports false.
        if (u == null)
            return;

        logger.d("XNtrends. Scheme host:"+u.getHost());
        logger.d("XNtrends. Scheme path:"+u.getPath());
        logger.d("XNtrends. Scheme query:"+u.getQuery());
        logger.d("XNtrends. Scheme fragment:"+u.getFragment());

        String q = (u.getQuery() != null) ? "?"+u.getQuery() : "";
        String f = (u.getFragment() != null) ? "#"+u.getFragment() : "";

        path = u.getHost() + u.getPath() + q + f;
    }

    public boolean isSpecified() {
        return path != null;
    }

    /**
     * match runs first and stores the validator's captured parts. then runs only after a match, so
     * it reads what match just stored.
     */
    public boolean validate(URISchemesValidator v) {
        boolean r = false;
        if (v.match(path)) {
            r = true;
            v.then(path);
        }
        return r;
    }

    /**
     * Returns the position of the first matching validator, or null if none match or the array is
     * empty. Later validators are not tried.
     */
    public Integer validate(URISchemesValidator[] validators) {
        Integer index = null;
        int i = 0;
        for (URISchemesValidator v : validators) {
            if (validate(v)) {
                index = i;
                break;
            }
            ++i;
        }
        return index;
    }
}
