// Stand-in for the SDK's closed face camera image (see callbacks/h_2): crop, format, planes, size.
package com.fenriro.sdk.c.d.d_2;

import android.graphics.Rect;

public class g_2 {
    public final Rect a;
    public final int b;
    public final h_2[] c;
    public final int d;
    public final int e;

    public g_2(Rect crop, int format, h_2[] planes, int width, int height) {
        this.a = crop;
        this.b = format;
        this.c = planes;
        this.d = width;
        this.e = height;
    }
}
