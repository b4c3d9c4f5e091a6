package ru.zenlaro.android.restapi.models;

/**
 * One section of a HallScheme. The app reads none of its fields, so Gson keeps it empty.
 */
public class Section {
}
