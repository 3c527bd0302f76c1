/*
 * Copies float data between a Java array and the texture array behind an Operand, one layer per
 * channel. GL reads and writes go through a temporary direct buffer in native byte order.
 * readTexture attaches each layer to a throwaway read framebuffer and calls glReadPixels.
 * writeTexture binds the texture and uploads each layer with glTexSubImage3D. Both need a current
 * GL context on the calling thread, and both leave the read framebuffer or 2D array texture
 * binding at 0 afterwards.
 */
package io;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import app.gpu.Operand;

import static android.opengl.GLES31.*;

/**
 * Reads and writes the layers of a texture array operand (a texture or a view on it) through GL.
 * Each layer is width x height texels of one float for GL_R32F and four floats otherwise; the
 * data holds the operand's layers one after another, from its layer offset on.
 */
public final class OperandIo {

    private OperandIo() {
    }

    private static int componentsOf(Operand operand) {
        return operand.getFloatSize() == GL_R32F ? 1 : 4;
    }

    private static int formatOf(Operand operand) {
        return operand.getFloatSize() == GL_R32F ? GL_RED : GL_RGBA;
    }

    public static float[] readTexture(Operand operand) {
        // Floats in one layer: a 3x2 GL_R32F operand holds 6 and an RGBA one 24. The array holds
        // getChannels() such layers back to back.
        final int layerFloats = operand.getWidth() * operand.getHeight() * componentsOf(operand);
        final float[] data = new float[layerFloats * operand.getChannels()];
        final FloatBuffer layer = ByteBuffer.allocateDirect(layerFloats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

        final int[] framebuffers = new int[1];
        glGenFramebuffers(1, framebuffers, 0);
        glBindFramebuffer(GL_READ_FRAMEBUFFER, framebuffers[0]);
        for (int channel = 0; channel < operand.getChannels(); channel++) {
            // Layers are counted from the operand's offset, so a view starting at layer 1 reads
            // layers 1, 2 and so on of the shared texture.
            glFramebufferTextureLayer(GL_READ_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, operand.getBufferId(), 0,
                    operand.getOffset() + channel);
            // The buffer is rewound before the read and again before copying out, because the same
            // buffer is reused for every layer.
            layer.rewind();
            glReadPixels(0, 0, operand.getWidth(), operand.getHeight(), formatOf(operand), GL_FLOAT, layer);
            layer.rewind();
            layer.get(data, channel * layerFloats, layerFloats);
        }
        glBindFramebuffer(GL_READ_FRAMEBUFFER, 0);
        glDeleteFramebuffers(1, framebuffers, 0);
        return data;
    }

    public static void writeTexture(Operand operand, float[] data) {
        final int layerFloats = operand.getWidth() * operand.getHeight() * componentsOf(operand);
        final FloatBuffer layer = ByteBuffer.allocateDirect(layerFloats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

        glBindTexture(GL_TEXTURE_2D_ARRAY, operand.getBufferId());
        for (int channel = 0; channel < operand.getChannels(); channel++) {
            layer.rewind();
            layer.put(data, channel * layerFloats, layerFloats).rewind();
            glTexSubImage3D(GL_TEXTURE_2D_ARRAY, 0, 0, 0, operand.getOffset() + channel,
                    operand.getWidth(), operand.getHeight(), 1, formatOf(operand), GL_FLOAT, layer);
        }
        glBindTexture(GL_TEXTURE_2D_ARRAY, 0);
    }
}
