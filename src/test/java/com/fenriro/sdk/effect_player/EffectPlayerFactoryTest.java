/*
 * Checks that the factory keeps the configuration it was given, that a SurfaceTexture renderer can
 * make its surface current and swap it, and the format of NeuroBeautyInput's toString.
 */
package com.fenriro.sdk.effect_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;

import com.fenriro.sdk.core.gl.RenderContext;
import com.fenriro.sdk.core.gl.SurfaceTextureRenderer;
import com.fenriro.sdk.neuro_beauty.NeuroBeautyInput;
import com.fenriro.sdk.recognizer.FaceSearchMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EffectPlayerFactoryTest {
    @Test
    public void factoryCreatesAPlayerWithTheGivenConfiguration() {
        EffectPlayerConfiguration config = new EffectPlayerConfiguration(720, 1280, NnMode.ENABLE, FaceSearchMode.GOOD, false, false);
        // assertSame shows the player holds the very configuration object.
        assertSame(config, EffectPlayerFactory.create(config).getConfiguration());
    }

    @Test
    public void surfaceTextureRendererDrawsThroughItsRenderContext() {
        RenderContext context = new RenderContext();
        SurfaceTextureRenderer renderer = new SurfaceTextureRenderer(context, new SurfaceTexture(1));
        // Both calls report success through their return values.
        assertTrue(renderer.makeCurrent());
        assertTrue(renderer.swapBuffers());
        // The renderer is released before the context it was built on.
        renderer.release();
        context.release();
    }

    @Test
    public void neuroBeautyInputSummarisesItsFieldsInOrder() {
        NeuroBeautyInput input = new NeuroBeautyInput("lut", true, null, "blush", false, "eye", true, false,
                "lash", true, null, 0.5f);
        assertEquals("NeuroBeautyInput{lutPath=lut,lutOnlySkin=true,tonePath=null,blushPath=blush,blushAutoCorrection=false,"
                + "eyePath=eye,applyScleraMod=true,applyEyeFiltration=false,eyelashPath=lash,applyLipsMorphing=true,"
                + "lipsMorphingMode=null,lipsMorphingCoef=0.5}", input.toString());
    }
}
