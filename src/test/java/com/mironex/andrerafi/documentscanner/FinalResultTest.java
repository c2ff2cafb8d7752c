/*
 * Exercises FinalResult, which turns the area inside four corners into an upright page bitmap,
 * through the Intent it is started with and through its controls. Photos.finalResult saves a photo
 * as PNG in app storage and starts the activity with the corners and an aspect-ratio index. The
 * tests then read finalBitmap, which the checkbox and seek bars recompute at once, and the export
 * button's file, permission request and toast.
 */
package com.mironex.andrerafi.documentscanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FinalResultTest {

    /**
     * Samples the green channel at a point given as fractions of width and height; the test photos
     * are grey or near grey, so one channel stands for brightness.
     */
    private static int green(Bitmap bitmap, float x, float y) {
        return Color.green(bitmap.getPixel((int) (x * bitmap.getWidth()), (int) (y * bitmap.getHeight())));
    }

    /** 200x100: left half grey 100, right half grey 150; the corners select the 100x50 top left. */
    private static FinalResult steps(int aspectRatio) throws Exception {
        // By the loops below, columns 0–49 are grey 100 and 50–199 grey 150, so the selected
        // 100x50 box is split at its middle, columns 0–49 at 100 and 50–99 at 150.
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(100, 100, 100));
        for (int x = 50; x < 200; x++)
            for (int y = 0; y < 100; y++)
                photo.setPixel(x, y, Color.rgb(150, 150, 150));
        return Photos.finalResult(photo, Photos.corners(200, 100, 0, 0, 100, 0, 100, 50, 0, 50), aspectRatio);
    }

    @Test
    public void finishStraightensTheSelectedPage() throws Exception {
        // Goes from a JPEG through Laplacian detection to the Finish button, so the corners are
        // the detected ones, not PAGE itself.
        ResultPreview preview = Photos.preview(Photos.jpeg(Photos.document()), true);
        preview.findViewById(R.id.finish).performClick();
        Intent next = shadowOf(preview).getNextStartedActivity();
        FinalResult result = Robolectric.buildActivity(FinalResult.class, next).setup().get();

        Bitmap page = result.finalBitmap;
        // 520 x 420 is PAGE's bounding box, x 130 to 650 and y 100 to 520; 0.05 allows for
        // detected corners that miss PAGE slightly.
        assertEquals(520f / 420f, (float) page.getWidth() / page.getHeight(), 0.05f);
        assertEquals(page, ((android.graphics.drawable.BitmapDrawable) ((ImageView) result.findViewById(R.id.finalImage)).getDrawable()).getBitmap());
        // The dark mark drawn at x 200–260, y 160–210 of the photo lands near (0.16, 0.21); the
        // three mirrored points fall on light paper of green 235.
        assertTrue(green(page, 0.16f, 0.21f) < 100);
        assertTrue(green(page, 0.84f, 0.21f) > 180);
        assertTrue(green(page, 0.16f, 0.79f) > 180);
        assertTrue(green(page, 0.84f, 0.79f) > 180);
    }

    @Test
    public void cornersInAnyOrderGiveTheSameStraightenedPage() throws Exception {
        Bitmap photo = Photos.document();
        int[] p = {150, 100, 650, 130, 630, 520, 130, 490};
        Bitmap clockwise = Photos.finalResult(photo, Photos.corners(800, 600, p), 0).finalBitmap;
        // The same points listed third, first, fourth, second must give a pixel-identical bitmap,
        // so the result does not hang on slot order.
        Bitmap mixed = Photos.finalResult(photo, Photos.corners(800, 600, p[4], p[5], p[0], p[1], p[6], p[7], p[2], p[3]), 0).finalBitmap;
        assertTrue(clockwise.sameAs(mixed));
        assertTrue(green(clockwise, 0.16f, 0.21f) < 100);
    }

    @Test
    public void aspectRatioIsTheBoxsOwnOrTheChosenPreset() throws Exception {
        Bitmap box = steps(0).finalBitmap;
        assertEquals(2f, (float) box.getWidth() / box.getHeight(), 0.05f);
        Bitmap letter = steps(1).finalBitmap;
        // Index 1 gives width over height 8.5/11, about 0.7727; index 4 keeps the box's height 50
        // and widens it to 75, a ratio of 1.5.
        assertEquals(0.772727f, (float) letter.getWidth() / letter.getHeight(), 0.02f);
        Bitmap wide = steps(4).finalBitmap;
        assertEquals(75, wide.getWidth());
        assertEquals(50, wide.getHeight());
    }

    @Test
    public void cornersOnThePhotosEdgesStayInside() throws Exception {
        // Coordinates equal to the width 800 and height 600 lie one past the last pixel, yet the
        // page is built and spans the full 800 columns.
        Bitmap page = Photos.finalResult(Photos.document(), Photos.corners(800, 600, 782, 591, 0, 600, 0, 0, 800, 0), 0).finalBitmap;
        assertEquals(800, page.getWidth());
    }

    @Test
    public void checkForRangeGivesTheBoundingBox() throws Exception {
        FinalResult result = steps(0);
        // Read as pairs (3, 9), (7, 2), (−1, 4), (5, 9), the result is minimum x −1, minimum y 2,
        // maximum x 7, maximum y 9.
        assertArrayEquals(new double[]{-1, 2, 7, 9}, result.checkForRange(3, 9, 7, 2, -1, 4, 5, 9), 0);
    }

    @Test
    public void blackAndWhiteLeavesOnlyBlackAndWhitePixels() throws Exception {
        FinalResult result = Photos.finalResult(Photos.document(), Photos.corners(800, 600, 150, 100, 650, 130, 630, 520, 130, 490), 0);
        ((CheckBox) result.findViewById(R.id.thresholdCheckbox)).setChecked(true);
        // Checking the box recomputes finalBitmap at once, so it is read after setChecked; the
        // paper and its dark mark must leave both colours.
        Bitmap page = result.finalBitmap;
        int[] pixels = new int[page.getWidth() * page.getHeight()];
        page.getPixels(pixels, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
        boolean black = false, white = false;
        for (int pixel : pixels) {
            assertTrue(pixel == Color.BLACK || pixel == Color.WHITE);
            black |= pixel == Color.BLACK;
            white |= pixel == Color.WHITE;
        }
        assertTrue(black && white);
    }

    @Test
    public void sharpenRunsTheFilterAsOftenAsTheBarSays() throws Exception {
        FinalResult result = steps(0);
        SeekBar sharpen = result.findViewById(R.id.sharpenSeek);
        sharpen.setProgress(1);
        Bitmap once = result.finalBitmap;
        // Flat areas keep their values; at the step, column 49 drops to 50 and column 50 rises to
        // 200, which fits centre 5 and −1 on four neighbours: 5·100 − (100+150+100+100) = 50.
        assertEquals(100, Color.green(once.getPixel(20, 25)));
        assertEquals(150, Color.green(once.getPixel(80, 25)));
        assertEquals(50, Color.green(once.getPixel(49, 25)));
        assertEquals(200, Color.green(once.getPixel(50, 25)));
        sharpen.setProgress(2);
        // A second pass fits 5·50 − (100+200+50+50) = −150, clamped to 0, while flat column 20
        // stays 100.
        assertEquals(0, Color.green(result.finalBitmap.getPixel(49, 25)));
        assertEquals(100, Color.green(result.finalBitmap.getPixel(20, 25)));
    }

    @Test
    public void gammaLiftsTheCurveAndTheBrightestToWhiteOnlyAboveZero() throws Exception {
        FinalResult result = steps(0);
        SeekBar gamma = result.findViewById(R.id.gammaSeek);
        gamma.setProgress(1);
        // At 1 the brightest grey, 150, becomes 255 and 100 rises to 208; back at 0 the plain
        // values return.
        assertEquals(255, Color.green(result.finalBitmap.getPixel(80, 25)));
        assertEquals(208, Color.green(result.finalBitmap.getPixel(20, 25)));
        gamma.setProgress(0);
        assertEquals(150, Color.green(result.finalBitmap.getPixel(80, 25)));
    }

    @Test
    public void exportAsksForStorageAndWritesAScannedJpeg() throws Exception {
        FinalResult result = steps(0);
        result.findViewById(R.id.export).performClick();
        // One click requests both storage permissions and writes exactly one file into
        // DCIM/DocumentScanner with the page's width, whose path reaches the media scanner.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(result).getLastRequestedPermission().requestedPermissions);
        File[] exported = new File(Environment.getExternalStorageDirectory(), "DCIM/DocumentScanner").listFiles();
        assertEquals(1, exported.length);
        assertEquals(result.finalBitmap.getWidth(), BitmapFactory.decodeStream(new java.io.FileInputStream(exported[0])).getWidth());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(exported[0].getPath()));
    }

    @Test
    public void exportFailureShowsThePermissionToast() throws Exception {
        FinalResult result = steps(0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        // A plain file named DocumentScanner takes the folder's path, so the write fails with both
        // permissions granted, and the toast shown is the permission message.
        assertTrue(new File(dcim, "DocumentScanner").createNewFile());
        result.findViewById(R.id.export).performClick();
        assertEquals("Application needs permissions in order to export!", ShadowToast.getTextOfLatestToast());
    }
}
