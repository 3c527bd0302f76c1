/*
 * Allocates an immutable 2D array texture whose layers stand for channels, each layer width ×
 * height, for use as a read-write compute image. Reading and writing go through OperandIo, bind
 * attaches all layers to an image unit, and release deletes the texture. The internal format
 * passed in is kept and reused as the image format when binding.
 */
package app.gpu;

import io.OperandIo;

import static android.opengl.GLES31.*;

public class OperandTexture implements Operand {
    public final int mTextureId;
    public final int mSize_Z_Channel;
    public final int mSize_Y_Height;
    public final int mSize_X_Width;
    public final int mSizeInBytes;
    public final int mType;

    public OperandTexture(int[] sizes, float[] image, int type) {
        mType = type;
        // GL_R32F textures use GL_RED as the upload format; every other internal format is treated
        // as four-component GL_RGBA.
        final int textureType = (type == GL_R32F) ? GL_RED : GL_RGBA;

        if (sizes.length != 4)
            throw new RuntimeException("Wrong OperandBuffer size !");

        mSize_X_Width = sizes[3];
        mSize_Y_Height = sizes[2];
        mSize_Z_Channel = sizes[1];
        // Counts 4 bytes per element for every format; for example, sizes {1,8,16,16} gives
        // 16*16*8*4 = 8192 bytes.
        mSizeInBytes = mSize_X_Width * mSize_Y_Height * mSize_Z_Channel * 4;

        final int[] textures = new int[1];
        glGenTextures(1, textures, 0);
        if (textures[0] == 0) throw new RuntimeException("Can not create texture !!!");

        glBindTexture(GL_TEXTURE_2D_ARRAY, textures[0]);
        // One mip level and one layer per channel. The storage is immutable, so its size and
        // format cannot change afterwards.
        glTexStorage3D(GL_TEXTURE_2D_ARRAY, 1, type, mSize_X_Width, mSize_Y_Height, mSize_Z_Channel);

        for (int depth = 0; depth < mSize_Z_Channel; ++depth) {
            // Each layer is specified on its own, with depth 1 at layer index depth, using the
            // upload format chosen above.
            glTexSubImage3D(GL_TEXTURE_2D_ARRAY, 0, 0, 0, depth, mSize_X_Width, mSize_Y_Height, 1, textureType, GL_FLOAT, 0);
        }
        glBindTexture(GL_TEXTURE_2D_ARRAY, 0);
        mTextureId = textures[0];
    }

    public static OperandTexture createR32F(int[] imageSize) {
        return new OperandTexture(imageSize, null, GL_R32F);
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
        // Returns the GL internal-format constant rather than a byte count.
        // OperandTextureView.bind passes this value on to glBindImageTexture as the image format.
        return mType;
    }

    @Override
    public void writeData(float[] data) {
        OperandIo.writeTexture(this, data);
    }

    @Override
    public int getBufferId() {
        return mTextureId;
    }

    @Override
    public int getHeight() {
        return mSize_Y_Height;
    }

    @Override
    public int getSizeInBytes() {
        return mSizeInBytes;
    }

    @Override
    public int getWidth() {
        return mSize_X_Width;
    }

    @Override
    public void bind(int bindingPoint, int offset) {
        // layered is true, so all layers are bound and GL ignores the layer argument that receives
        // offset. Shaders may both read and write the image.
        glBindImageTexture(bindingPoint, mTextureId, 0, true, offset, GL_READ_WRITE, mType);
    }

    @Override
    public int getOffset() {
        return 0;
    }

    @Override
    public void release() {
        final int[] textureIds = new int[]{mTextureId};
        glDeleteTextures(1, textureIds, 0);
    }

    @Override
    public String toString() {
        String type = "UNKNOWN";
        switch (mType) {
            case GL_R32F:
                type = "GLES31.GL_R32F";
                break;
            case GL_RGBA32F:
                type = "GLES31.GL_RGBA32F";
                break;
            case GL_RGBA16F:
                type = "GLES31.GL_RGBA16F";
                break;
        }

        return "OperandTexture{ c = " + mSize_Z_Channel + " h = " + mSize_Y_Height + " w = " + mSize_X_Width +
                " mType = " + type + '}';
    }
}
