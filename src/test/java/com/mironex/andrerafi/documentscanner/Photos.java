package com.mironex.andrerafi.documentscanner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The photos and screens that the tests share.
 */
final class Photos {

    /** The corners of the page that document() draws, in pixels of its 800x600 photo. */
    static final float[] PAGE = {150, 100, 650, 130, 630, 520, 130, 490};

    /** A light, slightly rotated page on a dark background, with a dark mark near its top left. */
    static Bitmap document() {
        Bitmap photo = page(800, 600, PAGE);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(40, 40, 40));
        new Canvas(photo).drawRect(200, 160, 260, 210, paint);
        return photo;
    }

    /** A light page with the given corners on a dark background. */
    static Bitmap page(int width, int height, float[] corners) {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(40, 40, 40));
        Path page = new Path();
        page.moveTo(corners[0], corners[1]);
        for (int i = 2; i < corners.length; i += 2)
            page.lineTo(corners[i], corners[i + 1]);
        page.close();
        Paint paint = new Paint();
        paint.setColor(Color.rgb(235, 235, 225));
        canvas.drawPath(page, paint);
        return photo;
    }

    /** Saves the photo as a JPEG, as a camera does, and returns the Uri that a picker gives. */
    static Uri jpeg(Bitmap photo) throws IOException {
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** Starts ResultPreview as the launcher does and waits until detection has posted. */
    static ResultPreview preview(Uri photo, boolean laplacian) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultPreview.class)
                .putExtra("URI", photo.toString()).putExtra("mode", laplacian);
        ResultPreview preview = Robolectric.buildActivity(ResultPreview.class, intent).setup().get();
        View progressBar = preview.findViewById(R.id.progressBar);
        for (int i = 0; i < 1200 && progressBar.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return preview;
    }

    static CornerLocations drawn(ResultPreview preview) {
        return ((SelectEdges) preview.findViewById(R.id.selectEdges)).cornerLocations;
    }

    /** The corners as x, y pairs in slot order. */
    static float[] fractions(CornerLocations c) {
        return new float[]{c.corner1x, c.corner1y, c.corner2x, c.corner2y, c.corner3x, c.corner3y, c.corner4x, c.corner4y};
    }

    /** Asserts that every corner of PAGE has a found corner within tolerance, in fractions. */
    static void assertPageFound(CornerLocations c, float tolerance) {
        assertPageFound(c, tolerance, 800, 600, PAGE);
    }

    static void assertPageFound(CornerLocations c, float tolerance, int width, int height, float[] page) {
        float[] found = fractions(c);
        for (int i = 0; i < page.length; i += 2) {
            boolean near = false;
            for (int j = 0; j < found.length; j += 2)
                near |= Math.abs(found[j] - page[i] / width) < tolerance && Math.abs(found[j + 1] - page[i + 1] / height) < tolerance;
            assertTrue("no corner near " + page[i] + "," + page[i + 1], near);
        }
    }

    /** Starts FinalResult as goToFinal does, with the photo saved losslessly. */
    static FinalResult finalResult(Bitmap photo, CornerLocations corners, int aspectRatio) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = context.openFileOutput("bitmap", Context.MODE_PRIVATE)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(context, FinalResult.class).putExtra("imageName", "bitmap")
                .putExtra("corners", corners).putExtra("aspectRatio", aspectRatio);
        return Robolectric.buildActivity(FinalResult.class, intent).setup().get();
    }

    /** Corners given as x, y pairs in pixels of a width x height image. */
    static CornerLocations corners(int width, int height, int... xy) {
        return new CornerLocations(new Corner(xy[0], xy[1]), new Corner(xy[2], xy[3]),
                new Corner(xy[4], xy[5]), new Corner(xy[6], xy[7]), width, height);
    }

    private Photos() {
    }
}
