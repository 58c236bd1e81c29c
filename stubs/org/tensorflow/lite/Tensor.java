// Stand-in for the TensorFlow Lite runtime: no served package runs a .tflite model on the JVM. A
// tensor's shape.
package org.tensorflow.lite;

public final class Tensor {
    private final int[] shape;

    Tensor(int... shape) { this.shape = shape; }

    public int[] shape() { return shape.clone(); }
}
