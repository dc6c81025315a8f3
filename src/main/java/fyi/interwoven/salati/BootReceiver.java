package fyi.interwoven.salati;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

// When the phone restarts, bring the status service back (only if it was on).
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent i) {
        SharedPreferences p = ctx.getSharedPreferences("salati_native", Context.MODE_PRIVATE);
        // The flag defaults to false, so without a saved "statusOn" the service is not started at
        // boot.
        if (p.getBoolean("statusOn", false)) StatusService.start(ctx);
    }
}
