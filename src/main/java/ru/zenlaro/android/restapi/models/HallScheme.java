/*
 * Holds the layout of one hall as plain read-only data: overall width and height, the screen's X/Y
 * position and width/height, the seat count, the sections and two scanner flags. Nothing in this
 * class assigns the fields, so every value is whatever was stored in the object before the getters
 * run.
 */
package ru.zenlaro.android.restapi.models;

public class HallScheme {
    private int id;
    private String name;
    private int width;
    private int height;
    private int screen_X;
    private int screen_Y;
    private int screen_W;
    private int screen_H;
    private int seatCount;
    private Section[] sections;
    private boolean scanner_ticket;
    private boolean scanner_order;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreen_X() {
        return screen_X;
    }

    public int getScreen_Y() {
        return screen_Y;
    }

    public int getScreen_W() {
        return screen_W;
    }

    public int getScreen_H() {
        return screen_H;
    }

    public int getSeatCount() {
        return seatCount;
    }

    /**
     * Returns the stored array itself, not a copy, so changes a caller makes to its elements are
     * seen by every later caller.
     */
    public Section[] getSections() {
        return sections;
    }

    public boolean isScanner_ticket() {
        return scanner_ticket;
    }

    public boolean isScanner_order() {
        return scanner_order;
    }
}
