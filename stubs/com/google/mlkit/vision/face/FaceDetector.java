// Stand-in for ML Kit face detection (not served here): a plain detector that computes from
// the photo's pixels. The face is the region that stands out from the background, the colour of
// the photo's corner; no face when nothing stands out.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

public final class FaceDetector implements AutoCloseable {
    private static final int DIFFERENCE = 60;

    FaceDetector() {}

    public Task<List<Face>> process(InputImage image) {
        Bitmap photo = image.bitmap;
        int width = photo.getWidth(), height = photo.getHeight();
        int[] pixels = new int[width * height];
        photo.getPixels(pixels, 0, width, 0, 0, width, height);
        int background = pixels[0];
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                if (Math.abs(Color.red(pixel) - Color.red(background))
                    + Math.abs(Color.green(pixel) - Color.green(background))
                    + Math.abs(Color.blue(pixel) - Color.blue(background)) < DIFFERENCE) continue;
                left = Math.min(left, x);
                top = Math.min(top, y);
                right = Math.max(right, x);
                bottom = Math.max(bottom, y);
            }
        }
        List<Face> faces = new ArrayList<>();
        if (right >= 0) faces.add(new Face(new Rect(left, top, right + 1, bottom + 1)));
        return Tasks.forResult(faces);
    }

    @Override public void close() {}
}
