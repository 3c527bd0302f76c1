// Replacement for AndroidX Biometric (not served here): hands on to android.hardware.biometrics.
package androidx.biometric;

import android.content.Context;

/**
 * Delegates only to the framework service, unlike AndroidX, which also handles devices below API
 * 29.
 */
public final class BiometricManager {
    public static final int BIOMETRIC_SUCCESS = android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS;

    private final android.hardware.biometrics.BiometricManager manager;

    private BiometricManager(android.hardware.biometrics.BiometricManager manager) {
        this.manager = manager;
    }

    public static BiometricManager from(Context context) {
        return new BiometricManager(context.getSystemService(android.hardware.biometrics.BiometricManager.class));
    }

    @SuppressWarnings("deprecation")
    public int canAuthenticate() {
        return manager.canAuthenticate();
    }
}
