/*
 * Finds document corners by scaling the bitmap to 500 pixels wide and blurring it with sixteen 5x5
 * Gaussian passes run through a RenderScript intrinsic. It then applies a 5x5
 * Laplacian-of-Gaussian kernel and thresholds the green channel into a black and white grid. Each
 * of four scanners picks the white pixel nearest one corner of the image. detectCorners stores the
 * context that convolve needs, so convolve can only run after that assignment. The pixel results
 * are normalized into a CornerLocations.
 */
package com.mironex.andrerafi.documentscanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicConvolve5x5;

/**
 * Corner detection algorithm: blurs a scaled copy of the image, applies a Laplacian of
 * Gaussian filter and thresholds it. The white pixels nearest to each image corner are
 * taken as the four corners of the document.
 * <p/>
 */
public class LaplacianDetection {

    public final static int EDGE_TRESHOLD = 20;
    public final static int SLOPE_SET = 30;
    float[] laplacianKernal = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -24, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Gaussian weights in row-major 5x5 order. They sum to about 1.000004, so each pass blurs
     * without noticeably brightening or darkening the image.
     */
    float[] guassianKernal = {0.036894f, 0.039167f, 0.039956f, 0.039167f, 0.036894f, 0.039167f, 0.041581f,
            0.042418f, 0.041581f, 0.039167f, 0.039956f, 0.042418f, 0.043272f, 0.042418f, 0.039956f, 0.039167f,
            0.041581f, 0.042418f, 0.041581f, 0.039167f, 0.036894f, 0.039167f, 0.039956f, 0.039167f, 0.036894f};
    /**
     * The weights sum to zero: the centre 16 is balanced by four -1 outer taps, four -2 taps and
     * four -1 inner taps. Flat regions therefore give 0, and only intensity changes give bright
     * output.
     */
    float[] laplacianOfGuassian = {0f, 0f, -1f, 0f, 0f,
            0f, -1f, -2f, -1f, 0f,
            -1f, -2f, 16f, -2f, -1f,
            0f, -1f, -2f, -1f, 0f,
            0f, 0f, -1f, 0f, 0f};
    /**
     * Set by detectCorners and used by convolve to create each RenderScript instance.
     */
    Context context;
    Bitmap newMutableBitmap;

    public CornerLocations detectCorners(Bitmap bitmap, Context context) {
        this.context = context;
        // Keeps the aspect ratio with integer arithmetic: a 4000x3000 bitmap becomes 500x375. The
        // multiplication is done before the division, so rounding happens only once.
        Bitmap going = Bitmap.createScaledBitmap(bitmap, 500, (bitmap.getHeight() * 500) / bitmap.getWidth(), true);
        // Each call returns a new bitmap, so the passes chain. Repeating a Gaussian convolution
        // acts like one wider Gaussian blur.
        going = convolve(going, guassianKernal);
        going = convolve(going, guassianKernal);
        going = convolve(going, guassianKernal);
        going = convolve(going, guassianKernal);
        going = convolve(going, guassianKernal);
        going = convolve(going, guassianKernal);
        going = convolve(going, guassianKernal);
        going = convolve(going, guassianKernal);
        going = convolve(going, guassianKernal);
        going = convolve(going, guassianKernal);
        going = convolve(going, guassianKernal);
        going = convolve(going, guassianKernal);
        going = convolve(going, guassianKernal);
        going = convolve(going, guassianKernal);
        going = convolve(going, guassianKernal);
        going = convolve(going, guassianKernal);
        // The edge filter runs last, so it responds to the smoothed image rather than to fine
        // texture.
        going = convolve(going, laplacianOfGuassian);
        int[] pixels = new int[going.getHeight() * going.getWidth()];
        going.getPixels(pixels, 0, going.getWidth(), 0, 0, going.getWidth(), going.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            // Only the green channel is tested: 15 or more becomes white, anything lower becomes
            // black. Every pixel ends up exactly Color.WHITE or Color.BLACK, which the scanners
            // compare against with ==.
            if (Color.green(pixels[i]) < 15)
                pixels[i] = Color.BLACK;
            else
                pixels[i] = Color.WHITE;
        }

        // The copy is mutable so that setPixels below can write the thresholded grid into it.
        newMutableBitmap = going.copy(going.getConfig(), true);
        // Splits the flat row-major array into rows so the scanners can index it as [row][column].
        int[][] mappedPixels = new int[going.getHeight()][going.getWidth()];
        for (int i = 0; i < going.getHeight(); i++) {
            System.arraycopy(pixels, i * going.getWidth(), mappedPixels[i], 0, going.getWidth());
        }
        //Corner 1 = left upper
        Corner corner1 = findUpperLeftCorner(mappedPixels);


        // Corner 2 = Right upper
        Corner corner2 = findUpperRightCorner(mappedPixels);
        //Corner 3 = left bottom
        Corner corner3 = findLowerLeftCorner(mappedPixels);
        //Corner4 = right bottom
        Corner corner4 = findLowerRightCorner(mappedPixels);
        //Convert Pixels
        int i = 0;
        // Flattens the grid back in row-major order. The scanners never modify it, so this
        // reproduces the thresholded pixels.
        for (int[] row : mappedPixels)
            for (int pixel : row) {
                pixels[i] = pixel;
                i++;
            }
        newMutableBitmap.setPixels(pixels, 0, going.getWidth(), 0, 0, going.getWidth(), going.getHeight());
        // The argument order maps lower right, lower left, upper left and upper right to fields
        // corner1 through corner4.
        CornerLocations corners = new CornerLocations(corner4, corner3, corner1, corner2, mappedPixels[0].length, mappedPixels.length);
        return corners;
    }

