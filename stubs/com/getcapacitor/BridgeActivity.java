// Stand-in for Capacitor's Android runtime (npm @capacitor/android), which Debian's aapt can't
// link: the activity that hosts the bridge, with only the members this app calls. No web view.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
    protected Bridge bridge;
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

    // Plugins are registered before onCreate, which builds the bridge and loads them.
    public void registerPlugin(Class<? extends Plugin> plugin) { initialPlugins.add(plugin); }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this, initialPlugins);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (bridge != null) bridge.onNewIntent(intent);
    }

    public Bridge getBridge() { return bridge; }
}
