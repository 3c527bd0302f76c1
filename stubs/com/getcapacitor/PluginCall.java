// Stand-in for Capacitor's Android host (com.getcapacitor), which is not served on Maven Central.
package com.getcapacitor;

/** One call from JavaScript: its options, then resolved with data or rejected with a message. */
public class PluginCall {
    private final String methodName;
    private final JSObject data;
    private JSObject resolved;
    private String rejected;
    private boolean settled;

    public PluginCall(String methodName, JSObject data) {
        this.methodName = methodName;
        this.data = data;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getString(String name) {
        return data.has(name) && !data.isNull(name) ? data.optString(name) : null;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        // A present value that is not a boolean gives false here (the string "true" gives true),
        // whereas Capacitor's PluginCall returns the default.
        return data.has(name) ? Boolean.valueOf(data.optBoolean(name)) : defaultValue;
    }

    public synchronized void resolve() {
        resolve(new JSObject());
    }

    public synchronized void resolve(JSObject result) {
        if (!settled) {
            settled = true;
            resolved = result;
        }
    }

    public synchronized void reject(String message) {
        if (!settled) {
            settled = true;
            rejected = message;
        }
    }

    public synchronized boolean isSettled() {
        return settled;
    }

    /** The data it was resolved with, or null. */
    public synchronized JSObject getResolved() {
        return resolved;
    }

    /** The message it was rejected with, or null. */
    public synchronized String getRejected() {
        return rejected;
    }
}
