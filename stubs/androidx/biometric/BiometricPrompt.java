// Replacement for AndroidX Biometric (not served here): shows android.hardware.biometrics.BiometricPrompt.
package androidx.biometric;

import android.app.Activity;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

public class BiometricPrompt {
    public static final int ERROR_NEGATIVE_BUTTON = 13;

    private final Activity activity;
    private final Executor executor;
    private final AuthenticationCallback callback;

    public BiometricPrompt(Activity activity, Executor executor, AuthenticationCallback callback) {
        this.activity = activity;
        this.executor = executor;
        this.callback = callback;
    }

    public void authenticate(PromptInfo info) {
        new android.hardware.biometrics.BiometricPrompt.Builder(activity)
                .setTitle(info.title)
                .setNegativeButton(info.negativeButtonText, executor,
                        (dialog, which) -> callback.onAuthenticationError(ERROR_NEGATIVE_BUTTON, info.negativeButtonText))
                .setConfirmationRequired(info.confirmationRequired)
                .build()
                .authenticate(new CancellationSignal(), executor,
                        new android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
                            @Override
                            public void onAuthenticationError(int errorCode, CharSequence errString) {
                                callback.onAuthenticationError(errorCode, errString);
                            }

                            @Override
                            public void onAuthenticationFailed() {
                                callback.onAuthenticationFailed();
                            }

                            @Override
                            public void onAuthenticationSucceeded(android.hardware.biometrics.BiometricPrompt.AuthenticationResult result) {
                                // The result handed on here is always empty, unlike AndroidX,
                                // whose AuthenticationResult carries the crypto object and
                                // authentication type.
                                callback.onAuthenticationSucceeded(new AuthenticationResult());
                            }
                        });
    }

    public static class AuthenticationResult {
    }

    public abstract static class AuthenticationCallback {
        public void onAuthenticationError(int errorCode, CharSequence errString) {
        }

        public void onAuthenticationFailed() {
        }

        public void onAuthenticationSucceeded(AuthenticationResult result) {
        }
    }

    public static class PromptInfo {
        final CharSequence title;
        final CharSequence negativeButtonText;
        final boolean confirmationRequired;

        PromptInfo(Builder builder) {
            this.title = builder.title;
            this.negativeButtonText = builder.negativeButtonText;
            this.confirmationRequired = builder.confirmationRequired;
        }

        public static class Builder {
            private CharSequence title;
            private CharSequence negativeButtonText;
            private boolean confirmationRequired = true;

            public Builder setTitle(CharSequence title) {
                this.title = title;
                return this;
            }

            public Builder setNegativeButtonText(CharSequence text) {
                this.negativeButtonText = text;
                return this;
            }

            public Builder setConfirmationRequired(boolean required) {
                this.confirmationRequired = required;
                return this;
            }

            /**
             * build() never checks its fields, unlike AndroidX, whose PromptInfo.Builder.build()
             * throws IllegalArgumentException when the title or negative button text is empty.
             */
            public PromptInfo build() {
                return new PromptInfo(this);
            }
        }
    }
}
