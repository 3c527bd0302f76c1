// Stand-in for the GPU behind android.opengl.GLES30 (see GpuGLES20): buffer mapping and indexed
// binding, texture array storage and upload, framebuffer layers. Registered in robolectric.properties.
package shadows;

import android.opengl.GLES30;
import android.opengl.GLES31;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

@Implements(GLES30.class)
public class GpuGLES30 {
    /** Target to {buffer, offset, access} of its mapping, and the mapped copy. */
    static final Map<Integer, int[]> mappings = new HashMap<>();
    static final Map<Integer, ByteBuffer> mapped = new HashMap<>();
    /** Indexed SSBO binding point to {buffer, offset, size}; size 0 for the whole buffer. */
    static final Map<Integer, int[]> ssboBindings = new HashMap<>();

    /** A copy of the range, or null when the range does not fit the bound buffer. */
    @Implementation
    protected static Buffer glMapBufferRange(int target, int offset, int length, int access) {
        final int name = GpuGLES20.boundBuffers.getOrDefault(target, 0);
        final ByteBuffer storage = GpuGLES20.buffers.get(name);
        // The result is a copy, so writes through it reach the buffer only in glUnmapBuffer, and
        // the invalidate bits of access are not applied.
        if (storage == null || offset < 0 || length <= 0 || offset + length > storage.capacity() || mappings.containsKey(target)) {
            return null;
        }
        final ByteBuffer copy = ByteBuffer.allocateDirect(length).order(ByteOrder.nativeOrder());
        final ByteBuffer source = storage.duplicate();
        source.position(offset).limit(offset + length);
        copy.put(source).rewind();
        mappings.put(target, new int[] {name, offset, access});
        mapped.put(target, copy);
        return copy;
    }

    /** Writes a write mapping's copy back into the buffer. */
    @Implementation
    protected static boolean glUnmapBuffer(int target) {
        final int[] mapping = mappings.remove(target);
        final ByteBuffer copy = mapped.remove(target);
        if (mapping == null) {
            return false;
        }
        final ByteBuffer storage = GpuGLES20.buffers.get(mapping[0]);
        if (storage != null && (mapping[2] & GLES30.GL_MAP_WRITE_BIT) != 0) {
            final ByteBuffer destination = storage.duplicate();
            destination.position(mapping[1]);
            copy.rewind();
            destination.put(copy);
        }
        return true;
    }

    @Implementation
    protected static void glBindBufferBase(int target, int index, int buffer) {
        GpuGLES20.boundBuffers.put(target, buffer);
        // Bindings are kept per index alone, so the same index under another target overwrites
        // this record, unlike GL, which keeps each target's indexed bindings apart.
        ssboBindings.put(index, new int[] {buffer, 0, 0});
    }

    @Implementation
    protected static void glBindBufferRange(int target, int index, int buffer, int offset, int size) {
        GpuGLES20.boundBuffers.put(target, buffer);
        ssboBindings.put(index, new int[] {buffer, offset, size});
    }

    @Implementation
    protected static void glGetIntegeri_v(int target, int index, int[] data, int offset) {
        // There is no case for GL_IMAGE_BINDING_LEVEL, so the level is read as 0 here, where GL
        // returns the bound level.
        final int[] ssbo = ssboBindings.getOrDefault(index, new int[3]);
        final int[] image = GpuGLES31.images.getOrDefault(index, new int[6]);
        switch (target) {
            case GLES31.GL_SHADER_STORAGE_BUFFER_BINDING: data[offset] = ssbo[0]; break;
            case GLES31.GL_SHADER_STORAGE_BUFFER_START: data[offset] = ssbo[1]; break;
            case GLES31.GL_SHADER_STORAGE_BUFFER_SIZE: data[offset] = ssbo[2]; break;
            case GLES31.GL_IMAGE_BINDING_NAME: data[offset] = image[0]; break;
            case GLES31.GL_IMAGE_BINDING_LAYERED: data[offset] = image[2]; break;
            case GLES31.GL_IMAGE_BINDING_LAYER: data[offset] = image[3]; break;
            case GLES31.GL_IMAGE_BINDING_ACCESS: data[offset] = image[4]; break;
            case GLES31.GL_IMAGE_BINDING_FORMAT: data[offset] = image[5]; break;
            default: data[offset] = 0;
        }
    }

    @Implementation
    protected static void glTexStorage3D(int target, int levels, int internalformat, int width, int height, int depth) {
        final GpuGLES20.Texture texture = GpuGLES20.textures.get(GpuGLES20.boundTextures.getOrDefault(target, 0));
        if (texture != null) {
            texture.width = width;
            texture.height = height;
            texture.depth = depth;
            texture.internalFormat = internalformat;
            // Only one level is allocated whatever levels says, and texels start at zero, where GL
            // leaves them undefined.
            texture.texels = new float[width * height * depth * 4];
        }
    }

    /** Upload from a pixel unpack buffer; none is kept here, so nothing is uploaded. */
    @Implementation
    protected static void glTexSubImage3D(int target, int level, int xoffset, int yoffset, int zoffset, int width,
                                          int height, int depth, int format, int type, int offset) {
    }

    /** Uploads RED or RGBA floats into the bound texture array's layers. */
    @Implementation
    protected static void glTexSubImage3D(int target, int level, int xoffset, int yoffset, int zoffset, int width,
                                          int height, int depth, int format, int type, Buffer pixels) {
        final GpuGLES20.Texture texture = GpuGLES20.textures.get(GpuGLES20.boundTextures.getOrDefault(target, 0));
        // A type other than GL_FLOAT, or a region that overruns the texture, is skipped without
        // any GL error being recorded, and level is ignored.
        if (texture == null || type != GLES30.GL_FLOAT || zoffset + depth > texture.depth
                || xoffset + width > texture.width || yoffset + height > texture.height) {
            return;
        }
        final int components = format == GLES31.GL_RED ? 1 : 4;
        final FloatBuffer in = pixels instanceof FloatBuffer ? ((FloatBuffer) pixels).duplicate()
                : ((ByteBuffer) pixels).duplicate().order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (int layer = zoffset; layer < zoffset + depth; layer++) {
            for (int row = yoffset; row < yoffset + height; row++) {
                for (int col = xoffset; col < xoffset + width; col++) {
                    final int at = GpuGLES20.texelIndex(texture, col, row, layer);
                    for (int c = 0; c < 4; c++) {
                        final float value = c < components ? in.get() : (c == 3 ? 1f : 0f);
                        texture.texels[at + c] = GpuGLES20.stored(texture, value);
                    }
                }
            }
        }
    }

    @Implementation
    protected static void glFramebufferTextureLayer(int target, int attachment, int texture, int level, int layer) {
        // GL_DRAW_FRAMEBUFFER maps to entry 0, which glGenFramebuffers never creates, so such
        // calls do nothing; GL_FRAMEBUFFER attaches to the read binding, and attachment and level
        // are ignored, unlike GL.
        final int framebuffer = target == GLES31.GL_DRAW_FRAMEBUFFER ? 0 : GpuGLES20.readFramebuffer;
        if (GpuGLES20.framebuffers.containsKey(framebuffer)) {
            GpuGLES20.framebuffers.put(framebuffer, new int[] {texture, layer});
        }
    }
}
