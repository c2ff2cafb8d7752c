/*
 * Plays the launcher, the image picker and the activity lifecycle by hand, printing each screen,
 * the image size, the drawn corners and the last toast.
 */
package com.mironex.andrerafi.documentscanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Stand-in for the Android system when the app is started here, under Robolectric:
 * mvn test -Dtest=AppRunner [-Dimage=FILE]. It launches the launcher activity; given an image it
 * answers the picker's request with that file's Uri, starts the activity that the app asks for,
 * waits for its corner detection and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void start() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Screen: " + launcher.getClass().getSimpleName());
        String image = System.getProperty("image");
        if (image == null)
            return;

        launcher.findViewById(R.id.pickImage).performClick();
        ShadowActivity system = shadowOf(launcher);
        Intent pick = system.getNextStartedActivityForResult().intent;
        // Unlike the Android picker, nothing is shown: the request is answered at once with
        // RESULT_OK and a file Uri, whether or not that file exists.
        system.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(image))));
        Intent next = system.getNextStartedActivity();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).create();
        Activity shown = controller.get();
        if (shown.isFinishing()) {
            System.out.println("Screen closed: " + shown.getClass().getSimpleName());
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        controller.start().postCreate(null).resume().visible();
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        Drawable shownImage = ((ImageView) shown.findViewById(R.id.imagePreview)).getDrawable();
        if (shownImage != null)
            System.out.println("Image shown: " + shownImage.getIntrinsicWidth() + "x" + shownImage.getIntrinsicHeight());

        View progressBar = shown.findViewById(R.id.progressBar);
        long deadline = System.currentTimeMillis() + 120000;
        while (progressBar.getVisibility() == View.VISIBLE && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        CornerLocations corners = ((SelectEdges) shown.findViewById(R.id.selectEdges)).cornerLocations;
        if (corners != null)
            System.out.printf("Corners drawn (fractions of the image): (%.3f, %.3f) (%.3f, %.3f) (%.3f, %.3f) (%.3f, %.3f)%n",
                    corners.corner1x, corners.corner1y, corners.corner2x, corners.corner2y,
                    corners.corner3x, corners.corner3y, corners.corner4x, corners.corner4y);
        String toast = ShadowToast.getTextOfLatestToast();
        System.out.println("Toast: " + (toast == null ? "none" : toast));
    }
}
