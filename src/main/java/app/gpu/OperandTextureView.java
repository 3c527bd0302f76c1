/*
 * Presents a run of layers inside an OperandTexture, starting at mOffsetInTextures, as its own
 * operand with separately given dimensions. Reads and writes pass the view itself to OperandIo.
 * bind attaches the parent texture using the parent's format. The parent owns the GL texture, so
 * release does nothing.
 */
package app.gpu;

import io.OperandIo;
import ops.HalfFloats;

import static android.opengl.GLES31.*;

public class OperandTextureView implements Operand {
    public final OperandTexture mOperand;
    public final int mSize_Z_Channel;
    public final int mSize_Y_Height;
    public final int mSize_X_Width;
    public final int mOffsetInTextures;

    public OperandTextureView(OperandTexture operand, int[] sizes, int offsetInTextures) {
        mSize_X_Width = HalfFloats.getWidth(sizes);
        mSize_Y_Height = HalfFloats.getHeight(sizes);
        mSize_Z_Channel = HalfFloats.getChannels(sizes);
        mOperand = operand;
        mOffsetInTextures = offsetInTextures;
    }

    @Override
    public int getChannels() {
        return mSize_Z_Channel;
    }

    @Override
    public float[] readData() {
        return OperandIo.readTexture(this);
    }

    @Override
    public int getFloatSize() {
        return mOperand.getFloatSize();
    }

    @Override
    public void writeData(float[] data) {
        OperandIo.writeTexture(this, data);
    }

    @Override
    public int getBufferId() {
        return mOperand.getBufferId();
    }

    @Override
    public int getHeight() {
        return mSize_Y_Height;
    }

    @Override
    public int getSizeInBytes() {
        // Computed on each call at 4 bytes per element, so 16×16 with 8 channels gives 8192.
        return mSize_X_Width * mSize_Y_Height * mSize_Z_Channel * 4;
    }

    @Override
    public int getWidth() {
        return mSize_X_Width;
    }

    @Override
    public void bind(int bindingPoint, int offset) {
        // All layers of the parent are bound, and GL ignores the layer argument that receives
        // offset because layered is true.
        glBindImageTexture(bindingPoint, mOperand.getBufferId(), 0, true, offset, GL_READ_WRITE, mOperand.getFloatSize());
    }

    @Override
    public int getOffset() {
        return mOffsetInTextures;
    }

    @Override
    public void release() {
    }
}
