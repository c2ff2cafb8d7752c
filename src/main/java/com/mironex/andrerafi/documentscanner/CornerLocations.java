/*
 * Holds four document corners as fractions of the image width and height, so they can be passed
 * between Android components as a Parcelable. The Parcel constructor reads the eight floats in the
 * same order writeToParcel writes them, corner1x first and corner4y last. Changing one order
 * without the other would silently swap coordinates.
 */
package com.mironex.andrerafi.documentscanner;

import android.os.Parcel;
import android.os.Parcelable;

public class CornerLocations implements Parcelable {

    protected CornerLocations(Parcel in) {
        corner1x = in.readFloat();
        corner1y = in.readFloat();
        corner2x = in.readFloat();
        corner2y = in.readFloat();
        corner3x = in.readFloat();
        corner3y = in.readFloat();
        corner4x = in.readFloat();
        corner4y = in.readFloat();
    }

    /**
     * Divides each pixel coordinate by the image size, so a corner at x 250 in a 500-wide image
     * stores 0.5. The division is done in float, so a zero width or height gives infinite or NaN
     * values rather than an exception.
     */
    public CornerLocations(Corner corner1, Corner corner2, Corner corner3, Corner corner4, float width, float height) {
        this.corner1x = corner1.x / width;
        this.corner1y = corner1.y / height;
        this.corner2x = corner2.x / width;
        this.corner2y = corner2.y / height;
        this.corner3x = corner3.x / width;
        this.corner3y = corner3.y / height;
        this.corner4x = corner4.x / width;
        this.corner4y = corner4.y / height;
    }

    float corner1x = 0.0f;
    float corner1y = 0.0f;
    float corner2x = 0.0f;
    float corner2y = 0.0f;
    float corner3x = 0.0f;
    float corner3y = 0.0f;
    float corner4x = 0.0f;
    float corner4y = 0.0f;

    public static final Creator<CornerLocations> CREATOR = new Creator<CornerLocations>() {
        @Override
        public CornerLocations createFromParcel(Parcel in) {
            return new CornerLocations(in);
        }

        @Override
        public CornerLocations[] newArray(int size) {
            return new CornerLocations[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(corner1x);
        dest.writeFloat(corner1y);
        dest.writeFloat(corner2x);
        dest.writeFloat(corner2y);
        dest.writeFloat(corner3x);
        dest.writeFloat(corner3y);
        dest.writeFloat(corner4x);
        dest.writeFloat(corner4y);
    }
}
