/*
 * Drives MainActivity through the picker round trip, answering the ACTION_GET_CONTENT request by
 * hand and reading the extras of the ResultPreview Intent that follows.
 */
package com.mironex.andrerafi.documentscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void pickedImageStartsResultPreviewWithItsUriAndMode() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity system = shadowOf(activity);
        Uri picked = Uri.parse("content://media/external/images/media/7");

        activity.findViewById(R.id.pickImage).performClick();
        Intent pick = system.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // receiveResult hands RESULT_OK and the picked Uri to onActivityResult under the request's
        // own code.
        system.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent preview = system.getNextStartedActivity();
        assertEquals(ResultPreview.class.getName(), preview.getComponent().getClassName());
        assertEquals(picked.toString(), preview.getStringExtra("URI"));
        // The checkbox is untouched here, so true comes from its layout state; the fallback false
        // could not pass.
        assertTrue(preview.getBooleanExtra("mode", false));

        ((CheckBox) activity.findViewById(R.id.laplacianCheckbox)).setChecked(false);
        activity.findViewById(R.id.pickImage).performClick();
        system.receiveResult(system.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        // With the box cleared, the fallback true shows that false came from the extra.
        assertFalse(system.getNextStartedActivity().getBooleanExtra("mode", true));
    }
}
