// Stand-in for Capacitor's Android host (com.getcapacitor), which is not served on Maven Central.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/** Base of a plug-in: what the host hands it, and what it asks of the host. */
public class Plugin {
    Bridge bridge;

    public void load() {
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    /** GRANTED when every Android permission behind the alias is granted, else PROMPT. */
    public PermissionState getPermissionState(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) {
                for (String name : permission.strings()) {
                    if (getContext().checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
                        return PermissionState.PROMPT;
                    }
                }
                return PermissionState.GRANTED;
            }
        }
        throw new IllegalArgumentException("unknown permission alias " + alias);
    }

    /** Holds the call until the user answers, then hands it to the named callback method. */
    public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        // Nothing is asked of the user here: the call waits for Bridge.answerPermissionRequests,
        // whereas Capacitor launches the system permission dialog.
        bridge.holdForPermission(this, call, callbackName);
    }

    public void notifyListeners(String eventName, JSObject data) {
        bridge.onEvent(getClass().getAnnotation(CapacitorPlugin.class).name(), eventName, data);
    }
}
