// Stand-in for the GPU behind android.opengl.GLES20, which Robolectric lacks (its GL calls do
// nothing): buffers, texture arrays and framebuffers kept in memory, with real copies on mapping,
// upload and read-back. No shader runs. Registered in robolectric.properties.
package shadows;

import android.opengl.GLES20;
import android.opengl.GLES31;
import android.util.Half;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

@Implements(GLES20.class)
public class GpuGLES20 {
    static final int SSBO_OFFSET_ALIGNMENT = 16;

    /** A texture array: width x height x depth texels of four floats (RGBA). */
    static final class Texture {
        int width;
        int height;
        int depth;
        int internalFormat;
        float[] texels = new float[0];
    }

    static int nextName = 1;
    static final Map<Integer, ByteBuffer> buffers = new HashMap<>();
    static final Map<Integer, Integer> boundBuffers = new HashMap<>();
    static final Map<Integer, Texture> textures = new HashMap<>();
    static final Map<Integer, Integer> boundTextures = new HashMap<>();
    /** Framebuffer name to {texture, layer} of its colour attachment. */
    static final Map<Integer, int[]> framebuffers = new HashMap<>();
    static int readFramebuffer;

    private static void generate(int n, int[] names, int offset, Map<Integer, ?> store) {
        for (int i = 0; i < n; i++) {
            names[offset + i] = nextName++;
            store.put(names[offset + i], null);
        }
    }

    @Implementation
    protected static void glGenBuffers(int n, int[] buffers, int offset) {
        generate(n, buffers, offset, GpuGLES20.buffers);
    }

    @Implementation
    protected static void glBindBuffer(int target, int buffer) {
        boundBuffers.put(target, buffer);
    }

    @Implementation
    protected static void glBufferData(int target, int size, Buffer data, int usage) {
        final ByteBuffer storage = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        if (data != null) {
            // The data is cast to ByteBuffer, so a FloatBuffer or other Buffer throws
            // ClassCastException, unlike GLES20, which accepts any Buffer.
            final ByteBuffer source = ((ByteBuffer) data).duplicate();
            source.limit(source.position() + size);
            storage.put(source).rewind();
        }
        buffers.put(boundBuffers.getOrDefault(target, 0), storage);
    }

    @Implementation
    protected static void glDeleteBuffers(int n, int[] names, int offset) {
        for (int i = 0; i < n; i++) {
            final int deleted = names[offset + i];
            buffers.remove(deleted);
            boundBuffers.values().removeIf(name -> name == deleted);
        }
    }

    @Implementation
    protected static boolean glIsBuffer(int buffer) {
        // A name is a buffer here as soon as glGenBuffers hands it out, unlike GL, where
        // glIsBuffer gives false until the name is first bound.
        return buffers.containsKey(buffer);
    }

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        if (pname == GLES31.GL_SHADER_STORAGE_BUFFER_OFFSET_ALIGNMENT) {
            params[offset] = SSBO_OFFSET_ALIGNMENT;
        } else if (pname == GLES31.GL_SHADER_STORAGE_BUFFER_BINDING) {
            params[offset] = boundBuffers.getOrDefault(GLES31.GL_SHADER_STORAGE_BUFFER, 0);
        } else {
            // Every other query yields 0 in this stub, where GL reports the real limit or state.
            params[offset] = 0;
        }
    }

    @Implementation
    protected static void glGenTextures(int n, int[] names, int offset) {
        for (int i = 0; i < n; i++) {
            names[offset + i] = nextName++;
            textures.put(names[offset + i], new Texture());
        }
    }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        boundTextures.put(target, texture);
    }

    @Implementation
    protected static void glDeleteTextures(int n, int[] names, int offset) {
        for (int i = 0; i < n; i++) {
            // Bindings that still name a deleted texture are kept, unlike GL, which resets them to
            // 0.
            textures.remove(names[offset + i]);
        }
    }

    @Implementation
    protected static boolean glIsTexture(int texture) {
        return textures.containsKey(texture);
    }

    @Implementation
    protected static void glGenFramebuffers(int n, int[] names, int offset) {
        generate(n, names, offset, framebuffers);
    }

    @Implementation
    protected static void glBindFramebuffer(int target, int framebuffer) {
        // Only the read binding is kept: GL_FRAMEBUFFER sets it, and the draw binding is dropped,
        // unlike GL, where GL_FRAMEBUFFER binds both read and draw.
        if (target != GLES31.GL_DRAW_FRAMEBUFFER) {
            readFramebuffer = framebuffer;
        }
    }

    @Implementation
    protected static void glDeleteFramebuffers(int n, int[] names, int offset) {
        for (int i = 0; i < n; i++) {
            framebuffers.remove(names[offset + i]);
        }
    }

    /** Reads RED or RGBA floats from the layer attached to the read framebuffer. */
    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        final int[] attachment = framebuffers.get(readFramebuffer);
        final Texture texture = attachment == null ? null : textures.get(attachment[0]);
        if (texture == null || type != GLES20.GL_FLOAT) {
            return;
        }
        final int components = format == GLES31.GL_RED ? 1 : 4;
        final FloatBuffer out = pixels instanceof FloatBuffer ? (FloatBuffer) pixels
                : ((ByteBuffer) pixels).order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (int row = y; row < y + height; row++) {
            for (int col = x; col < x + width; col++) {
                final int at = texelIndex(texture, col, row, attachment[1]);
                out.put(texture.texels, at, components);
            }
        }
    }

    static int texelIndex(Texture texture, int x, int y, int layer) {
        return ((layer * texture.height + y) * texture.width + x) * 4;
    }

    /** Stores a value as the texture's internal format holds it. */
    static float stored(Texture texture, float value) {
        return texture.internalFormat == GLES31.GL_RGBA16F ? Half.toFloat(Half.toHalf(value)) : value;
    }
}
