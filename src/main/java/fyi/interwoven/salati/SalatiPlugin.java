/*
 * Exposes the native side to the web layer: each plugin method reads its arguments from the
 * PluginCall, hands them to LockService, MoveCheckReceiver, TrackService or StatusService, and
 * resolves. A call is rejected only when a required "at" is missing. load runs once the bridge has
 * built the plugin, so the nudge channel exists before any move check can post to it. setStatus
 * shares state with StatusService through the "salati_native" preferences, and it must write them
 * before it starts the service.
 */
package fyi.interwoven.salati;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// The web layer's way in: each call hands on to the native helpers.
@CapacitorPlugin(name = "Salati")
public class SalatiPlugin extends Plugin {
    @Override public void load() {
        // MoveCheckReceiver posts its nudge on this channel.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(new NotificationChannel("salati_nudge",
                            "Prayer nudge · تذكير الصلاة", NotificationManager.IMPORTANCE_HIGH));
        }
    }

    @PluginMethod public void scheduleLock(PluginCall call) {
        // getLong gives null when "at" is absent or not a number, so "at" is the one argument that
        // can make the call fail; every other field falls back to a default.
        Long at = call.getLong("at");
        if (at == null) { call.reject("Must provide at"); return; }
        // A missing deadline is stored as 0 rather than left out, so the extra is always a long.
        Intent payload = new Intent().putExtra("deadline", call.getLong("deadline", 0L));
        // getString returns null for any value that is not a string, so a missing or numeric field
        // still becomes an extra, holding null.
        for (String k : new String[]{"title", "sub", "prayed", "going", "note", "day", "prayer"})
            payload.putExtra(k, call.getString(k));
        // The id pairs a schedule with its cancelLock, and it defaults to 0 when absent; LockTest
        // schedules and cancels with id 3.
        LockService.schedule(getContext(), call.getInt("id", 0), at, payload);
        call.resolve();
    }

    @PluginMethod public void cancelLock(PluginCall call) {
        LockService.cancel(getContext(), call.getInt("id", 0));
        call.resolve();
    }

    @PluginMethod public void stopLock(PluginCall call) {
        LockService.stopNow(getContext());
        call.resolve();
    }

    @PluginMethod public void scheduleMoveCheck(PluginCall call) {
        Long at = call.getLong("at");
        if (at == null) { call.reject("Must provide at"); return; }
        // Missing coordinates become 0.0, and missing texts become null.
        MoveCheckReceiver.schedule(getContext(), at, call.getDouble("lat", 0.0), call.getDouble("lng", 0.0),
                call.getString("title"), call.getString("body"));
        call.resolve();
    }

    @PluginMethod public void cancelMoveCheck(PluginCall call) {
        MoveCheckReceiver.cancel(getContext());
        call.resolve();
    }

    @PluginMethod public void recentMove(PluginCall call) {
        // MoveTest expects -1 here while the track lacks enough samples, and otherwise the
        // distance in metres.
        call.resolve(new JSObject().put("meters", MoveCheckReceiver.recentMoveMeters(getContext())));
    }

    // Empty when no recent position is known.
    @PluginMethod public void lastPosition(PluginCall call) {
        // When present, p[0] is the latitude and p[1] the longitude; null resolves as an empty
        // object, {}.
        double[] p = MoveCheckReceiver.lastPosition(getContext());
        JSObject r = new JSObject();
        if (p != null) r.put("lat", p[0]).put("lng", p[1]);
        call.resolve(r);
    }

    @PluginMethod public void startTrack(PluginCall call) {
        // TrackService is started through the same foreground helper that StatusService and
        // LockReceiver use.
        LockService.startInForeground(getContext(), new Intent(getContext(), TrackService.class));
        call.resolve();
    }

    @PluginMethod public void stopTrack(PluginCall call) {
        // Stopping the service runs TrackService.onDestroy, which removes its location listener.
        getContext().stopService(new Intent(getContext(), TrackService.class));
        call.resolve();
    }

    // BootReceiver brings the notification back after a restart only while statusOn is saved true.
    @PluginMethod public void setStatus(PluginCall call) {
        // A missing or non-boolean "on" counts as off.
        boolean on = call.getBoolean("on", false);
        // apply updates the in-memory preferences at once, so StatusService.onStartCommand reads
        // the new title and text even before they reach disk.
        getContext().getSharedPreferences("salati_native", Context.MODE_PRIVATE).edit()
                .putBoolean("statusOn", on)
                .putString("statusTitle", call.getString("title"))
                .putString("statusText", call.getString("text")).apply();
        if (on) StatusService.start(getContext());
        else getContext().stopService(new Intent(getContext(), StatusService.class));
        call.resolve();
    }
}
