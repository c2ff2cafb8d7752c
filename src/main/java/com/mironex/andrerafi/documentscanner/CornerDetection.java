package com.mironex.andrerafi.documentscanner;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Corner detection algorithm: thresholds the image, scans outward from its centre for the
 * document edges and intersects the resulting edge lines. The intersection points are the
 * four corners of the document.
 * <p/>
 */
public class CornerDetection {

    /**
     * Number of consecutive black pixels along a scan line that counts as reaching an edge. A
     * shorter black run is treated as noise and resets the count.
     */
    public final static int EDGE_TRESHOLD = 20;
    /**
     * Distance in pixels from the first scan line to the second one, which is used to measure each
     * edge's slope.
     */
    public final static int SLOPE_SET = 30;
    Bitmap newMutableBitmap;

    /**
     * Returns the corners as fractions of the bitmap's width and height. Each corner is clamped
     * into the image first, so every fraction lies between 0 and (size-1)/size.
     */
    public CornerLocations detectCorners(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getHeight() * bitmap.getWidth()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            // Only the green channel is tested. After this loop every pixel is exactly Color.BLACK
            // or Color.WHITE, which the edge scans compare by equality.
            if (Color.green(pixels[i]) < 70)
                pixels[i] = Color.BLACK;
            else
                pixels[i] = Color.WHITE;
        }

        // The copy keeps the original colours until setPixels overwrites it with the mask. It must
        // be mutable for that call.
        newMutableBitmap = bitmap.copy(bitmap.getConfig(), true);
        int[][] mappedPixels = new int[bitmap.getHeight()][bitmap.getWidth()];
        for (int i = 0; i < bitmap.getHeight(); i++) {
            System.arraycopy(pixels, i * bitmap.getWidth(), mappedPixels[i], 0, bitmap.getWidth());
        }
        // The scans start at the centre column and row. For a 640x480 bitmap these are 320 and
        // 240.
        int startX = mappedPixels[0].length / 2;
        int startY = mappedPixels.length / 2;


        System.out.println("Current Height: " + mappedPixels.length + "Bottom edge at: " + checkLowerEdge(mappedPixels, startX, startY));

        //Get Edge
        int upperEdge = checkUpperEdge(mappedPixels, startX, startY);
        // Markers are Color.RED, which the scans treat as non-black, so a marker lying on a later
        // scan line resets any black run there.
        mappedPixels[upperEdge][startX] = Color.RED;
        int lowerEdge = checkLowerEdge(mappedPixels, startX, startY);
        mappedPixels[lowerEdge][startX] = Color.RED;
        int leftEdge = checkLeftEdge(mappedPixels, startX, startY);
        mappedPixels[startY][leftEdge] = Color.RED;
        int rightEdge = checkRightEdge(mappedPixels, startX, startY);

        //Upper Right Corner

        Corner corner1 = findUpperRightCorner(mappedPixels, startX, startY, upperEdge, rightEdge);
        // findIntersect can land off the image, so both coordinates are clamped to valid indices,
        // as for every corner below.
        if (corner1.y >= mappedPixels.length)
            corner1.y = mappedPixels.length-1;
        else if(corner1.y <0)
            corner1.y = 0;
        if (corner1.x >= mappedPixels[0].length)
            corner1.x = mappedPixels[0].length-1;
        else if (corner1.x<0)
            corner1.x = 0;

        //Lower Right Corner

        Corner corner2 = findLowerRightCorner(mappedPixels, startX, startY, lowerEdge, rightEdge);
        if (corner2.y >= mappedPixels.length)
            corner2.y = mappedPixels.length-1;
        else if (corner2.y<0)
            corner2.y = 0;
        if (corner2.x >= mappedPixels[0].length)
            corner2.x = mappedPixels[0].length-1;
        else if (corner2.x<0)
            corner2.x = 0;

        //Upper Left Corner

        Corner corner3 = findUpperLeftCorner(mappedPixels, startX, startY, upperEdge, leftEdge);
        if (corner3.y >= mappedPixels.length)
            corner3.y = mappedPixels.length-1;
        else if(corner3.y <0)
            corner3.y = 0;
        if (corner3.x >= mappedPixels[0].length)
            corner3.x = mappedPixels[0].length-1;
        else if (corner3.x<0)
            corner3.x = 0;

        //Lower Left Corner

