package fyi.interwoven.salati;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;

// One-shot "are you actually going?" check. If the last known position is
// still within 300 m of the position given when it was scheduled, post a
// nudge notification.
public class MoveCheckReceiver extends BroadcastReceiver {
    static final int NOTIF_ID = 7710;

    @Override public void onReceive(Context ctx, Intent intent) {
        // Missing extras read as 0, and lat 0 is treated as "no position given". In that case the
        // distance check is skipped and the nudge is always posted.
        double lat = intent.getDoubleExtra("lat", 0);
        double lng = intent.getDoubleExtra("lng", 0);
        float[] d = new float[1];

        // Moved more than 300 m from the scheduled position: no nudge.
        double[] last = lastPosition(ctx);
        // When no recent position is known, the nudge is posted anyway.
        if (last != null && lat != 0) {
            Location.distanceBetween(lat, lng, last[0], last[1], d);
            // For example, 120 m away still nudges, while 450 m returns silently.
            if (d[0] > 300) return;
        }

        PendingIntent open = PendingIntent.getActivity(ctx, 7711,
                new Intent(ctx, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(ctx, "salati_nudge")
                : new Notification.Builder(ctx);
        // On Android 8 and later, a "salati_nudge" channel must exist or the notification is not
        // shown.
        Notification n = b.setSmallIcon(R.drawable.ic_stat_salati)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("body"))
                .setStyle(new Notification.BigTextStyle().bigText(intent.getStringExtra("body")))
                .setContentIntent(open).setAutoCancel(true).build();
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIF_ID, n);
    }

    // Distance between the first and last of today's track samples from the
    // last 6 minutes, or -1 when the samples can't tell (fewer than two points,
    // the newest older than 3 min, or spanning under 2 min).
    static float recentMoveMeters(Context ctx) {
        try {
            File f = TrackService.fileFor(ctx, new Date());
            if (!f.exists()) return -1;
            long now = System.currentTimeMillis();
            ArrayList<double[]> recent = new ArrayList<>(); // {ts, lat, lng} within last 6 min
            try (BufferedReader r = new BufferedReader(new FileReader(f))) {
                String ln;
                while ((ln = r.readLine()) != null) {
                    // Lines are expected as "ts,lat,lng". One malformed line throws, and the whole
                    // result becomes -1.
                    String[] p = ln.split(",");
                    long ts = Long.parseLong(p[0]);
                    // The first and last kept samples are used as start and end, so this assumes
                    // the file is appended in time order.
                    if (now - ts <= 6 * 60 * 1000L) {
                        recent.add(new double[]{ts, Double.parseDouble(p[1]), Double.parseDouble(p[2])});
                    }
                }
            }
            if (recent.size() < 2) return -1;
            double[] end = recent.get(recent.size() - 1), start = recent.get(0);
            // Only trust it if the samples reach "now" and start ~2+ min back.
            if (now - end[0] > 3 * 60 * 1000L || end[0] - start[0] < 2 * 60 * 1000L) return -1;
            float[] d = new float[1];
            Location.distanceBetween(start[1], start[2], end[1], end[2], d);
            return d[0];
        } catch (Exception e) { return -1; }
    }

    // {lat, lng} of the most recent fix, or null. Today's track file first (if
    // its last sample is under 15 min old), Android's last-known fix as a fallback.
    static double[] lastPosition(Context ctx) {
        try {
            File f = TrackService.fileFor(ctx, new Date());
            if (f.exists()) {
                String ln, last = null;
                try (BufferedReader r = new BufferedReader(new FileReader(f))) {
                    while ((ln = r.readLine()) != null) last = ln;
                }
                if (last != null) {
                    String[] p = last.split(",");
                    // A track sample may be up to 15 minutes old, while the system fix below is
                    // allowed 20.
                    if (System.currentTimeMillis() - Long.parseLong(p[0]) < 15 * 60 * 1000L) {
                        return new double[]{Double.parseDouble(p[1]), Double.parseDouble(p[2])};
                    }
                }
            }
        } catch (Exception ignored) {}
        try {
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            for (String prov : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location loc = lm.getLastKnownLocation(prov);
                // The newer of the GPS and network fixes is kept.
                if (loc != null && (best == null || loc.getTime() > best.getTime())) best = loc;
            }
            if (best != null && System.currentTimeMillis() - best.getTime() < 20 * 60 * 1000L) {
                return new double[]{best.getLatitude(), best.getLongitude()};
            }
        } catch (SecurityException ignored) {}
        return null;
    }

    private static PendingIntent pending(Context ctx, Intent i) {
        // One fixed request code means only one check is pending at a time. Scheduling again
        // replaces it.
        return PendingIntent.getBroadcast(ctx, 7712, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void schedule(Context ctx, long triggerAt, double lat, double lng,
                         String title, String body) {
        Intent i = new Intent(ctx, MoveCheckReceiver.class)
                .putExtra("lat", lat).putExtra("lng", lng)
                .putExtra("title", title).putExtra("body", body);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = pending(ctx, i);
        if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms())
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
    }

    static void cancel(Context ctx) {
        ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE))
                .cancel(pending(ctx, new Intent(ctx, MoveCheckReceiver.class)));
    }
}
