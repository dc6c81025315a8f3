package fyi.interwoven.salati;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Starts the app the way Android does, under Robolectric: the package's launcher intent, or a VIEW
// intent for -Dlink=URI, each sent to the activity that the manifest's filters give it. Prints
// what the bridge loaded and the link it holds. Not a test: mvn -B -q test -Dtest=Start [-Dlink=URI]
@RunWith(RobolectricTestRunner.class)
public class Start {
    static Bridge launch(Intent i) {
        Context ctx = RuntimeEnvironment.getApplication();
        if (i == null) i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        i.setPackage(ctx.getPackageName());
        i.setClassName(ctx, ctx.getPackageManager().resolveActivity(i, 0).activityInfo.name);
        return Robolectric.buildActivity(MainActivity.class, i).setup().get().getBridge();
    }

    @Test public void start() {
        String link = System.getProperty("link");
        Bridge bridge = launch(link == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        System.out.println("plugins loaded: " + bridge.getPlugins().keySet());
        System.out.println("link: " + bridge.getIntentUri());
    }
}
