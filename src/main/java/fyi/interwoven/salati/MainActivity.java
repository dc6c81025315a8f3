package fyi.interwoven.salati;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override public void onCreate(Bundle savedInstanceState) {
        // The native plugin needs registering before the web view starts.
        registerPlugin(SalatiPlugin.class);
        // The intent is rewritten before super.onCreate, so the bridge sees a VIEW link at
        // startup.
        asLink(getIntent());
        super.onCreate(savedInstanceState);
    }

    @Override protected void onNewIntent(Intent intent) {
        // Treat an NFC tag intent like an opened link.
        asLink(intent);
        super.onNewIntent(intent);
    }

    // Normalize ACTION_NDEF_DISCOVERED with a data URI into a plain VIEW
    // deep link.
    private static void asLink(Intent intent) {
        if (intent == null) return;
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()) && intent.getData() != null) {
            // Only the action changes; the tag's data URI stays as the link.
            intent.setAction(Intent.ACTION_VIEW);
        }
    }
}
