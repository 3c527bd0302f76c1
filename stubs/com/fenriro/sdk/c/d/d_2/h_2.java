// Stand-in for a plane of the SDK's closed face camera frame (see callbacks/h_2): its buffer,
// pixel stride and row stride.
package com.fenriro.sdk.c.d.d_2;

import java.nio.ByteBuffer;

public class h_2 {
    private final ByteBuffer buffer;
    private final int pixelStride;
    private final int rowStride;

    public h_2(ByteBuffer buffer, int pixelStride, int rowStride) {
        this.buffer = buffer;
        this.pixelStride = pixelStride;
        this.rowStride = rowStride;
    }

    public ByteBuffer a() {
        return buffer;
    }

    public int b() {
        return pixelStride;
    }

    public int c() {
        return rowStride;
    }
}
