package com.mironex.andrerafi.documentscanner;

import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicConvolve5x5;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the RenderScript 5x5 convolution intrinsic, which has no working implementation
 * under Robolectric; the convolution itself is ShadowScriptIntrinsicConvolve3x3's.
 */
@Implements(ScriptIntrinsicConvolve5x5.class)
public class ShadowScriptIntrinsicConvolve5x5 {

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
        ShadowScriptIntrinsicConvolve3x3.convolve(input, aout, coefficients, 5);
    }
}
