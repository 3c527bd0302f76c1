/*
 * Exercises the app.gpu operand types once each under Robolectric and prints what each reads back.
 * It covers a buffer at two float sizes, a range inside a parent buffer, a texture and a view over
 * it, and an RGBA16F texture. It then builds shader source from a layout declaration and two
 * constants, and runs one Operation wrapping a ComputeOperation. Each operand is released after
 * its print; the parent and the R32F texture are released only after the range and view made over
 * them are done.
 */
import static android.opengl.GLES31.GL_RGBA16F;

import app.gpu.ComputeSize;
import app.gpu.OperandBuffer;
import app.gpu.OperandBufferRange;
import app.gpu.OperandTexture;
import app.gpu.OperandTextureView;
import app.gpu.Operation;
import app.gpu.ShaderConstant;

import ops.ComputeOperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Example of app.gpu: each operand operation once, on the GL stand-in, printing what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class GpuExample {
    @Test
    public void run() {
        float[] data = {0.1f, 0.2f, 0.3f, 0.4f, 1.5f, 2.5f, 3.5f, 4.5f};
        // The same eight values are written once with 4-byte and once with 2-byte floats, so the
        // two read-backs can be compared.
        for (int floatSize : new int[] {4, 2}) {
            OperandBuffer buffer = new OperandBuffer(new int[] {1, 2, 1, 4}, null, floatSize);
            buffer.writeData(data);
            System.out.println("buffer, " + floatSize + " bytes a float: " + Arrays.toString(buffer.readData()));
            buffer.bind(0, 0);
            buffer.release();
        }

        OperandBuffer parent = new OperandBuffer(new int[] {1, 1, 1, 8}, null, 4);
        parent.writeData(new float[8]);
        // The parent holds eight zeros before the range exists, so the parent print shows which of
        // its floats the range's write changed.
        OperandBufferRange range = new OperandBufferRange(parent, new int[] {1, 1, 1, 4}, 16, 16);
        range.writeData(new float[] {9, 8, 7, 6});
        range.bind(1, 0);
        System.out.println("range at 16: " + Arrays.toString(range.readData()) + ", parent: " + Arrays.toString(parent.readData()));
        // A RuntimeException from this second range is caught and its message printed, so the run
        // goes on and still releases the parent.
        try {
            new OperandBufferRange(parent, new int[] {1, 1, 1, 2}, 8, 8);
        } catch (RuntimeException e) {
            System.out.println("range at 8: " + e.getMessage());
        }
        parent.release();

        OperandTexture r32f = OperandTexture.createR32F(new int[] {1, 3, 1, 2});
        r32f.writeData(new float[] {1, 1, 2, 2, 3, 3});
        OperandTextureView view = new OperandTextureView(r32f, new int[] {1, 2, 1, 2}, 1);
        view.writeData(new float[] {5, 5, 6, 6});
        view.bind(2, view.getOffset());
        // Printing the whole texture after the view's write shows where that write landed.
        System.out.println(r32f + ": " + Arrays.toString(r32f.readData()) + ", view at layer 1: " + Arrays.toString(view.readData()));
        r32f.release();

        OperandTexture rgba = new OperandTexture(new int[] {1, 1, 1, 2}, null, GL_RGBA16F);
        rgba.writeData(data);
        rgba.bind(3, 0);
        System.out.println(rgba + ": " + Arrays.toString(rgba.readData()));
        rgba.release();

        // The layout line comes first, then the CHANNELS and SCALE declarations, all appended to
        // one builder.
        StringBuilder source = new StringBuilder(new ComputeSize(8, 8, 1, 4, 4, 1).toLayoutDeclaration()).append('\n');
        ShaderConstant.create("CHANNELS", 4).appendDeclaration(source);
        new ShaderConstant("SCALE", true, 0.5f, 0).appendDeclaration(source);
        System.out.print(source);

        // This ComputeOperation only prints, so its output shows the input length and the two
        // shapes execute passed it, and its release line appears only if Operation.release reaches
        // it.
        Operation operation = new Operation(1, new ComputeOperation() {
            @Override
            public void run(float[] inputImage, int[] income, int[] outcome) {
                System.out.println("operation ran on " + inputImage.length + " floats, " + Arrays.toString(income) + " -> " + Arrays.toString(outcome));
            }

            @Override
            public void release() {
                System.out.println("operation released");
            }
        }, "scale.txt");
        // data has eight floats, and both shapes are 1x2x1x4, which is also eight elements.
        operation.execute(data, new int[] {1, 2, 1, 4}, new int[] {1, 2, 1, 4});
        operation.release();
    }
}
