package fyi.interwoven.salati;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// The lock alarm fired: start the cover with the payload that LockService.schedule put in.
public class LockReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent i) {
        // LockService calls startForeground first thing, as a foreground start requires.
        LockService.startInForeground(ctx, new Intent(ctx, LockService.class).putExtras(i));
    }
}
