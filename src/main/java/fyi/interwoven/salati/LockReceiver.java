package fyi.interwoven.salati;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

// The lock alarm fired: start the cover with the payload that LockService.schedule put in.
public class LockReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent i) {
        Intent s = new Intent(ctx, LockService.class).putExtras(i);
        // LockService calls startForeground first thing, as a foreground start requires.
        if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(s);
        else ctx.startService(s);
    }
}
