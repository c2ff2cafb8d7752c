/*
 * Plain JUnit checks of the pixel scans in CornerDetection and LaplacianDetection, fed
 * int[row][column] colour arrays from blank(), so a Corner's x is a column index and y a row
 * index.
 */
package com.mironex.andrerafi.documentscanner;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;

public class DetectionTest {

    private static int[][] blank(int rows, int columns, int color) {
        int[][] pixels = new int[rows][columns];
        for (int[] row : pixels)
            java.util.Arrays.fill(row, color);
        return pixels;
    }

    private static void assertCorner(int x, int y, Corner corner) {
        assertEquals(x, corner.x);
        assertEquals(y, corner.y);
    }

    @Test
    public void edgeScansStopBeforeTheFirstLongBlackRun() {
        CornerDetection detection = new CornerDetection();
        int[][] pixels = blank(100, 100, Color.WHITE);
        for (int i = 0; i < 100; i++) {
            if (i < 25 || i >= 70)
                pixels[i][60] = pixels[40][i] = Color.BLACK;
            // a black run shorter than EDGE_TRESHOLD is noise
            if (i >= 52 && i < 62)
                pixels[i][60] = pixels[40][i - 5] = Color.BLACK;
        }
        // Up column 60 from row 40 the scan stops at row 25, the last white row before black rows
        // 0–24; the 10-long runs at rows 52–61 and columns 47–56 are passed over, so down and
        // right reach 69.
        assertEquals(25, detection.checkUpperEdge(pixels, 60, 40));
        assertEquals(69, detection.checkLowerEdge(pixels, 60, 40));
        assertEquals(25, detection.checkLeftEdge(pixels, 60, 40));
        assertEquals(69, detection.checkRightEdge(pixels, 60, 40));
        // Column 50 above row 40 and row 41 right of column 60 hold no black run, and each scan
        // gives back its start coordinate, 40 and 60.
        assertEquals(40, detection.checkUpperEdge(pixels, 50, 40));
        assertEquals(60, detection.checkRightEdge(pixels, 60, 41));
    }

    @Test
    public void findIntersectMeetsBothLines() {
        // The numbers fit lines through (320, 100) with slope 0.1 and through (600, 240) with
        // slope −10: 10.1x = 6172 gives about (611.1, 129.1).
        assertCorner(611, 129, new CornerDetection().findIntersect(320, 100, 600, 240, 0.1, -10));
    }

    @Test
    public void nearestWhitePixelToEachImageCorner() {
        LaplacianDetection detection = new LaplacianDetection();
        int[][] pixels = blank(10, 20, Color.BLACK);
        // The white pixel at (10, 5) is farther from every image corner than the one expected for
        // it.
        pixels[2][3] = pixels[1][16] = pixels[8][2] = pixels[7][15] = pixels[5][10] = Color.WHITE;
        assertCorner(3, 2, detection.findUpperLeftCorner(pixels));
        assertCorner(16, 1, detection.findUpperRightCorner(pixels));
        assertCorner(2, 8, detection.findLowerLeftCorner(pixels));
        assertCorner(15, 7, detection.findLowerRightCorner(pixels));
    }

    @Test
    public void withNoWhitePixelTheImagesOwnCornersAreReturned() {
        LaplacianDetection detection = new LaplacianDetection();
        int[][] pixels = blank(10, 20, Color.BLACK);
        // With no white pixel the results use the width 20 and height 10 themselves, one past the
        // last column and row.
        assertCorner(0, 0, detection.findUpperLeftCorner(pixels));
        assertCorner(20, 0, detection.findUpperRightCorner(pixels));
        assertCorner(20, 10, detection.findLowerLeftCorner(pixels));
        assertCorner(0, 10, detection.findLowerRightCorner(pixels));
    }
}
