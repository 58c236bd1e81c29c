// Stand-in for ML Kit face detection (not served here): the detector's settings; this detector
// always finds the landmarks and contours.
package com.google.mlkit.vision.face;

public final class FaceDetectorOptions {
    public static final int LANDMARK_MODE_ALL = 2;
    public static final int CONTOUR_MODE_ALL = 2;
    public static final int PERFORMANCE_MODE_ACCURATE = 2;

    private FaceDetectorOptions() {}

    public static final class Builder {
        /**
         * Ignores the mode, unlike ML Kit, which applies it.
         */
        public Builder setLandmarkMode(int mode) { return this; }
        public Builder setContourMode(int mode) { return this; }
        public Builder setPerformanceMode(int mode) { return this; }
        public FaceDetectorOptions build() { return new FaceDetectorOptions(); }
    }
}
