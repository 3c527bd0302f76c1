/*
 * Lists face search modes; GOOD is the only constant.
 */
package com.fenriro.sdk.recognizer;

public enum FaceSearchMode {
    GOOD
}
