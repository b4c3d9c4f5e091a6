/*
 * Base for small per-device tallies persisted as a JSON array in SharedPreferences. A subclass
 * supplies the preferences file name, the key, the array class Gson needs, and a comparator.
 * PriorityDay, for example, loads the list with getFromPreferences, changes it, sorts it with sort
 * and writes it back with saveToPreferences.
 */
package ru.zenlaro.android.client.parse;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Abstract class for storage parse model data
 */
public abstract class ParseModelBase<T> {
    /**
     * Transient, so Gson neither writes it to JSON nor fills it when reading; objects loaded from
     * preferences have no context.
     */
    protected transient Context mContext;

    public ParseModelBase(Context context) {
        mContext = context;
    }

    protected void saveToPreferences(List<T> parsObjects) {
        SharedPreferences settings = mContext.getSharedPreferences(getPreferencesName(), 0);
        SharedPreferences.Editor editor = settings.edit();

        Gson gson = new Gson();
        // The whole list is stored as one JSON string under getObjectName, and commit writes it
        // synchronously on the calling thread.
        String json = gson.toJson(parsObjects);
        editor.putString(getObjectName(), json);
        editor.commit();
    }

    protected ArrayList<T> getFromPreferences() {
        // Stays null, not an empty list, when nothing has been saved yet, so callers must check
        // for null.
        ArrayList<T> parsObjects = null;
        SharedPreferences settings = mContext.getSharedPreferences(getPreferencesName(), 0);
        if (settings.contains(getObjectName())) {
            String json = settings.getString(getObjectName(), null);
            Gson gson = new Gson();
            T[] parsObjectsFromJson = gson.fromJson(json, getExpectedObjectType());
            // Wrapped in a new ArrayList because Arrays.asList is fixed-size and callers add to
            // the result.
            parsObjects = new ArrayList<T>(Arrays.asList(parsObjectsFromJson));
        }
        return parsObjects;
    }

    protected List<T> sort(List<T> objects) {
        // Sorts a copy and leaves the caller's list unchanged; null input gives null.
        ArrayList<T> objectsToSort = objects == null ? null : new ArrayList<>(objects);
        if (objectsToSort != null) {
            Collections.sort(objectsToSort, getComparator());
        }
        return objectsToSort;
    }

    protected abstract String getPreferencesName();
    protected abstract String getObjectName();
    protected abstract Class<T[]> getExpectedObjectType();
    protected abstract Comparator<T> getComparator();
}
