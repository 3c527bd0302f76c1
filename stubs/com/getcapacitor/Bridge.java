// Stand-in for Capacitor's Android host (com.getcapacitor), which is not served on Maven Central.
package com.getcapacitor;

import android.app.Activity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part: creates and loads plug-ins, calls their methods by name, holds calls that wait
 * on a permission answer, and collects the events the plug-ins send.
 */
public class Bridge {
    private final Activity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Object[]> permissionCalls = new ArrayList<>();
    private final List<String> events = new ArrayList<>();

    public Bridge(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public Plugin registerPlugin(Class<? extends Plugin> pluginClass) throws ReflectiveOperationException {
        Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.bridge = this;
        plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
        plugin.load();
        return plugin;
    }

    /** Calls a @PluginMethod; a method that throws rejects the call with its message. */
    public PluginCall call(String pluginName, String methodName, JSObject options) {
        PluginCall call = new PluginCall(methodName, options);
        Plugin plugin = plugins.get(pluginName);
        try {
            Method method = plugin == null ? null : plugin.getClass().getMethod(methodName, PluginCall.class);
            if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
                call.reject("not implemented: " + pluginName + "." + methodName);
            } else {
                // The method runs at once on the caller's thread here, whereas Capacitor's Bridge
                // posts each plug-in call to its own handler thread.
                method.invoke(plugin, call);
            }
        } catch (NoSuchMethodException e) {
            call.reject("not implemented: " + pluginName + "." + methodName);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause().getLocalizedMessage()));
        } catch (IllegalAccessException e) {
            call.reject(e.getLocalizedMessage());
        }
        return call;
    }

    void holdForPermission(Plugin plugin, PluginCall call, String callbackName) {
        permissionCalls.add(new Object[] {plugin, call, callbackName});
    }

    /** The user has answered the permission prompt: each held call goes to its callback. */
    public void answerPermissionRequests() throws ReflectiveOperationException {
        List<Object[]> held = new ArrayList<>(permissionCalls);
        permissionCalls.clear();
        for (Object[] entry : held) {
            Method callback = entry[0].getClass().getDeclaredMethod((String) entry[2], PluginCall.class);
            callback.setAccessible(true);
            callback.invoke(entry[0], entry[1]);
        }
    }

    void onEvent(String pluginName, String eventName, JSObject data) {
        synchronized (events) {
            // Events are only kept for takeEvents here, whereas Capacitor passes them on to the
            // JavaScript listeners registered for the event.
            events.add(pluginName + " " + eventName + " " + data);
        }
    }

    /** The events sent since the last take, oldest first. */
    public List<String> takeEvents() {
        synchronized (events) {
            List<String> taken = new ArrayList<>(events);
            events.clear();
            return taken;
        }
    }
}
