// Stand-in for ML Kit face detection (not served here): a found face. Its landmarks and
// contours sit at fixed proportions of its box, and the head is held straight.
package com.google.mlkit.vision.face;

import android.graphics.PointF;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public final class Face {
    private final Rect box;

    Face(Rect box) { this.box = box; }

    public Rect getBoundingBox() { return box; }
    public float getHeadEulerAngleX() { return 0; }
    public float getHeadEulerAngleY() { return 0; }
    public float getHeadEulerAngleZ() { return 0; }

    private PointF at(float x, float y) {
        return new PointF(box.left + x * box.width(), box.top + y * box.height());
    }

    public FaceLandmark getLandmark(int type) {
        switch (type) {
            case FaceLandmark.LEFT_EYE: return new FaceLandmark(at(0.35f, 0.4f));
            case FaceLandmark.RIGHT_EYE: return new FaceLandmark(at(0.65f, 0.4f));
            case FaceLandmark.NOSE_BASE: return new FaceLandmark(at(0.5f, 0.6f));
            case FaceLandmark.MOUTH_LEFT: return new FaceLandmark(at(0.38f, 0.75f));
            case FaceLandmark.MOUTH_RIGHT: return new FaceLandmark(at(0.62f, 0.75f));
            case FaceLandmark.MOUTH_BOTTOM: return new FaceLandmark(at(0.5f, 0.8f));
            case FaceLandmark.LEFT_EAR: return new FaceLandmark(at(0f, 0.5f));
            case FaceLandmark.RIGHT_EAR: return new FaceLandmark(at(1f, 0.5f));
            default: return null;
        }
    }

    public FaceContour getContour(int type) {
        List<PointF> points = new ArrayList<>();
        if (type == FaceContour.FACE) {
            // The oval inside the box, clockwise from the top.
            for (int step = 0; step < 36; step++) {
                double angle = step * Math.PI / 18;
                points.add(at((float) (0.5 + 0.5 * Math.sin(angle)), (float) (0.5 - 0.5 * Math.cos(angle))));
            }
        } else if (type == FaceContour.UPPER_LIP_TOP || type == FaceContour.LOWER_LIP_BOTTOM) {
            float middle = type == FaceContour.UPPER_LIP_TOP ? 0.71f : 0.8f;
            points.add(at(0.38f, 0.75f));
            points.add(at(0.5f, middle));
            points.add(at(0.62f, 0.75f));
        } else {
            // Only the face oval and the outer lip edges exist here, and every other contour type
            // gives null, whereas ML Kit with contour detection on also gives eyes, brows and
            // nose.
            return null;
        }
        return new FaceContour(points);
    }
}
