package com.mironex.andrerafi.documentscanner;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CornerLocationsTest {

    @Test
    public void cornersSurviveTheParcelThatTheIntentCarries() {
        Parcel parcel = Parcel.obtain();
        Photos.corners(200, 100, 10, 20, 30, 40, 50, 60, 70, 80).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        CornerLocations c = CornerLocations.CREATOR.createFromParcel(parcel);
        float[] expected = {0.05f, 0.2f, 0.15f, 0.4f, 0.25f, 0.6f, 0.35f, 0.8f};
        float[] read = {c.corner1x, c.corner1y, c.corner2x, c.corner2y, c.corner3x, c.corner3y, c.corner4x, c.corner4y};
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], read[i], 0f);
    }
}
