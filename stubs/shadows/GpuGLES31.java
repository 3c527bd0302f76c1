// Stand-in for the GPU behind android.opengl.GLES31 (see GpuGLES20): image unit bindings.
// Registered in robolectric.properties.
package shadows;

import android.opengl.GLES31;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(GLES31.class)
public class GpuGLES31 {
    /** Image unit to {texture, level, layered, layer, access, format}. */
    static final Map<Integer, int[]> images = new HashMap<>();

    @Implementation
    protected static void glBindImageTexture(int unit, int texture, int level, boolean layered, int layer, int access, int format) {
        // The unit is stored without the range and format checks GL makes.
        images.put(unit, new int[] {texture, level, layered ? 1 : 0, layer, access, format});
    }
}
