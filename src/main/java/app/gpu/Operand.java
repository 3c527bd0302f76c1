/*
 * Common contract for GPU-held tensors, whether storage buffers or textures, that can be read,
 * written, bound to shader binding points and released.
 */
package app.gpu;

import io.Releasable;

public interface Operand extends Releasable {

    int getChannels();

    float[] readData();

    int getFloatSize();

    void writeData(float[] image);

    int getBufferId();

    int getHeight();

    int getSizeInBytes();

    int getWidth();

    void bind(int bindingPoint, int offset);

    int getOffset();
}
