// Stand-in for Capacitor's Android host (com.getcapacitor), which is not served on Maven Central.
package com.getcapacitor;

/**
 * Capacitor also has DENIED and PROMPT_WITH_RATIONALE.
 */
public enum PermissionState {
    GRANTED,
    PROMPT
}
