// Stand-in for Capacitor's Android runtime (npm @capacitor/android): the base of a native plugin.
package com.getcapacitor;

import android.content.Context;

public class Plugin {
    Bridge bridge;

    public Context getContext() { return bridge.getContext(); }

    // Called once the bridge has created the plugin.
    public void load() {}
}
