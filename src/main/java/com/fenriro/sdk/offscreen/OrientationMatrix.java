/*
 * Precomputes two 4x4 OpenGL matrices, each from an angle and a mirror code, and stores an integer
 * code, all at construction. computeMatrix builds each matrix by mirroring and rotating about the
 * point (0.5, 0.5), so the unit square maps back onto itself.
 */
package com.fenriro.sdk.offscreen;

import android.opengl.Matrix;

/**
 * Helper that holds data for orientation.
 */
public class OrientationMatrix {
    private final float[] drawMatrix = new float[16];
    private final float[] defaultDrawMatrix = new float[16];
    private final int rotationIndex;

    OrientationMatrix(int angle, int mirror, int rotationIndex, int dangle, int dmirror) {
        computeMatrix(this.drawMatrix, angle, mirror);
        computeMatrix(this.defaultDrawMatrix, dangle, dmirror);
        this.rotationIndex = rotationIndex;
    }

    private static void computeMatrix(float[] outMatrix, int angle, int mirror) {
        float[] tempDrawMatrix = new float[16];
        float[] tempDrawMatrix2 = new float[16];
        float[] tempDrawMatrix3 = new float[16];
        float[] tempDrawMatrix4 = new float[16];
        float[] perspectiveMatrix = new float[16];
        float[] perspectiveMatrixInv = new float[16];
        Matrix.setIdentityM(perspectiveMatrix, 0);
        // Mirror code 1 flips the y axis, 2 flips the x axis and 3 flips both; any other value
        // leaves the matrix unflipped.
        if (mirror == 2) {
            Matrix.scaleM(perspectiveMatrix, 0, -1, 1, 1);
        } else if (mirror == 1) {
            Matrix.scaleM(perspectiveMatrix, 0, 1, -1, 1);
        } else if (mirror == 3) {
            Matrix.scaleM(perspectiveMatrix, 0, -1, -1, 1);
        }
        Matrix.setIdentityM(tempDrawMatrix,  0);
        Matrix.setIdentityM(tempDrawMatrix2, 0);
        Matrix.setIdentityM(tempDrawMatrix3, 0);
        Matrix.translateM(tempDrawMatrix, 0, 0.5f, 0.5f, 0);
        Matrix.translateM(tempDrawMatrix2, 0, -0.5f, -0.5f, 0);
        Matrix.setRotateM(tempDrawMatrix3, 0, angle, 0, 0, 1);
        // The product is T(0.5)·R·S·T(-0.5): a point is moved so the centre sits at the origin,
        // mirrored, rotated, then moved back. For angle 90 and no mirror, (1, 0.5) maps to (0.5,
        // 1).
        Matrix.multiplyMM(tempDrawMatrix4, 0, tempDrawMatrix, 0, tempDrawMatrix3, 0);
        Matrix.multiplyMM(perspectiveMatrixInv, 0, tempDrawMatrix4, 0, perspectiveMatrix, 0);
        Matrix.multiplyMM(outMatrix, 0, perspectiveMatrixInv, 0, tempDrawMatrix2, 0);
    }

    public float[] getDrawMatrix() {
        return drawMatrix;
    }

    public int getRotationIndex() {
        return rotationIndex;
    }

    public float[] getDefaultDrawMatrix() {
        return defaultDrawMatrix;
    }
}
