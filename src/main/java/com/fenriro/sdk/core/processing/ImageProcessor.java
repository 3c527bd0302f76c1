/*
 * Abstract controller over ProcessorBase workers that must implement EffectPlayer2.
 */
package com.fenriro.sdk.core.processing;

import com.fenriro.sdk.core.BaseController;

public abstract class ImageProcessor extends BaseController<ProcessorBase> implements EffectPlayer2 {

    protected ImageProcessor() {
        super(null);
    }
}
