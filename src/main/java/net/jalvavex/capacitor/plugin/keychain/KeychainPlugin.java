/*
 * Exposes the keychain to JavaScript as a Capacitor plugin: passphrases are stored per service and
 * username, and one session key per service is stored under the username session-key. Methods that
 * encrypt or decrypt post their work to the main looper. There, authenticateAndRun tries the work
 * once and, if the keystore key isn't authenticated, shows a biometric prompt and reruns the work
 * on success. All passphrases and the session key of a service share one keystore key named after
 * that service. Listing, checking and removal act on stored preference names only and never touch
 * the keystore.
 */
package net.jalvavex.capacitor.plugin.keychain;

import android.os.Handler;
import android.os.Looper;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "Keychain")
public class KeychainPlugin extends Plugin {
    /**
     * Created in load, so the plugin methods rely on load having run first.
     */
    KeyStoreCipher keyCipher;
    private final Lock lock = new Lock();
    /**
     * Posts work onto the main thread, where the biometric prompt is built.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // runs the action; if the key needs authentication, asks for biometrics and runs it again
    private void authenticateAndRun(ThrowingRunnable runnable, PluginCall call, String title, String cancel) throws KeyStoreCipher.KeychainException {
        try {
            // First attempt; it succeeds without a prompt while the key is still inside its
            // authentication window.
            runnable.run();
        } catch (InvalidKeyException notAuthenticated) {
            // After authentication the action reruns from the start, so it must not write anything
            // before the step that can fail; the save and read actions here fail at cipher init,
            // before storing or resolving.
            BiometricPrompt prompt = createBiometricPrompt(() -> {
                try {
                    runnable.run();
                } catch (
                        InvalidKeyException | BadPaddingException | IllegalBlockSizeException |
                        CertificateException | InvalidAlgorithmParameterException |
                        NoSuchAlgorithmException | NoSuchPaddingException | UnrecoverableKeyException |
                        KeyStoreException | IOException | NoSuchProviderException |
                        KeyStoreCipher.KeychainException e) {
                    // Errors from the retry reject the call here, because authenticateAndRun has
                    // already returned by the time the prompt succeeds.
                    call.reject(e.getLocalizedMessage());
                }
            }, call::reject);
            // A null title or cancel label from JavaScript falls back to the defaults; with
            // confirmation off, a passive biometric match completes without an extra tap.
            final BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title == null ? "Biometric login" : title)
                    .setNegativeButtonText(cancel == null ? "Cancel" : cancel)
                    .setConfirmationRequired(false)
                    .build();
            if (this.isBiometricAvailable()) {
                // authenticate runs on the UI thread; the outcome arrives later through the prompt
                // callbacks, not through this method.
                this.getActivity().runOnUiThread(() -> prompt.authenticate(promptInfo));
            } else {
                // Because this is thrown from a catch block, the sibling catches below don't see
                // it, so it reaches the caller unchanged and the call is rejected with
                // biometrics_not_found.
                throw new KeyStoreCipher.KeychainException("biometrics_not_found");
            }
        } catch (
                BadPaddingException | IllegalBlockSizeException | CertificateException |
                InvalidAlgorithmParameterException | NoSuchAlgorithmException |
                NoSuchPaddingException | UnrecoverableKeyException | KeyStoreException |
                IOException | NoSuchProviderException e) {
            // Other checked failures on the first attempt become a KeychainException that carries
            // the original message.
            throw new KeyStoreCipher.KeychainException(e.getLocalizedMessage());
        } catch (Exception e) {
            // Any other exception, runtime ones included (such as a passphrase never stored), also
            // becomes a KeychainException, so the wrapper rejects the call.
            throw new KeyStoreCipher.KeychainException(e.getLocalizedMessage());
        }
    }

    private Boolean isBiometricAvailable() {
        // Only BIOMETRIC_SUCCESS counts, so both missing hardware and no enrolled biometric give
        // false.
        int canAuthenticate = BiometricManager.from(this.getContext()).canAuthenticate();
        return canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS;
    }

    // builds a prompt that reports to the given callbacks
    private BiometricPrompt createBiometricPrompt(SuccessCallback successCallback, ErrorCallback errorCallback) {
        // The prompt callbacks run on the main thread through this executor.
        Executor executor = ContextCompat.getMainExecutor(this.getContext());
        BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // Pressing the negative button maps to cancel_requesting_biometrics; any other
                // error passes on the system's message text.
                errorCallback.onError(errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON ? "cancel_requesting_biometrics" : (String) errString);
            }

            @Override
            public void onAuthenticationFailed() {
                // A single unrecognised attempt settles nothing; the call waits for a later
                // success or error.
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                successCallback.onSuccess();
            }
        };
        return new BiometricPrompt(this.getActivity(), executor, callback);
    }

    // saves credentials
    private void saveCredentials(String service, String username, String passphrase, PluginCall call) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, KeyStoreCipher.KeychainException {
        // Each save gets a fresh IV, so storing the same passphrase twice produces different
        // stored bytes.
        Cipher cipher = this.keyCipher.createEncryptCipher(service);
        EncryptedData encryptedPassphrase = this.keyCipher.encrypt(passphrase, cipher);
        encryptedPassphrase.saveData(this.getContext(), service, username);
        call.resolve();
    }

    private void saveCredentialsWithAuth(String service, String username, String passphrase, PluginCall call, String title, String cancel) {
        try {
            // Any failure of the first attempt, biometrics_not_found included, ends here as a
            // rejection.
            this.authenticateAndRun(() -> this.saveCredentials(service, username, passphrase, call), call, title, cancel);
        } catch (KeyStoreCipher.KeychainException e) {
            call.reject(e.getLocalizedMessage());
        }
    }

    private void decryptKey(String service, PluginCall call) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, KeyStoreCipher.KeychainException {
        // With no stored session key both reads return null, and building the decrypt cipher fails
        // on the null IV; authenticateAndRun turns that failure into a rejection.
        byte[] iv = EncryptedData.readIv(this.getContext(), service, "session-key");
        byte[] ciphertext = EncryptedData.readCiphertext(this.getContext(), service, "session-key");
        Cipher cipher = this.keyCipher.createDecryptCipher(service, iv);
        String key = this.keyCipher.decrypt(ciphertext, cipher);
        JSObject ret = new JSObject();
        ret.put("key", key);
        call.resolve(ret);
    }

    private void getKeyWithAuth(String service, PluginCall call, String title, String cancel) {
        try {
            this.authenticateAndRun(() -> this.decryptKey(service, call), call, title, cancel);
        } catch (KeyStoreCipher.KeychainException e) {
            call.reject(e.getLocalizedMessage());
        } catch (Exception e) {
            call.reject(e.getLocalizedMessage());
        }
    }

    private void decryptPassphrase(String service, String username, PluginCall call) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, KeyStoreCipher.KeychainException {
        // Same steps as decryptKey, with the caller's username in place of session-key; the result
        // is returned as passphrase.
        byte[] iv = EncryptedData.readIv(this.getContext(), service, username);
        byte[] ciphertext = EncryptedData.readCiphertext(this.getContext(), service, username);
        Cipher cipher = this.keyCipher.createDecryptCipher(service, iv);
        String passphrase = this.keyCipher.decrypt(ciphertext, cipher);
        JSObject ret = new JSObject();
        ret.put("passphrase", passphrase);
        call.resolve(ret);
    }

    private void getPassphraseWithAuth(String service, String username, PluginCall call, String title, String cancel) {
        try {
            this.authenticateAndRun(() -> this.decryptPassphrase(service, username, call), call, title, cancel);
        } catch (KeyStoreCipher.KeychainException e) {
            call.reject(e.getLocalizedMessage());
        }
    }

    private void storeKey(String service, String key, PluginCall call) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, KeyStoreCipher.KeychainException {
        Cipher cipher = this.keyCipher.createEncryptCipher(service);
        EncryptedData encryptedKey = this.keyCipher.encrypt(key, cipher);
        // Stored under the reserved username session-key, which is why listUsernames leaves that
        // name out.
        encryptedKey.saveData(this.getContext(), service, "session-key");
        call.resolve();
    }

    private void setKeyWithAuth(String service, String key, PluginCall call, String title, String cancel) {
        try {
            this.authenticateAndRun(() -> this.storeKey(service, key, call), call, title, cancel);
        } catch (KeyStoreCipher.KeychainException e) {
            call.reject(e.getLocalizedMessage());
        }
    }

    // creates the cipher helper
    @Override
    public void load() {
        this.keyCipher = new KeyStoreCipher();
    }

    // add or update encrypted credentials
    @PluginMethod
    public void addCredentials(PluginCall call) {
        String service = call.getString("service");
        String username = call.getString("username");
        String passphrase = call.getString("passphrase");
        String title = call.getString("title");
        String cancel = call.getString("cancel");
        // Options are read on the calling thread and captured by the lambda; a missing option
        // arrives as null.
        final Runnable runnable = () -> this.saveCredentialsWithAuth(service,
                username,
                passphrase,
                call,
                title,
                cancel);

        // The whole flow, prompt included, runs later on the main thread, and the call is settled
        // from there.
        this.mainHandler.post(runnable);
    }

    // check if there is session key for given service
    @PluginMethod
    public void checkKey(PluginCall call) {
        // Without usable biometrics the call is rejected before storage is looked at.
        if (!this.isBiometricAvailable()) {
            call.reject("biometrics_not_found");
            return;
        }

        String service = call.getString("service");

        List<String> keys = EncryptedData.listKeys(service, this.getContext());
        // Tests only that the preference name exists, not that the entry can still be decrypted.
        Boolean containsKey = keys.contains(service + "_session-key");

        JSObject ret = new JSObject();
        ret.put("exists", containsKey);
        call.resolve(ret);
    }

    // return if touchId available on device
    @PluginMethod
    public void getBiometryType(PluginCall call) {
        JSObject ret = new JSObject();
        // Any available biometric is reported as touchId; no finer type is detected.
        ret.put("biometryType", this.isBiometricAvailable() ? "touchId" : "none");
        call.resolve(ret);
    }

    // get session key
    @PluginMethod
    public void getKey(PluginCall call) {
        String service = call.getString("service");
        String title = call.getString("title");
        String cancel = call.getString("cancel");
        final Runnable runnable = () -> this.getKeyWithAuth(service, call, title, cancel);

        this.mainHandler.post(runnable);
    }

    // get password for given username
    @PluginMethod
    public void getPassphrase(PluginCall call) {
        String service = call.getString("service");
        String username = call.getString("username");
        String title = call.getString("title");
        String cancel = call.getString("cancel");
        final Runnable runnable = () -> this.getPassphraseWithAuth(service, username, call, title, cancel);

        this.mainHandler.post(runnable);
    }

    // list usernames for given service
    @PluginMethod
    public void listUsernames(PluginCall call) {

        if (!this.isBiometricAvailable()) {
            call.reject("biometrics_not_found");
            return;
        }

        String service = call.getString("service");

        // Drops the session key, then cuts the service name and its underscore from each name:
        // with service app and app_bob plus app_session-key stored, the result is [bob].
        List<String> usernames = EncryptedData.listKeys(service, this.getContext())
                .stream()
                .filter(key -> !(service + "_session-key").equals(key))
                .map(key -> key.substring(service.length() + 1))
                .collect(Collectors.toList());

        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < usernames.size(); i++) {
            jsonArray.put(usernames.get(i));
        }
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("usernames", jsonArray);
            // JSONObject.put throws JSONException on a null name or an invalid value; that failure
            // rejects the call.
            call.resolve(JSObject.fromJSONObject(jsonObj));
        } catch (JSONException e) {
            call.reject(e.getLocalizedMessage());
        }
    }

    // remove credentials for given username
    @PluginMethod
    public void removeCredentials(PluginCall call) {
        String service = call.getString("service");
        String username = call.getString("username");
        // Removes only the stored pair; the keystore key of the service stays and keeps serving
        // the service's other entries.
        EncryptedData.removeEntries(service, username, this.getContext());
        call.resolve();
    }

    // remove session key
    @PluginMethod
    public void removeKey(PluginCall call) {
        String service = call.getString("service");
        // session-key is the username the key is stored under, so this clears exactly what setKey
        // wrote.
        EncryptedData.removeEntries(service, "session-key", this.getContext());
        call.resolve();
    }

    // set session key
    @PluginMethod
    public void setKey(PluginCall call) {
        String service = call.getString("service");
        String key = call.getString("key");
        String title = call.getString("title");
        String cancel = call.getString("cancel");
        final Runnable runnable = () -> this.setKeyWithAuth(service, key, call, title, cancel);

        // As with addCredentials, the store runs on the main thread and may show a prompt first.
        this.mainHandler.post(runnable);
    }

    /**
     * Lets the save and decrypt methods, with their checked exceptions, be passed as lambdas to
     * authenticateAndRun.
     */
    @FunctionalInterface
    private interface ThrowingRunnable {
        void run() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, KeyStoreCipher.KeychainException;
    }

    /**
     * The prompt calls this after successful authentication to rerun the action.
     */
    @FunctionalInterface
    private interface SuccessCallback {
        void onSuccess();
    }

    /**
     * Receives the error text from the prompt; the plugin passes call::reject here.
     */
    @FunctionalInterface
    private interface ErrorCallback {
        void onError(String error);
    }

}
