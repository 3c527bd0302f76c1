/*
 * Receives text messages, errors and a boolean outcome through separate callbacks.
 */
package com.fenriro.sdk.callbacks;

public interface ResultListener {
    void onMessage(String msg);

    void onError(Throwable error);

    void onResult(boolean result);
}
