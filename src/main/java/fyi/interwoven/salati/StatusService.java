package fyi.interwoven.salati;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

// Ongoing status notification showing the title and text that setStatus saved in salati_native.
public class StatusService extends Service {
    static final String CHANNEL = "salati_status";

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent i, int flags, int startId) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Prayer status · حالة الصلاة",
                    NotificationManager.IMPORTANCE_LOW));
        }
        SharedPreferences p = getSharedPreferences("salati_native", MODE_PRIVATE);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        Notification n = b.setSmallIcon(R.drawable.ic_stat_salati)
                .setContentTitle(p.getString("statusTitle", "صلاتي"))
                .setContentText(p.getString("statusText", ""))
                .setOngoing(true).build();
        try {
            if (Build.VERSION.SDK_INT >= 34)
                startForeground(7730, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            else startForeground(7730, n);
        } catch (Exception ignored) {}
        // Restarted by the system after a kill, it reads the saved texts again.
        return START_STICKY;
    }

    static void start(Context ctx) {
        Intent i = new Intent(ctx, StatusService.class);
        if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
        else ctx.startService(i);
    }
}
