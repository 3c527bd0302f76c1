// Stand-in for Capacitor's Android host (com.getcapacitor), which is not served on Maven Central.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object whose put does not throw. */
public class JSObject extends JSONObject {
    public JSObject() {
        super();
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    public static JSObject fromJSONObject(JSONObject obj) throws JSONException {
        return new JSObject(obj.toString());
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            // Throws here on a bad value, where Capacitor's JSObject silently skips it.
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
