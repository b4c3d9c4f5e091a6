// Stand-in for the AdFox SDK (not served by the registries): the data of a loaded banner; getClickUrl is read by the app through reflection.
package ru.adfox.android;

public class AdFoxData {

    private final String mClickUrl;

    AdFoxData(String clickUrl) {
        mClickUrl = clickUrl;
    }

    public String getClickUrl() {
        return mClickUrl;
    }
}
