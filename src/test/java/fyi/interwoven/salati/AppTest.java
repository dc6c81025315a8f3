/*
 * Checks that launching MainActivity loads exactly the Salati plugin and that the plugin's load
 * has created the nudge channel. It also checks that a link arriving as a VIEW intent or an NDEF
 * tag ends up as the bridge's intent URI, both at launch and when it reaches an activity that is
 * already running.
 */
package fyi.interwoven.salati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

// The app starts with the plugin loaded; links and NFC tags reach the bridge as VIEW links.
public class AppTest extends SalatiCase {
    static final String LINK = "salati://prayed?day=2026-12-16&prayer=asr";

    @Test public void launcherLoadsSalatiAndItsNudgeChannel() {
        // The key set printing as "[Salati]" proves that one plugin, and only that one, was
        // registered.
        assertEquals("[Salati]", bridge.getPlugins().keySet().toString());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("salati_nudge"));
    }

    @Test public void linkOrTagReachesBridgeAtLaunchAndWhileRunning() {
        assertEquals(LINK, launch(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).getIntentUri().toString());
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(LINK));
        // Bridge records only ACTION_VIEW intents that carry data, so this test expects the
        // activity to present the tag to the bridge as a VIEW link.
        assertEquals(LINK, launch(tag).getIntentUri().toString());

        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        // newIntent goes through BridgeActivity.onNewIntent, so the bridge replaces the URI it
        // kept at launch.
        running.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("salati://open?tag=mosque")));
        assertEquals("salati://open?tag=mosque", running.get().getBridge().getIntentUri().toString());
    }
}
