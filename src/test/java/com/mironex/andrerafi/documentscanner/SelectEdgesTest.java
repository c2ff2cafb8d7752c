/*
 * Drags a corner of SelectEdges laid out at 200x100, with corners inset by 0.1 of each side.
 */
package com.mironex.andrerafi.documentscanner;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectEdgesTest {

    private static void touch(SelectEdges view, int action, float x, float y) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void nearestCornerFollowsTheFingerButNeverLeavesTheView() {
        SelectEdges view = new SelectEdges(RuntimeEnvironment.getApplication(), null);
        view.layout(0, 0, 200, 100);
        CornerLocations corners = Photos.corners(200, 100, 20, 10, 180, 10, 180, 90, 20, 90);
        view.setCorners(corners);

        // The touch at (170, 80) picks corner 3 at (180, 90); moving by (−20, −10) puts it at
        // (160, 80), 0.8 and 0.8, while corner 2 stays at 0.9.
        touch(view, MotionEvent.ACTION_DOWN, 170, 80);
        touch(view, MotionEvent.ACTION_MOVE, 150, 70);
        assertEquals(3, view.cornerBeingDragged);
        assertEquals(0.8f, corners.corner3x, 1e-5f);
        assertEquals(0.8f, corners.corner3y, 1e-5f);
        assertEquals(0.9f, corners.corner2x, 1e-5f);

        touch(view, MotionEvent.ACTION_MOVE, 180, 85);
        // The next move brings it to (190, 95); the last would carry it to (200, 105), past the
        // 100-pixel height, and it stays put.
        touch(view, MotionEvent.ACTION_MOVE, 190, 95);
        assertEquals(0.95f, corners.corner3x, 1e-5f);
        assertEquals(0.95f, corners.corner3y, 1e-5f);
    }
}
