package ops;

import io.Releasable;

/**
 * A compute operation handed in by the library's caller and run through app.gpu.Operation.
 */
public interface ComputeOperation extends Releasable {

    /**
     * Runs on the input with its income sizes, producing the outcome sizes.
     */
    void run(float[] inputImage, int[] income, int[] outcome);
}
