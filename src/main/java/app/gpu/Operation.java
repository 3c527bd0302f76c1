/*
 * Pairs a ComputeOperation with a numeric ID and a test file name, and forwards execute and
 * release straight to the wrapped operation.
 */
package app.gpu;

import java.util.Arrays;

import io.Releasable;
import ops.ComputeOperation;

public class Operation implements Releasable {
    public final ComputeOperation mOperation;
    public final int mID;

    public String mTestFileName;

    public Operation(int ID, ComputeOperation operation, String textFileName) {
        this.mID = ID;
        this.mOperation = operation;
        this.mTestFileName = textFileName;
    }

    /**
     * The image and the income and outcome size arrays are passed on unchanged; what happens to
     * them is up to the ComputeOperation's run.
     */
    public void execute(float[] inputImage, int[] income, int[] outcome) {
        mOperation.run(inputImage, income, outcome);
    }

    @Override
    public void release() {
        mOperation.release();
    }

    @Override
    public String toString() {
        return "Operation{" +
                "mTitle='" + null + '\'' +
                ", mOperation=" + mOperation +
                ", mTestFileName='" + mTestFileName + '\'' +
                ", mExpected=" + Arrays.toString((float[]) null) +
                '}';
    }
}
