/*
 * Holds the work-group (local) size and the number of dispatched groups for a compute shader,
 * along three axes. toLayoutDeclaration turns the layout sizes into a GLSL layout qualifier.
 * logSizes reports, for each axis, how far the layout size times the dispatch count reaches.
 */
package app.gpu;

import android.util.Log;

public class ComputeSize {
    public int mLayoutSizeX;
    public int mLayoutSizeY;
    public int mLayoutSizeZ;
    public int mDispatchSizeX;
    public int mDispatchSizeY;
    public int mDispatchSizeZ;

    public ComputeSize(int layoutSizeX, int layoutSizeY, int layoutSizeZ, int dispatchSizeX, int dispatchSizeY, int dispatchSizeZ) {
        this.mLayoutSizeX = layoutSizeX;
        this.mLayoutSizeY = layoutSizeY;
        // Z is clamped to at least 1 so the emitted local_size_z is never zero or negative; for
        // example, 0 becomes 1. Dispatch Z is stored exactly as given.
        this.mLayoutSizeZ = Math.max(layoutSizeZ, 1);
        this.mDispatchSizeX = dispatchSizeX;
        this.mDispatchSizeY = dispatchSizeY;
        this.mDispatchSizeZ = dispatchSizeZ;
    }

    public String toLayoutDeclaration() {
        // For a layout of 8,8,1 this yields "layout (local_size_x = 8, local_size_y = 8,
        // local_size_z = 1) in;".
        return "layout (local_size_x = " + mLayoutSizeX + ", local_size_y = " + mLayoutSizeY + ", local_size_z = " + mLayoutSizeZ + ") in;";
    }

    /**
     * Logs at warning level. The layout line shows invocations per group, e.g. 8*8*1 = 64, next to
     * maxSize, and the result line shows the threads covered per axis, e.g. 8*4 = 32.
     */
    public void logSizes(int x, int y, int z, int maxSize) {
        Log.w("GPULOG5", " --------------------------------------- ");
        Log.w("GPULOG5", " INCOME   [" + x + "," + y + "," + z + "]");
        Log.w("GPULOG5", " Layout   [" + mLayoutSizeX + "," + mLayoutSizeY + "," + mLayoutSizeZ + "] = " + (mLayoutSizeX * mLayoutSizeY * mLayoutSizeZ) + " MAX = " + maxSize);
        Log.w("GPULOG5", " Dispatch [" + mDispatchSizeX + "," + mDispatchSizeY + "," + mDispatchSizeZ + "] ");
        Log.w("GPULOG5", " RESULT   [" + mLayoutSizeX + "*" + mDispatchSizeX + "=" + (mLayoutSizeX * mDispatchSizeX) + "," +
                mLayoutSizeY + "*" + mDispatchSizeY + "=" + (mLayoutSizeY * mDispatchSizeY) + "," +
                mLayoutSizeZ + "*" + mDispatchSizeZ + "=" + (mLayoutSizeZ * mDispatchSizeZ) + "]");
    }

    @Override
    public String toString() {
        return "ComputeSize{" +
                "mLayoutSizeX=" + mLayoutSizeX +
                ", mLayoutSizeY=" + mLayoutSizeY +
                ", mLayoutSizeZ=" + mLayoutSizeZ +
                ", mDispatchSizeX=" + mDispatchSizeX +
                ", mDispatchSizeY=" + mDispatchSizeY +
                ", mDispatchSizeZ=" + mDispatchSizeZ +
                '}';
    }
}
