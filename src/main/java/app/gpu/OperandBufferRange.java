/*
 * Presents a byte range inside an existing OperandBuffer as its own operand, with its own width,
 * height and channel counts. The range's offset must be a multiple of the device's storage-buffer
 * offset alignment, which is checked at construction. Reads and writes map only that range of the
 * parent buffer and convert between floats and half floats using the parent's element size. bind
 * attaches just the range to a binding point. The parent keeps ownership of the GL buffer, so
 * release does nothing here.
 */
package app.gpu;

import android.opengl.GLES31;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import ops.HalfFloats;

import static android.opengl.GLES31.*;

public class OperandBufferRange implements Operand {
    public final int mSize_X_Width;
    public final int mSize_Y_Height;
    public final int mSize_Z_Channel;
    public final int mOffsetInBytes;
    public final OperandBuffer mOperandBuffer;
    public final int mSizeRangeInBytes;
    /**
     * Zero means the alignment has not been queried yet. The first range constructed fills it from
     * GL, which needs a current GL context on that thread.
     */
    static public int mOffsetAlignment;

    public OperandBufferRange(OperandBuffer operandBuffer, int[] sizes, int offsetInBytes, int sizeRangeInBytes) {
        mSize_X_Width = HalfFloats.getWidth(sizes);
        mSize_Y_Height = HalfFloats.getHeight(sizes);
        mSize_Z_Channel = HalfFloats.getChannels(sizes);
        mOperandBuffer = operandBuffer;
        mOffsetInBytes = offsetInBytes;
        mSizeRangeInBytes = sizeRangeInBytes;

        // The alignment is queried once and shared by all ranges
        if (mOffsetAlignment == 0) {
            final int[] params = new int[1];
            glGetIntegerv(GL_SHADER_STORAGE_BUFFER_OFFSET_ALIGNMENT, params, 0);
            mOffsetAlignment = params[0];
        }

        // With an alignment of 16, offset 48 passes, while offset 40 leaves 40 % 16 = 8 and
        // throws.
        if (offsetInBytes % mOffsetAlignment != 0)
            throw new RuntimeException("Wrong Buffer alignment Offset = " + offsetInBytes + "   Alignment = " +
                    mOffsetAlignment + "   Offset % Alignment = " + (offsetInBytes % mOffsetAlignment));
    }

    @Override
    public int getChannels() {
        return mSize_Z_Channel;
    }

    @Override
    public float[] readData() {
        final int bufferID = mOperandBuffer.getBufferId();
        final int offset = mOffsetInBytes;
        final int sizeInBytes = mSizeRangeInBytes;
        final int floatSizeInBytes = mOperandBuffer.getFloatSize();
        // Element count of the range: 120 bytes of 2-byte halves gives 60 floats. The returned
        // array has this length regardless of what getWidth, getHeight or getChannels report.
        final int sizeInFloats = sizeInBytes / floatSizeInBytes;

        glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER, bufferID);
        // Read-only mapping of exactly [offset, offset + size). The buffer is unmapped again
        // before returning so that shaders can use it.
        final Buffer bb = glMapBufferRange(GLES31.GL_SHADER_STORAGE_BUFFER, offset, sizeInBytes, GL_MAP_READ_BIT);
        if (bb == null)
            throw new RuntimeException("Error READ Buffer Range ID = " + bufferID);

        final float[] array = new float[sizeInFloats];
        final ByteBuffer bb2 = ((ByteBuffer) bb).order(ByteOrder.nativeOrder());
        bb2.rewind();
        if (floatSizeInBytes == 4) {
            FloatBuffer fb = bb2.asFloatBuffer();
            fb.get(array).rewind();
        } else if (floatSizeInBytes == 2) {
            final ShortBuffer sb = bb2.asShortBuffer();
            HalfFloats.readHalfFloats(sb, array);
        }
        glUnmapBuffer(GLES31.GL_SHADER_STORAGE_BUFFER);
        glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER, 0);
        return array;
    }

    @Override
    public int getFloatSize() {
        return mOperandBuffer.getFloatSize();
    }

    @Override
    public void writeData(float[] data) {
        final int bufferID = mOperandBuffer.getBufferId();
        final int offset = mOffsetInBytes;
        final int floatSizeInBytes = mOperandBuffer.getFloatSize();
        // The mapped length follows data.length, not mSizeRangeInBytes, so the write stays inside
        // the range only while data.length times the element size is at most mSizeRangeInBytes.
        final int sizeInBytes = data.length * floatSizeInBytes;
        glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER, bufferID);
        final Buffer bb = glMapBufferRange(GLES31.GL_SHADER_STORAGE_BUFFER, offset, sizeInBytes, GL_MAP_WRITE_BIT);
        if (bb == null)
            throw new RuntimeException("Error write Buffer ID = " + bufferID);

        final ByteBuffer bb2 = ((ByteBuffer) bb).order(ByteOrder.nativeOrder());
        if (floatSizeInBytes == 4) {
            FloatBuffer fb = bb2.asFloatBuffer();
            fb.put(data).rewind();
        } else if (floatSizeInBytes == 2) {
            final ShortBuffer sb = bb2.asShortBuffer();
            sb.put(HalfFloats.toHalfFloats(data)).rewind();
        }
        glUnmapBuffer(GLES31.GL_SHADER_STORAGE_BUFFER);
        glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER, 0);
    }

    @Override
    public int getBufferId() {
        return mOperandBuffer.getBufferId();
    }

    @Override
    public int getHeight() {
        return mSize_Y_Height;
    }

    @Override
    public int getSizeInBytes() {
        return mSizeRangeInBytes;
    }

    @Override
    public int getWidth() {
        return mSize_X_Width;
    }

    @Override
    public void bind(int bindingPoint, int offset) {
        // The offset argument is ignored; the stored byte offset and range size define what the
        // shader sees.
        glBindBufferRange(GLES31.GL_SHADER_STORAGE_BUFFER, bindingPoint, mOperandBuffer.getBufferId(), mOffsetInBytes, mSizeRangeInBytes);
    }

    @Override
    public int getOffset() {
        return mOffsetInBytes;
    }

    @Override
    public void release() {
    }
}
