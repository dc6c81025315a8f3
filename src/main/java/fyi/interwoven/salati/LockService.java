/*
 * Covers the screen with a full-screen overlay at a prayer time. The overlay shows a countdown to
 * a deadline, a button that records the prayer through a deep link, a 10-minute pause, and
 * shortcuts to a few allowed apps. onStartCommand keeps the latest start intent in `last`, whose
 * extras supply every label and the deadline; a "stop" action tears the overlay down instead. Each
 * start puts the service in the foreground before anything else. A main-looper handler drives both
 * the 30-second countdown refresh and the return after a pause. The static helpers schedule or
 * cancel LockReceiver alarms by request code, and stopNow uses the shared `showing` flag to pick
 * how to end the service.
 */
package fyi.interwoven.salati;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

// Full-screen "prayer time" cover. Builds the overlay programmatically so no
// layout files are needed.
public class LockService extends Service {
    static final String CHANNEL = "salati_lock";
    /**
     * Set true only after the overlay is added and false by removeOverlay. It is volatile and
     * static because stopNow reads it from outside the service.
     */
    static volatile boolean showing = false;

    private WindowManager wm;
    private View view;
    private TextView countdown;
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * A null intent leaves the previous one here, so labels and the deadline carry over between
     * starts.
     */
    private Intent last;
    /**
     * Re-posts itself every 30 s while the overlay is up; removeOverlay is what breaks the loop.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            updateCountdown();
            h.postDelayed(this, 30000);
        }
    };

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent i, int flags, int startId) {
        if (i != null) last = i;
        // Runs before the stop check, so a "stop" sent through startForegroundService still
        // reaches startForeground in time.
        startForegroundNow();
        if (last != null && "stop".equals(last.getAction())) {
            removeOverlay();
            stopSelf();
            return START_NOT_STICKY;
        }
        showOverlay();
        return START_NOT_STICKY;
    }

    private void startForegroundNow() {
        // Notification id 7720; its text is the overlay's title extra, or the default.
        foreground(this, 7720, CHANNEL, "Prayer lock · قفل الصلاة", "🔒 صلاتي", str("title", "الصلاة"),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }

    // Puts a service in the foreground with an ongoing notification on its own channel, which is
    // made on first use; StatusService and TrackService start the same way.
    static void foreground(Service s, int id, String channel, String name, String title, String text, int type) {
        NotificationManager nm = (NotificationManager) s.getSystemService(NOTIFICATION_SERVICE);
        // Creates the channel only on first use; later calls with the same id reuse it.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(channel) == null) {
            nm.createNotificationChannel(new NotificationChannel(channel, name,
                    NotificationManager.IMPORTANCE_LOW));
        }
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(s, channel)
                : new Notification.Builder(s);
        Notification n = b.setSmallIcon(R.drawable.ic_stat_salati)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true).build();
        // Failures from startForeground are swallowed, so the caller carries on either way.
        try {
            if (Build.VERSION.SDK_INT >= 34)
                s.startForeground(id, n, type);
            else s.startForeground(id, n);
        } catch (Exception ignored) {}
    }

    // Starts a service that goes to the foreground itself, which Android 8 and later require of a
    // start from the background.
    static void startInForeground(Context ctx, Intent i) {
        if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
        else ctx.startService(i);
    }

    private String str(String k, String def) {
        // A missing intent or extra yields the default.
        String v = last != null ? last.getStringExtra(k) : null;
        return v == null ? def : v;
    }

    /**
     * Truncates the scaled value; at density 2.0, dp(14) is 28 px.
     */
    private int dp(int d) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, d, getResources().getDisplayMetrics()); }

    private Button button(String label, int bg, int fg) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(17);
        b.setTextColor(fg);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(bg); gd.setCornerRadius(dp(14));
        b.setBackground(gd);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
        lp.topMargin = dp(10);
        b.setLayoutParams(lp);
        return b;
    }

    private void showOverlay() {
        // Without overlay permission there is nothing to show, so the service ends itself.
        if (!Settings.canDrawOverlays(this)) { stopSelf(); return; }
        // Keeps a second start from stacking another overlay on one that is already shown.
        if (view != null) return;
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.parseColor("#F214213D"));
        root.setPadding(dp(28), dp(48), dp(28), dp(48));
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        TextView kneel = new TextView(this);
        kneel.setText("🧎");
        kneel.setTextSize(64);
        kneel.setGravity(Gravity.CENTER);
        root.addView(kneel);

        TextView title = new TextView(this);
        title.setText(str("title", "الصلاة"));
        title.setTextSize(34);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        countdown = new TextView(this);
        countdown.setTextSize(48);
        countdown.setTextColor(Color.parseColor("#E3C25A"));
        countdown.setGravity(Gravity.CENTER);
        root.addView(countdown);

        TextView sub = new TextView(this);
        sub.setText(str("sub", "الموبايل مقفول لحد ما تصلي"));
        sub.setTextSize(15);
        sub.setTextColor(Color.parseColor("#C9D0DD"));
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, dp(4), 0, dp(14));
        root.addView(sub);
        // Fills the countdown at once rather than waiting 30 s for the first tick.
        updateCountdown();

        Button prayed = button(str("prayed", "✓ صليت"), Color.parseColor("#2E7D5B"), Color.WHITE);
        prayed.setOnClickListener(v -> {
            // Record the prayer via a deep link back to the app, then dismiss
            // the cover.
            Intent open = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("salati://prayed?day=" + str("day", "") + "&prayer=" + str("prayer", "")));
            // The explicit class sends the deep link to MainActivity; missing day or prayer extras
            // give empty values, as in "day=&prayer=".
            open.setClass(this, MainActivity.class);
            // Starting an activity from a service needs a new task.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(open);
            removeOverlay(); stopSelf();
        });
        root.addView(prayed);

        Button going = button(str("going", "🚶 رايح أصلي · ١٠ د"),
                Color.parseColor("#E3C25A"), Color.parseColor("#14213D"));
        going.setOnClickListener(v -> pause(10));
        root.addView(going);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.topMargin = dp(16);
        row.setLayoutParams(rp);
        // Each pair is a label and a target: "dial" opens the dialer, and any other value is a
        // package launched through its launch intent.
        String[][] allow = {{"📞", "dial"}, {"🗺", "com.google.android.apps.maps"}, {"💬", "com.whatsapp"}};
        for (String[] a : allow) {
            Button b = button(a[0], Color.parseColor("#22355E"), Color.WHITE);
            // Zero width with weight 1 splits the row evenly among the three buttons.
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, dp(56), 1f);
            bp.setMargins(dp(4), 0, dp(4), 0);
            b.setLayoutParams(bp);
            b.setTextSize(24);
            b.setOnClickListener(v -> openAllowed(a[1]));
            row.addView(b);
        }
        root.addView(row);

        TextView note = new TextView(this);
        note.setText(str("note", "📞 🗺 💬 مسموحين ١٠ د · مكالمات الطوارئ شغالة دايمًا"));
        note.setTextSize(12);
        note.setTextColor(Color.parseColor("#9AA3B5"));
        note.setGravity(Gravity.CENTER);
        note.setPadding(0, dp(10), 0, 0);
        root.addView(note);

        int type = Build.VERSION.SDK_INT >= 26
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // The flags let the overlay fill the screen and show over the lock screen. Lacking
        // FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCHABLE, the window takes touches and key focus.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);

        view = root;
        wm.addView(view, lp);
        showing = true;
        h.postDelayed(tick, 30000);
    }

    private void updateCountdown() {
        if (countdown == null) return;
        // Without a deadline extra the value is 0, so the countdown shows 0.
        long deadline = last != null ? last.getLongExtra("deadline", 0) : 0;
        // Division floors and negatives clamp to 0. For example, 125.5 minutes left gives 125,
        // shown as "2:05"; 45 minutes shows "45 د".
        long minLeft = Math.max(0, (deadline - System.currentTimeMillis()) / 60000);
        String s = minLeft >= 60 ? (minLeft / 60) + ":" + String.format(Locale.US, "%02d", minLeft % 60)
                                 : (minLeft + " د");
        countdown.setText(s);
    }

    private void openAllowed(String pkg) {
        try {
            Intent i = "dial".equals(pkg)
                    ? new Intent(Intent.ACTION_DIAL)
                    : getPackageManager().getLaunchIntentForPackage(pkg);
            // App not installed: stay on the cover without pausing.
            if (i == null) return;
            // Needed to start an activity from a service context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception ignored) {}
        // Reached after a launch or a caught exception, so the cover steps aside while the allowed
        // app is used.
        pause(10);
    }

    // Step away for the given minutes, then the cover returns.
    private void pause(int minutes) {
        removeOverlay();
        // removeOverlay does not cancel this delayed return; only onDestroy clears it. The long
        // literal keeps the product in long, so large minute counts cannot overflow int.
        h.postDelayed(this::showOverlay, minutes * 60 * 1000L);
    }

    private void removeOverlay() {
        h.removeCallbacks(tick);
        if (view != null && wm != null) {
            // A view that is already detached throws here, and that is ignored.
            try { wm.removeView(view); } catch (Exception ignored) {}
        }
        view = null;
        showing = false;
    }

    @Override public void onDestroy() {
        // Clears a pending return from pause as well as the tick.
        h.removeCallbacksAndMessages(null);
        removeOverlay();
        super.onDestroy();
    }

    // Scheduling helpers: exact alarm, with an inexact fallback when exact alarms
    // aren't allowed.
    static PendingIntent pending(Context ctx, int reqCode, Intent i) {
        // Intent matching ignores extras, so cancel's bare intent with the same request code finds
        // the same alarm. FLAG_UPDATE_CURRENT replaces the extras of an existing one.
        return PendingIntent.getBroadcast(ctx, reqCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void schedule(Context ctx, int reqCode, long triggerAt, Intent payload) {
        Intent i = new Intent(ctx, LockReceiver.class);
        // Copies the payload's extras into an explicit intent for LockReceiver.
        i.putExtras(payload);
        AlarmManager am = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
        PendingIntent pi = pending(ctx, reqCode, i);
        // Falls back to an inexact alarm when exact alarms are not permitted.
        if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms())
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
    }

    static void cancel(Context ctx, int reqCode) {
        ((AlarmManager) ctx.getSystemService(ALARM_SERVICE)).cancel(
                pending(ctx, reqCode, new Intent(ctx, LockReceiver.class)));
    }

    static void stopNow(Context ctx) {
        Intent stop = new Intent(ctx, LockService.class);
        stop.setAction("stop");
        // A shown cover is removed through the service's stop action. Otherwise stopService is
        // enough; during a pause `showing` is false, and onDestroy then drops the pending return.
        if (showing) {
            try {
                // A foreground start is used here; the service calls startForeground before
                // handling the stop, as that start requires.
                if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(stop);
                else ctx.startService(stop);
            } catch (Exception ignored) {}
        } else ctx.stopService(new Intent(ctx, LockService.class));
    }
}
