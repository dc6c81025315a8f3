package fyi.interwoven.salati;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Iterator;

// The tests' start: the app launched as Android does it, and the web layer's calls into its plugin.
@RunWith(RobolectricTestRunner.class)
public abstract class SalatiCase {
    final Application app = RuntimeEnvironment.getApplication();
    final Bridge bridge = launch(null);

    // The intent, or the package's launcher intent, sent to the activity that the manifest gives it.
    static Bridge launch(Intent i) {
        Context ctx = RuntimeEnvironment.getApplication();
        if (i == null) i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        i.setPackage(ctx.getPackageName());
        i.setClassName(ctx, ctx.getPackageManager().resolveActivity(i, 0).activityInfo.name);
        return Robolectric.buildActivity(MainActivity.class, i).setup().get().getBridge();
    }

    // A call with its data as JSON; gives the result, or the error when rejected.
    String call(String method, String json) {
        JSObject data = new JSObject();
        try {
            JSONObject j = new JSONObject(json == null ? "{}" : json);
            for (Iterator<String> k = j.keys(); k.hasNext(); ) { String n = k.next(); data.put(n, j.get(n)); }
        } catch (Exception e) { throw new AssertionError(e); }
        PluginCall c = bridge.callPluginMethod("Salati", method, data);
        return c.getResult() != null ? c.getResult().toString() : c.getErrorMessage();
    }

    static void idle(Duration d) { shadowOf(Looper.getMainLooper()).idleFor(d); }
}
