/*
 * Runs the GPU operand classes under Robolectric against GLES 3.1: storage buffers and ranges over
 * them, R32F and RGBA texture arrays and views on their layers, half-float packing, compute shader
 * source snippets, and the wrapper that forwards to a caller's ComputeOperation. Each case writes
 * data, reads it back, and checks the indexed GL binding state that bind leaves behind.
 */
package app.gpu;

import static android.opengl.GLES31.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ops.ComputeOperation;
import ops.HalfFloats;

@RunWith(RobolectricTestRunner.class)
public class OperandTest {
    /**
     * Reads one indexed binding value, such as which buffer sits at storage binding 3.
     */
    private static int indexed(int pname, int index) {
        int[] value = new int[1];
        glGetIntegeri_v(pname, index, value, 0);
        return value[0];
    }

    @Test
    public void bufferWritesReadsBindsAndReleasesAtBothFloatSizes() {
        float[] data = {0.1f, -2.5f, 3.0f, 1000.7f, 0f, 65504f};
        OperandBuffer floats = new OperandBuffer(new int[] {1, 3, 1, 2}, null, 4);
        // {1, 3, 1, 2} is 3 channels of 1x2, so 6 floats of 4 bytes each.
        assertEquals(24, floats.getSizeInBytes());
        floats.writeData(data);
        assertArrayEquals(data, floats.readData(), 0f);

        OperandBuffer halves = new OperandBuffer(new int[] {1, 3, 1, 2}, null, 2);
        halves.writeData(data);
        // Half floats round. 0.1 becomes 0.099975586, and 1000.7 becomes 1000.5 because halves
        // between 512 and 1024 step by 0.5. 65504, the largest half, survives exactly.
        assertArrayEquals(new float[] {0.099975586f, -2.5f, 3.0f, 1000.5f, 0f, 65504f}, halves.readData(), 0f);

        halves.bind(3, 99);
        assertEquals(halves.getBufferId(), indexed(GL_SHADER_STORAGE_BUFFER_BINDING, 3));
        // Size 0 is what GL reports for a whole-buffer binding, so the second bind argument does
        // not narrow this binding.
        assertEquals(0, indexed(GL_SHADER_STORAGE_BUFFER_SIZE, 3));
        halves.release();
        // release deletes the buffer object itself.
        assertFalse(glIsBuffer(halves.getBufferId()));
    }

    @Test
    public void wrongBufferSizesThrow() {
        assertThrows(RuntimeException.class, () -> new OperandBuffer(new int[] {2, 2, 2}, null, 4));
        OperandBuffer buffer = new OperandBuffer(new int[] {1, 1, 1, 2}, null, 4);
        // A 1x1x2 buffer takes 2 floats, so 3 are rejected.
        assertThrows(RuntimeException.class, () -> buffer.writeData(new float[3]));
    }

    @Test
    public void rangeReadsWritesAndBindsOnlyItsWindow() {
        OperandBuffer buffer = new OperandBuffer(new int[] {1, 1, 1, 16}, null, 4);
        buffer.writeData(new float[16]);
        // Byte offset 16 and size 16 cover floats 4 to 7 of the 16-float buffer, which the full
        // read below confirms.
        OperandBufferRange range = new OperandBufferRange(buffer, new int[] {1, 1, 1, 4}, 16, 16);
        range.writeData(new float[] {1, 2, 3, 4});
        assertArrayEquals(new float[] {1, 2, 3, 4}, range.readData(), 0f);
        float[] whole = buffer.readData();
        assertArrayEquals(new float[] {0, 0, 0, 0, 1, 2, 3, 4, 0, 0, 0, 0, 0, 0, 0, 0}, whole, 0f);

        range.bind(5, 0);
        assertEquals(buffer.getBufferId(), indexed(GL_SHADER_STORAGE_BUFFER_BINDING, 5));
        assertEquals(16, indexed(GL_SHADER_STORAGE_BUFFER_START, 5));
        assertEquals(16, indexed(GL_SHADER_STORAGE_BUFFER_SIZE, 5));
        range.release();
        // Releasing a range leaves the underlying buffer alive.
        assertTrue(glIsBuffer(buffer.getBufferId()));
    }

