/*
 * Wraps one shader storage buffer object that holds a width × height × channels tensor of 4-byte
 * floats or 2-byte half floats. The constructor reserves GPU storage without filling it. writeData
 * maps the buffer and fills it from a float array, converting to halves when needed, while
 * readData hands the read to HalfFloats. bind attaches the whole buffer to a storage binding
 * point, and release deletes it; OperandBufferRange views share this buffer and leave its deletion
 * to it.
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

public class OperandBuffer implements Operand {
    public final int mBufferID;
    public final int mSize_X_Width;
    public final int mSize_Y_Height;
    public final int mSize_Z_Channel;
    public final int mBufferSizeBytes;
    public final int mFloatSizeInBytes;

    public OperandBuffer(int[] sizes, float[] data, int floatSizeInBytes) {
        if (sizes.length != 4)
            throw new RuntimeException("Wrong OperandBuffer size = " + sizes.length + " !!! ");

        // sizes is read as [unused, channels, height, width], so sizes[0] is ignored. For
        // {1,3,4,5} with 2-byte floats, the buffer takes 5*4*3*2 = 120 bytes.
        mSize_X_Width = sizes[3];
        mSize_Y_Height = sizes[2];
        mSize_Z_Channel = sizes[1];
        mFloatSizeInBytes = floatSizeInBytes;
        mBufferSizeBytes = mSize_X_Width * mSize_Y_Height * mSize_Z_Channel * floatSizeInBytes;

        final int[] bufferIds = new int[1];
        glGenBuffers(1, bufferIds, 0);
        glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER, bufferIds[0]);
        // Null data only reserves storage, and the contents stay undefined until writeData runs.
        // The target is unbound afterwards so no binding is left behind for later code.
        glBufferData(GLES31.GL_SHADER_STORAGE_BUFFER, mBufferSizeBytes, null, GLES31.GL_DYNAMIC_COPY);
        glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER, 0);
        mBufferID = bufferIds[0];
    }

    @Override
    public int getChannels() {
        return mSize_Z_Channel;
    }

    @Override
    public float[] readData() {
        return HalfFloats.readBuffer(mBufferID, mBufferSizeBytes, mFloatSizeInBytes);
    }

    @Override
    public int getFloatSize() {
        return mFloatSizeInBytes;
    }

    @Override
    public void writeData(float[] data) {
        final int bufferID = mBufferID;
        final int floatSizeInBytes = mFloatSizeInBytes;
        // Only data.length elements are mapped, starting at offset 0, so a shorter array updates a
        // prefix. An array longer than mBufferSizeBytes makes GL reject the map, which ends in the
        // null check below.
        final int sizeInBytes = data.length * floatSizeInBytes;
        glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER, bufferID);
        final Buffer bb = glMapBufferRange(GLES31.GL_SHADER_STORAGE_BUFFER, 0, sizeInBytes, GLES31.GL_MAP_WRITE_BIT);
        if (bb == null)
            throw new RuntimeException("Error write Buffer ID = " + bufferID);

        // Native byte order makes the float and short views match what the GPU reads. An element
        // size other than 4 or 2 leaves the mapped range unwritten.
        final ByteBuffer bb2 = ((ByteBuffer) bb).order(ByteOrder.nativeOrder());
        bb2.rewind();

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
        return mBufferID;
    }

    @Override
    public int getHeight() {
        return mSize_Y_Height;
    }

    @Override
    public int getSizeInBytes() {
        return mBufferSizeBytes;
    }

    @Override
    public int getWidth() {
        return mSize_X_Width;
    }

    @Override
    public void bind(int bindingPoint, int offset) {
        // The offset argument is not used: the whole buffer is bound, which matches getOffset
        // returning 0.
        glBindBufferBase(GLES31.GL_SHADER_STORAGE_BUFFER, bindingPoint, mBufferID);
    }

    @Override
    public int getOffset() {
        return 0;
    }

    @Override
    public void release() {
        final int[] bufferIds = new int[]{mBufferID};
        glDeleteBuffers(1, bufferIds, 0);
    }

    @Override
    public String toString() {
        return "OperandBuffer{" +
                "mBufferID=" + mBufferID +
                ", mSize_X_Width=" + mSize_X_Width +
                ", mSize_Y_Height=" + mSize_Y_Height +
                ", mSize_Z_Channel=" + mSize_Z_Channel +
                ", mBufferSizeBytes=" + mBufferSizeBytes +
                ", mFloatSizeInBytes=" + mFloatSizeInBytes +
                '}';
    }
}
