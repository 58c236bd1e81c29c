// Stand-in for ML Kit face detection (not served here): a photo to search.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public final class InputImage {
    public final Bitmap bitmap;

    private InputImage(Bitmap bitmap) { this.bitmap = bitmap; }

    public static InputImage fromBitmap(Bitmap bitmap, int rotation) { return new InputImage(bitmap); }
}
