package fyi.interwoven.salati;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Bridge;

import org.junit.Test;

// Starts the app as Android does, under Robolectric, from the launcher intent or a VIEW intent for
// -Dlink=URI, and prints what the bridge loaded and the link it holds. Not a test: it runs only
// as mvn -B -q test -Dtest=Start [-Dlink=URI]
public class Start extends SalatiCase {
    @Test public void start() {
        String link = System.getProperty("link");
        Bridge started = launch(link == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        System.out.println("plugins loaded: " + started.getPlugins().keySet());
        System.out.println("link: " + started.getIntentUri());
    }
}
