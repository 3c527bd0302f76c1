/*
 * Helpers for float tensors shaped {1, channels, height, width}: index accessors, conversion to
 * and from IEEE half floats through android.util.Half, and reading a GL shader storage buffer back
 * into a float array.
 */
package ops;

import android.util.Half;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import static android.opengl.GLES31.*;

/**
 * Sizes as {1, channels, height, width}, half-float packing, and reading a shader storage buffer
 * back as floats.
 */
public final class HalfFloats {

    private HalfFloats() {
    }

    /**
     * Width is index 3, height index 2 and channels index 1; none of these helpers reads index 0.
     */
    public static int getWidth(int[] sizes) {
        return sizes[3];
    }

    public static int getHeight(int[] sizes) {
        return sizes[2];
    }

    public static int getChannels(int[] sizes) {
        return sizes[1];
    }

    public static short[] toHalfFloats(float[] data) {
        final short[] halves = new short[data.length];
        for (int i = 0; i < data.length; i++) {
            // Rounds to the nearest half; values beyond 65504 become infinity, as 70000 does in
            // OperandTest.
            halves[i] = Half.toHalf(data[i]);
        }
        return halves;
    }

    /**
     * Fills the array with as many halves as it holds, read from the buffer's position on.
     */
    public static void readHalfFloats(ShortBuffer sb, float[] array) {
        for (int i = 0; i < array.length; i++) {
            array[i] = Half.toFloat(sb.get());
        }
    }

    /**
     * Maps the whole buffer for reading and returns its floats, 4-byte or 2-byte as stored.
     */
    public static float[] readBuffer(int bufferId, int sizeInBytes, int floatSizeInBytes) {
        glBindBuffer(GL_SHADER_STORAGE_BUFFER, bufferId);
        final Buffer bb = glMapBufferRange(GL_SHADER_STORAGE_BUFFER, 0, sizeInBytes, GL_MAP_READ_BIT);
        // A failed mapping throws rather than returning zeros.
        if (bb == null)
            throw new RuntimeException("Error READ Buffer ID = " + bufferId);

        // The element count comes from the byte size: 24 bytes give 6 floats at size 4 and 12 at
        // size 2. Any other float size leaves the array all zeros.
        final float[] array = new float[sizeInBytes / floatSizeInBytes];
        final ByteBuffer bb2 = ((ByteBuffer) bb).order(ByteOrder.nativeOrder());
        bb2.rewind();
        if (floatSizeInBytes == 4) {
            bb2.asFloatBuffer().get(array);
        } else if (floatSizeInBytes == 2) {
            readHalfFloats(bb2.asShortBuffer(), array);
        }
        // The buffer is unmapped before unbinding, since glUnmapBuffer acts on the bound target.
        glUnmapBuffer(GL_SHADER_STORAGE_BUFFER);
        glBindBuffer(GL_SHADER_STORAGE_BUFFER, 0);
        return array;
    }
}