    @Test
    public void rangeOffsetMustKeepTheAlignment() {
        OperandBuffer buffer = new OperandBuffer(new int[] {1, 1, 1, 64}, null, 4);
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> new OperandBufferRange(buffer, new int[] {1, 1, 1, 4}, 20, 16));
        assertTrue(e.getMessage().contains("Offset % Alignment = 4"));
    }

    @Test
    public void r32fTextureLayersRoundTripAndBindAsAnImage() {
        // Two layers of 3x2 with one float per texel make 12 floats.
        OperandTexture texture = OperandTexture.createR32F(new int[] {1, 2, 2, 3});
        float[] data = {1, 2, 3, 4, 5, 6, -1, -2, -3, -4, -5, -6};
        texture.writeData(data);
        assertArrayEquals(data, texture.readData(), 0f);

        texture.bind(2, 0);
        assertEquals(texture.getBufferId(), indexed(GL_IMAGE_BINDING_NAME, 2));
        // A layered binding exposes every layer of the array to the shader.
        assertEquals(1, indexed(GL_IMAGE_BINDING_LAYERED, 2));
        assertEquals(GL_READ_WRITE, indexed(GL_IMAGE_BINDING_ACCESS, 2));
        assertEquals(GL_R32F, indexed(GL_IMAGE_BINDING_FORMAT, 2));
        texture.release();
        assertFalse(glIsTexture(texture.getBufferId()));
    }

    @Test
    public void rgbaTexturesHoldFourFloatsATexelAndHalvesRound() {
        // RGBA formats hold four floats a texel, so a 2x1 layer takes 8 floats.
        OperandTexture texture = new OperandTexture(new int[] {1, 1, 1, 2}, null, GL_RGBA32F);
        float[] data = {0.1f, 0.2f, 0.3f, 0.4f, 5, 6, 7, 8};
        texture.writeData(data);
        assertArrayEquals(data, texture.readData(), 0f);

        OperandTexture half = new OperandTexture(new int[] {1, 1, 1, 1}, null, GL_RGBA16F);
        half.writeData(new float[] {0.1f, 1, 2, 3});
        assertArrayEquals(new float[] {0.099975586f, 1, 2, 3}, half.readData(), 0f);
    }

    @Test
    public void viewReadsAndWritesItsOwnLayersAtItsOffset() {
        OperandTexture texture = OperandTexture.createR32F(new int[] {1, 4, 1, 2});
        texture.writeData(new float[] {1, 1, 2, 2, 3, 3, 4, 4});
        // The view starts at layer 1 and has 2 channels. It therefore sees layers 1 and 2 of the
        // four, {2, 2, 3, 3}, and its writes land there.
        OperandTextureView view = new OperandTextureView(texture, new int[] {1, 2, 1, 2}, 1);
        assertArrayEquals(new float[] {2, 2, 3, 3}, view.readData(), 0f);
        view.writeData(new float[] {7, 7, 8, 8});
        assertArrayEquals(new float[] {1, 1, 7, 7, 8, 8, 4, 4}, texture.readData(), 0f);
        view.bind(1, view.getOffset());
        assertEquals(texture.getBufferId(), indexed(GL_IMAGE_BINDING_NAME, 1));
        // The image binding reports layer 1, the view's first layer.
        assertEquals(1, indexed(GL_IMAGE_BINDING_LAYER, 1));
        assertEquals(GL_READ_WRITE, indexed(GL_IMAGE_BINDING_ACCESS, 1));
        assertEquals(GL_R32F, indexed(GL_IMAGE_BINDING_FORMAT, 1));
    }

    @Test
    public void halfFloatPackingRoundsToTheNearestHalf() {
        short[] halves = HalfFloats.toHalfFloats(new float[] {1f, -2f, 0.5f, 70000f});
        // 70000 exceeds the half range and packs to infinity; the other values are exact.
        assertArrayEquals(new short[] {0x3c00, (short) 0xc000, 0x3800, 0x7c00}, halves);
        float[] back = new float[4];
        HalfFloats.readHalfFloats(java.nio.ShortBuffer.wrap(halves), back);
        assertArrayEquals(new float[] {1f, -2f, 0.5f, Float.POSITIVE_INFINITY}, back, 0f);
    }

    @Test
    public void shaderSourceDeclarations() {
        assertEquals("layout (local_size_x = 8, local_size_y = 4, local_size_z = 1) in;",
                new ComputeSize(8, 4, 0, 2, 2, 1).toLayoutDeclaration());
        StringBuilder sb = new StringBuilder();
        ShaderConstant.create("N", 3).appendDeclaration(sb);
        new ShaderConstant("SCALE", true, 0.5f, 0).appendDeclaration(sb);
        // Ints print plainly and floats with six decimals, each declaration ending in a newline.
        assertEquals("const int N = 3;\nconst float SCALE = 0.500000;\n", sb.toString());
    }

    @Test
    public void operationRunsAndReleasesTheCallersComputeOperation() {
        List<Object> seen = new ArrayList<>();
        Operation operation = new Operation(7, new ComputeOperation() {
            @Override
            public void run(float[] inputImage, int[] income, int[] outcome) {
                seen.add(inputImage);
                seen.add(income);
                seen.add(outcome);
            }

            @Override
            public void release() {
                seen.add("released");
            }
        }, "op7.txt");
        float[] input = {1};
        int[] income = {1, 1, 1, 1};
        int[] outcome = {1, 2, 1, 1};
        operation.execute(input, income, outcome);
        operation.release();
        // assertSame proves the very arrays are passed through, not copies.
        assertSame(input, seen.get(0));
        assertSame(income, seen.get(1));
        assertSame(outcome, seen.get(2));
        // release on the wrapper reaches the caller's operation, after the run.
        assertEquals("released", seen.get(3));
    }
}
