package com.mironex.andrerafi.documentscanner;

import android.graphics.Bitmap;
import android.renderscript.Allocation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;

/**
 * Stand-in for RenderScript's Allocation.copyTo(Bitmap) under Robolectric: copies the pixels of
 * the bitmap that the allocation shares its memory with into the given bitmap.
 */
@Implements(Allocation.class)
public class ShadowAllocation {

    @RealObject
    private Allocation realAllocation;

    @Implementation
    protected void copyTo(Bitmap b) {
        Bitmap shared = ShadowScriptIntrinsicConvolve3x3.bitmapOf(realAllocation);
        ByteBuffer pixels = ByteBuffer.allocate(shared.getByteCount());
        shared.copyPixelsToBuffer(pixels);
        pixels.rewind();
        b.copyPixelsFromBuffer(pixels);
    }
}
