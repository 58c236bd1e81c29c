/*
 * Loads a TensorFlow Lite segmentation model from app assets and turns a bitmap into two
 * color-coded probability masks, returned as a JSON string. The constructor rejects any model
 * whose input is not 1x256x256x3 or whose output is not 1x256x256x6. run scales the image,
 * normalizes it, runs the model, applies a per-pixel softmax and packs the class probabilities
 * into opaque ARGB pixels, which encode writes as base64 PNG. The interpreter stays open until
 * close is called.
 */
package app.britezo;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.Tensor;

final class HairMask implements AutoCloseable {
    private final Interpreter model;

    HairMask(AssetManager assets) throws IOException {
        byte[] file;
        try (InputStream input = assets.open("hair-segmentation.tflite")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            // Copies the asset in 16 KB chunks until read reports end of stream.
            for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
            file = output.toByteArray();
        }
        ByteBuffer buffer = ByteBuffer.allocateDirect(file.length).order(ByteOrder.nativeOrder());
        // put leaves the position at the end, so rewind is needed for the interpreter to read the
        // model from byte zero.
        buffer.put(file).rewind();
        model = new Interpreter(buffer, new Interpreter.Options().setNumThreads(2));
        Tensor input = model.getInputTensor(0);
        Tensor output = model.getOutputTensor(0);
        if (!Arrays.equals(input.shape(), new int[] {1, 256, 256, 3})
            || !Arrays.equals(output.shape(), new int[] {1, 256, 256, 6})) {
            // The caller never receives this object, so the interpreter must be released here.
            model.close();
            throw new IOException("Unexpected segmentation model");
        }
    }

    String run(Bitmap source) throws JSONException {
        Bitmap prepared = Bitmap.createScaledBitmap(source, 256, 256, true);
        int[] pixels = new int[256 * 256];
        prepared.getPixels(pixels, 0, 256, 0, 0, 256, 256);
        // createScaledBitmap can return the source itself, which must not be recycled under the
        // caller.
        if (prepared != source) prepared.recycle();
        ByteBuffer input = ByteBuffer.allocateDirect(256 * 256 * 3 * 4)
            .order(ByteOrder.nativeOrder());
        for (int pixel : pixels) {
            // Maps each 0..255 channel to -1..1, e.g. 0 gives -1, 255 gives 1.
            input.putFloat((((pixel >> 16) & 255) - 127.5f) / 127.5f);
            input.putFloat((((pixel >> 8) & 255) - 127.5f) / 127.5f);
            input.putFloat(((pixel & 255) - 127.5f) / 127.5f);
        }
        ByteBuffer output = ByteBuffer.allocateDirect(256 * 256 * 6 * 4)
            .order(ByteOrder.nativeOrder());
        input.rewind();
        model.run(input, output);
        output.rewind();
        float[] scores = new float[6];
        // Reuses the pixel array, since its values are already copied into the input buffer.
        int[] hair = pixels;
        int[] anatomy = new int[256 * 256];
        for (int pixel = 0; pixel < anatomy.length; pixel++) {
            // Softmax over the six class scores of this pixel
            float largest = -Float.MAX_VALUE;
            // Subtracting the largest score keeps exp from overflowing; the top class gets exp(0)
            // = 1.
            for (int channel = 0; channel < 6; channel++) {
                scores[channel] = output.getFloat();
                largest = Math.max(largest, scores[channel]);
            }
            float total = 0;
            for (int channel = 0; channel < 6; channel++) {
                scores[channel] = (float) Math.exp(scores[channel] - largest);
                total += scores[channel];
            }
            // Red is class 1, green is classes 2 and 3, blue is class 0; a probability of 0.5
            // becomes round(127.5) = 128.
            hair[pixel] = 0xff000000 | channel(scores[1] / total) << 16
                | channel((scores[2] + scores[3]) / total) << 8
                | channel(scores[0] / total);
            anatomy[pixel] = 0xff000000 | channel(scores[3] / total) << 16
                | channel(scores[2] / total) << 8
                | channel((scores[4] + scores[5]) / total);
        }
        return new JSONObject()
            .put("hair", encode(hair))
            .put("anatomy", encode(anatomy))
            .toString();
    }

    private String encode(int[] pixels) {
        Bitmap bitmap = Bitmap.createBitmap(pixels, 256, 256, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        bitmap.recycle();
        // NO_WRAP keeps the base64 text free of line breaks.
        return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
    }

    private int channel(float value) {
        // Clamps to 0..255 in case rounding pushes a summed probability past 1.
        return Math.min(255, Math.max(0, Math.round(value * 255)));
    }

    @Override
    public void close() {
        model.close();
    }
}
