package com.mironex.andrerafi.documentscanner;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicConvolve3x3;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

/**
 * Stand-in for the RenderScript 3x3 convolution intrinsic, which has no working implementation
 * under Robolectric. It convolves in Java what the intrinsic convolves on a device: the raw 8-bit
 * channels of the bitmap behind each allocation, edges clamped, sums rounded and clamped to 0..255.
 */
@Implements(ScriptIntrinsicConvolve3x3.class)
public class ShadowScriptIntrinsicConvolve3x3 {

    private Allocation input;
    private float[] coefficients;

    @Implementation
    protected void setInput(Allocation ain) {
        input = ain;
    }

    @Implementation
    protected void setCoefficients(float[] v) {
        coefficients = v.clone();
    }

    @Implementation
    protected void forEach(Allocation aout) {
        convolve(input, aout, coefficients, 3);
    }

    /** The bitmap that an allocation made with createFromBitmap shares its memory with. */
    static Bitmap bitmapOf(Allocation allocation) {
        return ReflectionHelpers.getField(allocation, "mBitmap");
    }

    /** Applies a size x size kernel in row-major order to each of the four channels. */
    static void convolve(Allocation in, Allocation out, float[] kernel, int size) {
        Bitmap source = bitmapOf(in);
        Bitmap target = bitmapOf(out);
        int width = source.getWidth();
        int height = source.getHeight();
        int rowBytes = source.getRowBytes();
        ByteBuffer pixels = ByteBuffer.allocate(source.getByteCount());
        source.copyPixelsToBuffer(pixels);
        byte[] from = pixels.array();
        byte[] to = new byte[from.length];
        int radius = size / 2;
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                for (int channel = 0; channel < 4; channel++) {
                    float sum = 0;
                    for (int ky = 0; ky < size; ky++)
                        for (int kx = 0; kx < size; kx++) {
                            int sy = Math.min(height - 1, Math.max(0, y + ky - radius));
                            int sx = Math.min(width - 1, Math.max(0, x + kx - radius));
                            sum += kernel[ky * size + kx] * (from[sy * rowBytes + sx * 4 + channel] & 0xFF);
                        }
                    to[y * rowBytes + x * 4 + channel] = (byte) Math.min(255f, Math.max(0f, sum + 0.5f));
                }
        target.copyPixelsFromBuffer(ByteBuffer.wrap(to));
    }
}
