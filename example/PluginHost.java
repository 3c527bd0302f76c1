/*
 * Drives plugins from a script under Robolectric. It installs AndroidKeyStoreProvider, builds an
 * activity and a bridge with two plugins registered, then reads the script line by line. Call
 * lines go to the bridge and the returned call joins a pending list; device lines change shadow
 * state instead. After every line the main looper is idled, then a newly shown biometric prompt,
 * newly settled calls and queued bridge events are printed, so each step's output follows its "> "
 * echo.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.fenriro.sdk.callbacks.h_2;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import io.privovik.plugins.bnb.PrivovikPlugin;
import keystore.AndroidKeyStoreProvider;
import net.jalvavex.capacitor.plugin.keychain.KeychainPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Executor;

/**
 * Example host: does the host's part under Robolectric and runs the script that the system property
 * "script" names. A line is a call, "Plugin.method {json options}", or a device line:
 * "biometrics on|off", "biometric-prompt pass|cancel" (the user passes the prompt, or presses its
 * negative button), "wait N" (N seconds pass on the device's clock), "camera-permission grant|deny"
 * (answers any request waiting on it), "capture FILE" (the camera's recorded capture, relative to
 * the script), "preferences". A newly shown biometric prompt prints its title and negative text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PluginHost {
    @Test
    public void run() throws Exception {
        AndroidKeyStoreProvider.install();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bridge bridge = new Bridge(activity);
        bridge.registerPlugin(KeychainPlugin.class);
        bridge.registerPlugin(PrivovikPlugin.class);

        // The path comes from the "script" system property, or example/keychain.txt; capture files
        // are resolved beside it.
        Path script = Paths.get(System.getProperty("script", "example/keychain.txt"));
        List<PluginCall> pending = new ArrayList<>();
        // The prompt current after the previous line, so a prompt still showing is not printed
        // twice.
        BiometricPrompt shownPrompt = null;
        for (String line : Files.readAllLines(script)) {
            line = line.trim();
            // Blank and # lines are skipped without being echoed.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Split at the first space only, so a call's JSON options keep their own spaces.
            String[] parts = line.split(" ", 2);
            // Set only by a call line, so an unsettled call is reported as pending only on the
            // line that made it.
            PluginCall current = null;
            switch (parts[0]) {
                case "biometrics":
                    Shadow.<ShadowBiometricManager>extract(activity.getSystemService(BiometricManager.class)).setCanAuthenticate("on".equals(parts[1]));
                    break;
                case "biometric-prompt":
                    // The key store is marked authenticated before the prompt session succeeds, so
                    // it already counts as authenticated when the success callback runs.
                    if ("pass".equals(parts[1])) {
                        AndroidKeyStoreProvider.userAuthenticated();
                        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                    } else {
                        // Anything but pass presses the negative button. Its listener and executor
                        // are read by reflection, the listener runs on that executor with
                        // BUTTON_NEGATIVE, and the shadow is reset so no prompt is current.
                        Object button = ReflectionHelpers.getField(ShadowBiometricPrompt.getCurrentPrompt(), "mNegativeButtonInfo");
                        DialogInterface.OnClickListener listener = ReflectionHelpers.getField(button, "listener");
                        ReflectionHelpers.<Executor>getField(button, "executor").execute(() -> listener.onClick(null, DialogInterface.BUTTON_NEGATIVE));
                        ShadowBiometricPrompt.reset();
                    }
                    break;
                case "wait":
                    // Advances the main looper clock by N seconds and runs what falls due; e.g.
                    // "wait 30" runs tasks posted up to 30 seconds ahead.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(parts[1])));
                    break;
                case "camera-permission":
                    Application app = activity.getApplication();
                    if ("grant".equals(parts[1])) {
                        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
                    } else {
                        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
                    }
                    // The permission is set first, so waiting requests are answered with the new
                    // grant or denial.
                    bridge.answerPermissionRequests();
                    break;
                case "capture":
                    System.setProperty(h_2.CAPTURE_PROPERTY, script.resolveSibling(parts[1]).toString());
                    break;
                case "preferences":
                    // A TreeMap sorts by key, so the printout order is stable.
                    System.out.println("  " + new TreeMap<>(PreferenceManager.getDefaultSharedPreferences(activity).getAll()));
                    break;
                default:
                    String[] target = parts[0].split("\\.");
                    // "Plugin.method" splits at the dot; a call line without options passes {}.
                    current = bridge.call(target[0], target[1], new JSObject(parts.length > 1 ? parts[1] : "{}"));
                    pending.add(current);
            }
            // Idling after every line lets posted work and callbacks run before anything is
            // printed.
            shadowOf(Looper.getMainLooper()).idle();
            BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
            if (prompt != null && prompt != shownPrompt) {
                System.out.println("  prompt: " + prompt.getTitle() + " / " + prompt.getNegativeButtonText());
            }
            shownPrompt = prompt;
            // Iterates a copy because settled calls are removed from pending inside the loop.
            for (PluginCall call : new ArrayList<>(pending)) {
                if (call.isSettled()) {
                    pending.remove(call);
                    System.out.println("  " + call.getMethodName() + (call.getRejected() != null
                            ? " rejected: " + call.getRejected()
                            : " resolved: " + shorten(String.valueOf(call.getResolved()))));
                } else if (call == current) {
                    System.out.println("  " + call.getMethodName() + " pending");
                }
            }
            for (String event : bridge.takeEvents()) {
                System.out.println("  event " + event);
            }
        }
    }

    /**
     * Text over 300 chars keeps its first 300 plus its length; e.g. 1000 chars gives 300 chars
     * then "... (1000 chars)".
     */
    private static String shorten(String text) {
        return text.length() > 300 ? text.substring(0, 300) + "... (" + text.length() + " chars)" : text;
    }
}
