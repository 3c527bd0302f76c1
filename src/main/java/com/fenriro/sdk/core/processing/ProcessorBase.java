/*
 * Worker tied to ImageProcessor; subclasses must override getHandler, because the base version
 * throws AbstractMethodError.
 */
package com.fenriro.sdk.core.processing;

import android.os.Handler;

import com.fenriro.sdk.core.BaseWorker;

public class ProcessorBase extends BaseWorker<ImageProcessor> {

    protected Handler getHandler() {
        throw new AbstractMethodError();
    }

    protected ProcessorBase() {
        super(null);
    }
}