    /**
     * Scans rows top to bottom and columns left to right, keeping the white pixel closest to (0,
     * 0). Because the test is <=, a later pixel at equal distance replaces an earlier one. With no
     * white pixel it returns (0, 0).
     */
    public Corner findUpperLeftCorner(int[][] mappedPixels) {
        double distance = Double.MAX_VALUE;
        int besti = 0;
        int bestj = 0;
        double current;
        for (int i = 0; i < mappedPixels.length; i++) {
            for (int j = 0; j < mappedPixels[0].length; j++) {
                if (mappedPixels[i][j] == Color.WHITE) {
                    current = distance(0, 0, j, i);
                    if (current <= distance) {
                        distance = current;
                        besti = i;
                        bestj = j;
                    }
                }
            }
        }
        System.out.println("Corner 1: " + Integer.toString(bestj) + " " + Integer.toString(besti));
        return new Corner(bestj, besti);
    }

    /**
     * Measures from (width, 0), one column past the last index. In a 500-wide grid, white at (490,
     * 5) lies sqrt(100 + 25), about 11.2, away. With no white pixel it returns (width, 0), outside
     * the grid.
     */
    public Corner findUpperRightCorner(int[][] mappedPixels) {
        double distance = Double.MAX_VALUE;
        int besti = 0;
        int bestj = mappedPixels[0].length;
        double current;
        for (int i = 0; i < mappedPixels.length; i++) {
            for (int j = mappedPixels[0].length - 1; j >= 0; j--) {
                if (mappedPixels[i][j] == Color.WHITE) {
                    current = distance(mappedPixels[0].length, 0, j, i);
                    if (current <= distance) {
                        distance = current;
                        besti = i;
                        bestj = j;
                    }
                }

            }
        }
        System.out.println("Corner 2: " + Integer.toString(bestj) + " " + Integer.toString(besti));
        return new Corner(bestj, besti);
    }

    /**
     * Measures from (0, height). With no white pixel it returns (width, height), outside the grid.
     */
    public Corner findLowerLeftCorner(int[][] mappedPixels) {
        double distance = Double.MAX_VALUE;
        int besti = mappedPixels.length;
        int bestj = mappedPixels[0].length;
        double current;
        for (int i = mappedPixels.length - 1; i >= 0; i--) {
            for (int j = mappedPixels[0].length - 1; j >= 0; j--) {
                if (mappedPixels[i][j] == Color.WHITE) {
                    current = distance(0, mappedPixels.length, j, i);
                    if (current <= distance) {
                        distance = current;
                        besti = i;
                        bestj = j;
                    }
                }
            }
        }
        System.out.println("Corner 3: " + Integer.toString(bestj) + " " + Integer.toString(besti));
        return new Corner(bestj, besti);
    }

    /**
     * Measures from (width, height). With no white pixel it returns (0, height).
     */
    public Corner findLowerRightCorner(int[][] mappedPixels) {
        double distance = Double.MAX_VALUE;
        int besti = mappedPixels.length;
        int bestj = 0;
        double current;
        for (int i = mappedPixels.length - 1; i >= 0; i--) {
            for (int j = mappedPixels[0].length - 1; j >= 0; j--) {
                if (mappedPixels[i][j] == Color.WHITE) {
                    current = distance(mappedPixels[0].length, mappedPixels.length, j, i);
                    if (current <= distance) {
                        distance = current;
                        besti = i;
                        bestj = j;
                    }
                }
            }
        }
        System.out.println("Corner 4: " + Integer.toString(bestj) + " " + Integer.toString(besti));
        return new Corner(bestj, besti);
    }

    /**
     * Euclidean distance, for example (0, 0) to (3, 4) gives 5.
     */
    public static double distance(double x1, double y1, double x2, double y2) {
        double deltaX = x2 - x1;
        double deltaY = y2 - y1;
        double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        return distance;
    }

    /**
     * Runs one 5x5 convolution with the given 25 weights, reading the input and writing into a
     * mutable copy, so the input is left unchanged. The intrinsic works on U8_4 elements, matching
     * 8-bit four-channel bitmaps. A new RenderScript context is created and destroyed on each
     * call, so one detection creates seventeen contexts.
     */
    private Bitmap convolve(Bitmap image, float[] kernal) {
        Bitmap outBitmap = image.copy(image.getConfig(), true);
        RenderScript rs = RenderScript.create(context);
        Allocation allocIn = Allocation.createFromBitmap(rs, image);
        Allocation allocOut = Allocation.createFromBitmap(rs, outBitmap);
        ScriptIntrinsicConvolve5x5 convolve = ScriptIntrinsicConvolve5x5.create(rs, Element.U8_4(rs));
        convolve.setInput(allocIn);
        convolve.setCoefficients(kernal);
        convolve.forEach(allocOut);
        // The result must be copied out before rs.destroy, which releases the allocations.
        allocOut.copyTo(outBitmap);
        rs.destroy();
        return outBitmap;
    }
}
