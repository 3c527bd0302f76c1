/*
 * Holds the controller a worker was built with, fixed thereafter.
 */
package com.fenriro.sdk.core;

/**
 * A worker serving one controller.
 */
public class BaseWorker<C> {
    protected final C mController;

    protected BaseWorker(C controller) {
        mController = controller;
    }
}