        Corner corner4 = findLowerLeftCorner(mappedPixels, startX, startY, lowerEdge, leftEdge);
        if (corner4.y >= mappedPixels.length)
            corner4.y = mappedPixels.length-1;
        else if(corner4.y<0)
            corner4.y = 0;
        if (corner4.x >= mappedPixels[0].length)
            corner4.x = mappedPixels[0].length-1;
        else if(corner4.x<0)
            corner4.x=0;

        //Convert Pixels
        int i = 0;
        // Flattened back in the same row-major order, so the stride of bitmap.getWidth() matches
        // the layout that getPixels read.
        for (int[] row : mappedPixels)
            for (int pixel : row) {
                pixels[i] = pixel;
                i++;
            }
        newMutableBitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // corner4, corner3, corner1 and corner2 fill CornerLocations' slots 1 to 4 in that order;
        // width and height are the normalising divisors.
        return new CornerLocations(corner4, corner3, corner1, corner2, mappedPixels[0].length, mappedPixels.length);
    }

    /**
     * Walks down column startX from row startY. Only the row is bounds-checked, so the
     * column must lie inside the image. With no black run it returns startY.
     */
    public int checkLowerEdge(int[][] mappedPixels, int startX, int startY) {
        //Edge check for bottom edge.
        int finalRow = startY;
        int currentBlackCount = 0;
        if (startY < mappedPixels.length) {
            for (int i = startY; i < mappedPixels.length; i++) {
                if (mappedPixels[i][startX] == Color.BLACK) {
                    currentBlackCount++;
                    if (currentBlackCount == EDGE_TRESHOLD) {
                        // The run began at i - 19, so this is the last non-black row above it: a
                        // run starting at row 120 completes at 139 and gives 119.
                        finalRow = i - EDGE_TRESHOLD;
                        break;
                    }
                } else
                    currentBlackCount = 0;
            }
        }
        return finalRow;
    }

    /**
     * Walks upward. A run starting at row 100 completes at 81 and gives 101, the last non-black
     * row below it.
     */
    public int checkUpperEdge(int[][] mappedPixels, int startX, int startY) {
        //Edge check for top edge
        int finalRow = startY;
        int currentBlackCount = 0;
        if (startY < mappedPixels.length) {
            for (int i = startY; i >= 0; i--) {
                if (mappedPixels[i][startX] == Color.BLACK) {
                    currentBlackCount++;
                    if (currentBlackCount == EDGE_TRESHOLD) {
                        finalRow = i + EDGE_TRESHOLD;
                        break;
                    }
                } else
                    currentBlackCount = 0;
            }
        }
        return finalRow;
    }

    /**
     * Walks left along row startY, starting at column startX. Returns the column just
     * right of the first black run, or startX if there is none.
     */
    public int checkLeftEdge(int[][] mappedPixels, int startX, int startY) {
        //Edge check for left edge.
        int finalColumn = startX;
        int currentBlackCount = 0;
        if (startX < mappedPixels[0].length) {
            for (int i = startX; i >= 0; i--) {
                if (mappedPixels[startY][i] == Color.BLACK) {
                    currentBlackCount++;
                    if (currentBlackCount == EDGE_TRESHOLD) {
                        finalColumn = i + EDGE_TRESHOLD;
                        break;
                    }
                } else
                    currentBlackCount = 0;
            }
        }
        return finalColumn;
    }

    /**
     * Walks right along row startY from column startX. Returns the column just left of
     * the first black run, or startX if there is none.
     */
    public int checkRightEdge(int[][] mappedPixels, int startX, int startY) {
        //Edge for right edge.
        int finalColumn = startX;
        int currentBlackCount = 0;
        if (startX < mappedPixels[0].length) {
            for (int i = startX; i < mappedPixels[0].length; i++) {
                if (mappedPixels[startY][i] == Color.BLACK) {
                    currentBlackCount++;
                    if (currentBlackCount == EDGE_TRESHOLD) {
                        finalColumn = i - EDGE_TRESHOLD;
                        break;
                    }
                } else
                    currentBlackCount = 0;
            }
        }
        return finalColumn;
    }

    /**
     * Rescans the top edge SLOPE_SET columns further right and the right edge SLOPE_SET rows
     * lower. Both slopes come out as rows per column, so findIntersect treats them alike. The
     * shifted column and row must stay inside the image.
     */
    public Corner findUpperRightCorner(int[][] mappedPixels, int startX, int startY, int upperEdge, int rightEdge) {
        //Upper Right Corner

        int shiftedY = startY + SLOPE_SET;
        int shiftedX = startX + SLOPE_SET;


        int newTop = checkUpperEdge(mappedPixels, shiftedX, startY);
        int newRight = checkRightEdge(mappedPixels, startX, shiftedY);

        // Example: upperEdge 100 and newTop 103 give 3 / 30 = 0.1.
        double slopeTop = 1.0 * (newTop - upperEdge) / (shiftedX - startX);
        // If newRight equals rightEdge, the double division yields an infinite slope rather than
        // an exception, which findIntersect takes as a vertical edge.
        double slopeRight = 1.0 * (shiftedY - startY) / (newRight - rightEdge);

        return findIntersect(startX, upperEdge, rightEdge, startY, slopeTop, slopeRight);
    }

    public Corner findLowerRightCorner(int[][] mappedPixels, int startX, int startY, int lowerEdge, int rightEdge) {
        //Lower Right Corner

        int shiftedY = startY + SLOPE_SET;
        int shiftedX = startX + SLOPE_SET;

        int newBottom = checkLowerEdge(mappedPixels, shiftedX, startY);
        int newRight = checkRightEdge(mappedPixels, startX, shiftedY);

        double slopeBottom = 1.0 * (newBottom - lowerEdge) / (shiftedX - startX);
        System.out.println(slopeBottom);
        double slopeRight = 1.0 * (shiftedY - startY) / (newRight - rightEdge);
        System.out.println(slopeRight);
        return findIntersect(startX, lowerEdge, rightEdge, startY, slopeBottom, slopeRight);
    }

    public Corner findUpperLeftCorner(int[][] mappedPixels, int startX, int startY, int upperEdge, int leftEdge) {
        //Upper Left Corner

        int shiftedY = startY + SLOPE_SET;
        int shiftedX = startX + SLOPE_SET;

        int newTop = checkUpperEdge(mappedPixels, shiftedX, startY);
        int newLeft = checkLeftEdge(mappedPixels, startX, shiftedY);

        double slopeTop = 1.0 * (newTop - upperEdge) / (shiftedX - startX);
        double slopeLeft = 1.0 * (shiftedY - startY) / (newLeft - leftEdge);

        return findIntersect(startX, upperEdge, leftEdge, startY, slopeTop, slopeLeft);
    }

    public Corner findLowerLeftCorner(int[][] mappedPixels, int startX, int startY, int lowerEdge, int leftEdge) {
        //Lower Left Corner
        int shiftedY = startY + SLOPE_SET;
        int shiftedX = startX + SLOPE_SET;

        int newBottom = checkLowerEdge(mappedPixels, shiftedX, startY);
        int newLeft = checkLeftEdge(mappedPixels, startX, shiftedY);

        double slopeBottom = 1.0 * (newBottom - lowerEdge) / (shiftedX - startX);
        double slopeLeft = 1.0 * (shiftedY - startY) / (newLeft - leftEdge);

        return findIntersect(startX, lowerEdge, leftEdge, startY, slopeBottom, slopeLeft);
    }

    /**
     * Intersects y = m1*x + b1 through (x1, y1) with y = m2*x + b2 through (x2, y2).
     */
    public Corner findIntersect(int x1, int y1, int x2, int y2, double m1, double m2) {
        double y_intercept1 = y1 - x1 * m1;
        double y_intercept2 = y2 - x2 * m2;

        // Example: (320, 100) with m1 0.1 gives b1 68, and (600, 240) with m2 -10 gives b2 6240.
        // Then x = 6172 / 10.1 ≈ 611.1 and y ≈ 129.1.
        // An infinite m2 is a vertical second line, which meets the first at x = x2.
        double x_intersect = Double.isInfinite(m2) ? x2 : (y_intercept2 - y_intercept1)/(m1-m2);
        double y_intersect = m1* x_intersect +y_intercept1;

        // Casts truncate toward zero. Equal finite slopes divide by zero: an infinite result
        // becomes Integer.MAX_VALUE or MIN_VALUE, and NaN becomes 0.
        return new Corner((int) x_intersect, (int) y_intersect);
    }

}
