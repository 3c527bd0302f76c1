/*
 * Holds the worker a controller was built with, fixed thereafter.
 */
package com.fenriro.sdk.core;

/**
 * A controller driving one worker.
 */
public class BaseController<W> {
    protected final W mWorker;

    protected BaseController(W worker) {
        mWorker = worker;
    }
}
