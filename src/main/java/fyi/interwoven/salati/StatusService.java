package fyi.interwoven.salati;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

// Ongoing status notification showing the title and text that setStatus saved in salati_native.
public class StatusService extends Service {
    static final String CHANNEL = "salati_status";

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent i, int flags, int startId) {
        SharedPreferences p = getSharedPreferences("salati_native", MODE_PRIVATE);
        LockService.foreground(this, 7730, CHANNEL, "Prayer status · حالة الصلاة", p.getString("statusTitle", "صلاتي"),
                p.getString("statusText", ""), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        // Restarted by the system after a kill, it reads the saved texts again.
        return START_STICKY;
    }

    static void start(Context ctx) {
        LockService.startInForeground(ctx, new Intent(ctx, StatusService.class));
    }
}
