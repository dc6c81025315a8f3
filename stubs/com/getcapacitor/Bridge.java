// Stand-in for Capacitor's Android runtime (npm @capacitor/android): the bridge that loads the
// registered plugins, keeps the VIEW link the app was opened with, and dispatches the web layer's
// plugin calls. No web view.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final Activity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private Uri intentUri;

    Bridge(Activity activity, List<Class<? extends Plugin>> classes) {
        this.activity = activity;
        for (Class<? extends Plugin> c : classes) {
            try {
                Plugin p = c.getDeclaredConstructor().newInstance();
                p.bridge = this;
                plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), p);
                p.load();
            } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
        }
        onNewIntent(activity.getIntent());
    }

    void onNewIntent(Intent intent) {
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null)
            intentUri = intent.getData();
    }

    public Context getContext() { return activity; }

    public Uri getIntentUri() { return intentUri; }

    public Map<String, Plugin> getPlugins() { return Collections.unmodifiableMap(plugins); }

    // The web layer's call: plugin and method by name, with the call's data.
    public PluginCall callPluginMethod(String pluginName, String methodName, JSObject data) {
        PluginCall call = new PluginCall(data);
        Plugin p = plugins.get(pluginName);
        try {
            Method m = p.getClass().getMethod(methodName, PluginCall.class);
            if (!m.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
            m.invoke(p, call);
        } catch (ReflectiveOperationException e) { throw new IllegalArgumentException(pluginName + "." + methodName, e); }
        return call;
    }
}
