/*
 * Checks that CornerLocations, built from pixel corners, comes back out of a Parcel, as an Intent
 * carries it, holding fractions of the image size.
 */
package com.mironex.andrerafi.documentscanner;

import static org.junit.Assert.assertArrayEquals;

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
        // Each x is divided by the width 200 and each y by the height 100, so (10, 20) becomes
        // (0.05, 0.2); delta 0 demands exact floats.
        float[] expected = {0.05f, 0.2f, 0.15f, 0.4f, 0.25f, 0.6f, 0.35f, 0.8f};
        assertArrayEquals(expected, Photos.fractions(CornerLocations.CREATOR.createFromParcel(parcel)), 0f);
    }
}
