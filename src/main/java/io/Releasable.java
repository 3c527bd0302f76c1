/*
 * Declares a single release method for types that own GPU or native resources.
 */
package io;

/**
 * Something that holds GPU or native resources until it is released.
 */
public interface Releasable {
    void release();
}
