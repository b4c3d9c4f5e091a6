/*
 * Read-only description of one language: numeric id, several name variants and a greeting text.
 * The getters expose the underscore fields under camel-case names, for example pred_name through
 * getPredName().
 */
package ru.zenlaro.android.restapi.models;

public class LanguageInfo {
    private int id;
    private String name;
    private String pred_name;
    private String orig_name;
    private String short_name;
    private String greeting;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPredName() {
        return pred_name;
    }

    public String getOrigName() {
        return orig_name;
    }

    public String getShortName() {
        return short_name;
    }

    public String getGreeting() {
        return greeting;
    }
}
