package com.fenriro.sdk.callbacks;

/**
 * Callback for checking availability.
 */
@FunctionalInterface
public interface AvailabilityCheck {

    /**
     * @return {@code true} if available, {@code false} otherwise
     */
    boolean isAvailable();
}
