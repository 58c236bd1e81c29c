// Stand-in for the TensorFlow Lite runtime: no served package runs a .tflite model on the JVM. It
// reports the segmentation model's 1x256x256x3 input and 1x256x256x6 output, and run() leaves the
// scores at zero.
package org.tensorflow.lite;

import java.nio.ByteBuffer;

public final class Interpreter implements AutoCloseable {
    private final Tensor input = new Tensor(1, 256, 256, 3);
    private final Tensor output = new Tensor(1, 256, 256, 6);

    public Interpreter(ByteBuffer model, Options options) {}

    public Tensor getInputTensor(int index) { return input; }
    public Tensor getOutputTensor(int index) { return output; }

    public void run(Object in, Object out) {
        ByteBuffer scores = (ByteBuffer) out;
        while (scores.hasRemaining()) scores.putFloat(0f);
    }

    @Override public void close() {}

    public static final class Options {
        public Options setNumThreads(int threads) { return this; }
    }
}
