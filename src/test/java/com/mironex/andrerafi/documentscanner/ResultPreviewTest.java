/*
 * Runs ResultPreview on drawn photos saved as JPEG and lets either detector place the corners. It
 * then checks what the screen shows, the square used when no page is found, the Intent sent on
 * Finish and the error path for an unreadable Uri.
 */
package com.mironex.andrerafi.documentscanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ResultPreviewTest {

    /**
     * Photos.preview has already idled the main looper until the progress bar left VISIBLE, or for
     * up to 60 seconds; then the image must be shown and the window take touches again.
     */
    private static void assertDetected(ResultPreview preview) {
        assertNotNull(((ImageView) preview.findViewById(R.id.imagePreview)).getDrawable());
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.progressBar).getVisibility());
        assertEquals(0, preview.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // Each corner of PAGE needs a drawn corner within 0.03 in both fractions, in any slot.
        Photos.assertPageFound(Photos.drawn(preview), 0.03f);
    }

    @Test
    public void laplacianDetectionDrawsThePagesCorners() throws Exception {
        assertDetected(Photos.preview(Photos.jpeg(Photos.document()), true));
    }

    @Test
    public void cornerDetectionDrawsThePagesCorners() throws Exception {
        assertDetected(Photos.preview(Photos.jpeg(Photos.document()), false));
    }

    @Test
    public void cornerDetectionScansFromTheCentreOfAPortraitPhoto() throws Exception {
        // A portrait 600x800 photo; the found corners are compared as fractions of 600 and 800,
        // within 0.02.
        float[] page = {70, 150, 350, 120, 380, 650, 40, 680};
        Photos.assertPageFound(Photos.drawn(Photos.preview(Photos.jpeg(Photos.page(600, 800, page)), false)), 0.02f, 600, 800, page);
    }

    @Test
    public void cornerDetectionFindsAnUprightPage() throws Exception {
        float[] page = {150, 100, 650, 100, 650, 500, 150, 500};
        Photos.assertPageFound(Photos.drawn(Photos.preview(Photos.jpeg(Photos.page(800, 600, page)), false)), 0.02f, 800, 600, page);
    }

    @Test
    public void coincidingCornersFallBackToTheCentredSquare() throws Exception {
        Bitmap blank = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        // A plain white photo has no page edges; the drawn corners are exactly the square from 0.2
        // to 0.8 of each side, and the toast says so.
        float[] square = {0.2f, 0.2f, 0.8f, 0.2f, 0.8f, 0.8f, 0.2f, 0.8f};
        assertArrayEquals(square, Photos.fractions(Photos.drawn(Photos.preview(Photos.jpeg(blank), false))), 0f);
        assertEquals("Corners were not detected!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void spinnerChoiceTravelsToFinalResultWithTheImageAndCorners() throws Exception {
        ResultPreview preview = Photos.preview(Photos.jpeg(Photos.document()), false);
        Spinner spinner = preview.findViewById(R.id.spinner);
        // Five ratio entries; index 3 must reach FinalResult as aspectRatio, with a non-empty file
        // named by imageName and the corners as a parcelable.
        assertEquals(5, spinner.getCount());
        spinner.setSelection(3);
        preview.findViewById(R.id.finish).performClick();
        Intent next = shadowOf(preview).getNextStartedActivity();
        assertEquals(FinalResult.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("aspectRatio", 0));
        assertTrue(preview.getFileStreamPath(next.getStringExtra("imageName")).length() > 0);
        Photos.assertPageFound(next.getParcelableExtra("corners"), 0.03f);
    }

    @Test
    public void unreadableImageShowsErrorAndCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultPreview.class)
                .putExtra("URI", Uri.fromFile(new File("/no/such/photo.jpg")).toString());
        // Only create() runs, as the activity is already finishing when it returns.
        ResultPreview preview = Robolectric.buildActivity(ResultPreview.class, intent).create().get();
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        assertTrue(preview.isFinishing());
    }
}
