package com.mironex.andrerafi.documentscanner;

/**
 * A pixel position in an image: x is the column and y the row.
 */
public class Corner {

    int x;
    int y;

    public Corner(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
