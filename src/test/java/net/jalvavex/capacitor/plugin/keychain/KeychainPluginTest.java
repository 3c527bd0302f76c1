/*
 * Robolectric tests that drive KeychainPlugin through a Capacitor Bridge, with
 * AndroidKeyStoreProvider installed as the key store. Before each test, biometrics are reported as
 * available and the user counts as just authenticated, so calls go straight through without a
 * prompt. Every call idles the main looper before its result is read. Secrets are checked directly
 * in the default SharedPreferences under "service_username" and "service_IV_username".
 */
package net.jalvavex.capacitor.plugin.keychain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class KeychainPluginTest {
    private Activity activity;
    private Bridge bridge;

    @Before
    public void setUp() throws Exception {
        // It is installed ahead of creating the activity and registering the plugin, so every key
        // store use in the test goes to it.
        AndroidKeyStoreProvider.install();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        bridge = new Bridge(activity);
        bridge.registerPlugin(KeychainPlugin.class);
        // Without this, the biometric-guarded calls would reject with biometrics_not_found.
        biometrics(true);
        // The user has just passed the prompt: the keys' 10-second window is open.
        AndroidKeyStoreProvider.userAuthenticated();
    }

    /**
     * false makes getBiometryType answer "none" and makes guarded calls reject before anything is
     * read.
     */
    private void biometrics(boolean enrolled) {
        Shadow.<ShadowBiometricManager>extract(activity.getSystemService(BiometricManager.class)).setCanAuthenticate(enrolled);
    }

    private PluginCall call(String method, String options) throws Exception {
        PluginCall call = bridge.call("Keychain", method, new JSObject(options));
        shadowOf(Looper.getMainLooper()).idle();
        return call;
    }

    private JSObject resolved(String method, String options) throws Exception {
        PluginCall call = call(method, options);
        assertNull(call.getRejected());
        assertTrue(call.isSettled());
        return call.getResolved();
    }

    /**
     * The names are gathered into a set because the tests assert membership, not order.
     */
    private Set<String> usernames() throws Exception {
        JSONArray array = resolved("listUsernames", "{\"service\":\"app\"}").getJSONArray("usernames");
        Set<String> names = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            names.add(array.getString(i));
        }
        return names;
    }

    /**
     * The JSON is built by concatenation, so usernames and passphrases must not contain quotes or
     * backslashes.
     */
    private void add(String username, String passphrase) throws Exception {
        resolved("addCredentials", "{\"service\":\"app\",\"username\":\"" + username + "\",\"passphrase\":\"" + passphrase + "\"}");
    }

    @Test
    public void passphraseComesBackAndIsStoredOnlyAsCiphertextAndIv() throws Exception {
        add("bob", "s3cret");
        assertEquals("s3cret", resolved("getPassphrase", "{\"service\":\"app\",\"username\":\"bob\"}").getString("passphrase"));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        byte[] ciphertext = Base64.decode(prefs.getString("app_bob", null), Base64.DEFAULT);
        byte[] iv = Base64.decode(prefs.getString("app_IV_bob", null), Base64.DEFAULT);
        // For "s3cret" the ciphertext must be 6 + 16 = 22 bytes, and the IV must be 12 bytes.
        assertEquals("s3cret".length() + 16, ciphertext.length);
        assertEquals(12, iv.length);
        // No stored value may contain the plain passphrase.
        assertFalse(prefs.getAll().toString().contains("s3cret"));
    }

    @Test
    public void listUsernamesLeavesOutIvEntriesAndTheSessionKey() throws Exception {
        add("bob", "s3cret");
        add("alice", "hunter2");
        resolved("setKey", "{\"service\":\"app\",\"key\":\"k1\"}");
        // The session key's entry and the IV entries must not show up as usernames.
        assertEquals(new HashSet<>(Arrays.asList("bob", "alice")), usernames());
    }

    @Test
    public void removeCredentialsDropsTheUsernameAndItsEntries() throws Exception {
        add("bob", "s3cret");
        add("alice", "hunter2");
        resolved("removeCredentials", "{\"service\":\"app\",\"username\":\"alice\"}");
        assertEquals(new HashSet<>(Arrays.asList("bob")), usernames());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Both of alice's entries are removed, while bob's remain listed.
        assertFalse(prefs.contains("app_alice"));
        assertFalse(prefs.contains("app_IV_alice"));
    }

    @Test
    public void sessionKeyComesBackAndCheckKeyFollowsSetAndRemove() throws Exception {
        // checkKey answers false before any key has been set, rather than rejecting.
        assertFalse(resolved("checkKey", "{\"service\":\"app\"}").getBoolean("exists"));
        resolved("setKey", "{\"service\":\"app\",\"key\":\"session-42\"}");
        assertTrue(resolved("checkKey", "{\"service\":\"app\"}").getBoolean("exists"));
        assertEquals("session-42", resolved("getKey", "{\"service\":\"app\"}").getString("key"));
        resolved("removeKey", "{\"service\":\"app\"}");
        assertFalse(resolved("checkKey", "{\"service\":\"app\"}").getBoolean("exists"));
    }

    @Test
    public void biometryTypeIsTouchIdOnlyWithBiometrics() throws Exception {
        assertEquals("touchId", resolved("getBiometryType", "{}").getString("biometryType"));
        biometrics(false);
        assertEquals("none", resolved("getBiometryType", "{}").getString("biometryType"));
    }

    @Test
    public void withoutBiometricsListAndCheckRejectBeforeReadingAnything() throws Exception {
        add("bob", "s3cret");
        resolved("setKey", "{\"service\":\"app\",\"key\":\"k1\"}");
        biometrics(false);
        // The stored credentials and key still exist, but without biometrics both calls reject.
        assertEquals("biometrics_not_found", call("listUsernames", "{\"service\":\"app\"}").getRejected());
        assertEquals("biometrics_not_found", call("checkKey", "{\"service\":\"app\"}").getRejected());
    }

    @Test
    public void outsideTheKeysWindowTheBiometricPromptGuardsEachSecret() throws Exception {
        // Moving 11 seconds ahead takes the clock past the keys' 10-second window, so the next
        // secret access has to show the prompt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // The title and cancel options become the prompt's title and negative button text.
        PluginCall add = call("addCredentials", "{\"service\":\"app\",\"username\":\"bob\",\"passphrase\":\"s3cret\",\"title\":\"Unlock app\",\"cancel\":\"Not now\"}");
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        assertEquals("Unlock app", prompt.getTitle());
        assertEquals("Not now", prompt.getNegativeButtonText());
        assertFalse(add.isSettled());

        // The window is reopened before the prompt succeeds, so the key store operation that runs
        // after the prompt can use the key.
        AndroidKeyStoreProvider.userAuthenticated();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(add.isSettled());
        assertNull(add.getRejected());

        // Another 11 seconds closes the window again for the read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        PluginCall get = call("getPassphrase", "{\"service\":\"app\",\"username\":\"bob\"}");
        // Tapping the negative button is imitated by running its listener on its own executor, as
        // the prompt would, and the plugin turns that into cancel_requesting_biometrics.
        Object negative = ReflectionHelpers.getField(ShadowBiometricPrompt.getCurrentPrompt(), "mNegativeButtonInfo");
        DialogInterface.OnClickListener listener = ReflectionHelpers.getField(negative, "listener");
        ReflectionHelpers.<Executor>getField(negative, "executor").execute(() -> listener.onClick(null, DialogInterface.BUTTON_NEGATIVE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel_requesting_biometrics", get.getRejected());

        biometrics(false);
        // Without biometrics the read is rejected at once, without showing a prompt.
        assertEquals("biometrics_not_found", call("getPassphrase", "{\"service\":\"app\",\"username\":\"bob\"}").getRejected());
    }

    @Test
    public void aPassphraseNeverStoredRejectsTheCall() throws Exception {
        PluginCall get = call("getPassphrase", "{\"service\":\"app\",\"username\":\"nobody\"}");
        assertTrue(get.isSettled());
        // Only the presence of a rejection is asserted, not its message.
        assertNotNull(get.getRejected());
    }
}
