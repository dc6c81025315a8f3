// Stand-in for Capacitor's Android runtime (npm @capacitor/android): one call from the web layer,
// its data and its answer, which the caller reads back.
package com.getcapacitor;

public class PluginCall {
    private final JSObject data;
    private JSObject result;
    private String errorMessage;

    PluginCall(JSObject data) { this.data = data != null ? data : new JSObject(); }

    public String getString(String name) {
        Object v = data.opt(name);
        return v instanceof String ? (String) v : null;
    }

    public Integer getInt(String name, Integer def) {
        Object v = data.opt(name);
        return v instanceof Number ? (Integer) ((Number) v).intValue() : def;
    }

    public Long getLong(String name) { return getLong(name, null); }

    public Long getLong(String name, Long def) {
        Object v = data.opt(name);
        return v instanceof Number ? (Long) ((Number) v).longValue() : def;
    }

    public Double getDouble(String name, Double def) {
        Object v = data.opt(name);
        return v instanceof Number ? (Double) ((Number) v).doubleValue() : def;
    }

    public Boolean getBoolean(String name, Boolean def) {
        Object v = data.opt(name);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    public void resolve() { resolve(new JSObject()); }

    public void resolve(JSObject result) { this.result = result; }

    public void reject(String message) { errorMessage = message; }

    // What the web layer gets back: the result once resolved, the message once rejected.
    public JSObject getResult() { return result; }

    public String getErrorMessage() { return errorMessage; }
}
