package fyi.interwoven.salati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

// J3 to J8: the prayer lock from the plugin calls through the alarm to the cover and its buttons.
@RunWith(RobolectricTestRunner.class)
public class LockTest {
    final Application app = RuntimeEnvironment.getApplication();
    final AlarmManager am = app.getSystemService(AlarmManager.class);
    Bridge bridge;
    ServiceController<LockService> s;

    @Before public void setUp() {
        LockService.showing = false;
        ShadowSettings.setCanDrawOverlays(true);
        bridge = Start.launch(null);
    }

    // A lock whose deadline is the given minutes (and a half, which flooring drops) ahead.
    void schedule(long minutes) {
        bridge.callPluginMethod("Salati", "scheduleLock", new JSObject().put("id", 3).put("at", 1_000_000L)
                .put("deadline", System.currentTimeMillis() + minutes * 60000 + 30000)
                .put("title", "العصر").put("day", "2026-12-16").put("prayer", "asr"));
    }

    // Fires the alarm and runs LockService with what LockReceiver started.
    void fire() {
        shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        s = Robolectric.buildService(LockService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    // The overlay windows, not the activity's.
    List<View> covers() {
        return ((ShadowWindowManagerImpl) Shadow.extract(s.get().getSystemService(WindowManager.class))).getViews()
                .stream().filter(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type
                        == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY).collect(Collectors.toList());
    }

    // Every TextView under v whose text starts with label.
    static List<TextView> find(View v, String label) {
        List<TextView> found = new ArrayList<>();
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(label)) found.add((TextView) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            found.addAll(find(((ViewGroup) v).getChildAt(i), label));
        return found;
    }

    String shown() {
        return find(covers().get(0), "").stream().map(t -> t.getText().toString()).collect(Collectors.joining("|"));
    }

    void click(String label) { find(covers().get(0), label).get(0).performClick(); }

    @Test public void scheduleAndCancelLock() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        schedule(95);
        assertEquals(1_000_000L, shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, shadowOf(am).peekNextScheduledAlarm().getWindowLengthMs());
        bridge.callPluginMethod("Salati", "cancelLock", new JSObject().put("id", 3));
        assertNull(shadowOf(am).peekNextScheduledAlarm());

        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        schedule(95);
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, shadowOf(am).peekNextScheduledAlarm().getWindowLengthMs());
        assertEquals("Must provide at", bridge.callPluginMethod("Salati", "scheduleLock", new JSObject()).getErrorMessage());
    }

    @Test public void coverShowsCountdownRefreshesAndNeverStacks() {
        schedule(95);
        fire();
        assertTrue(shown(), shown().startsWith("🧎|العصر|1:35|الموبايل مقفول لحد ما تصلي|✓ صليت|"));
        s.startCommand(0, 2);
        assertEquals(1, covers().size());

        s.destroy();
        schedule(42);
        fire();
        TextView countdown = find(covers().get(0), "42 د").get(0);
        countdown.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("42 د", countdown.getText().toString());
    }

    @Test public void noCoverWithoutOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(false);
        schedule(42);
        fire();
        assertEquals(0, covers().size());
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
    }

    @Test public void prayedOpensLinkAndEndsCover() {
        schedule(42);
        fire();
        click("✓");
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("salati://prayed?day=2026-12-16&prayer=asr", open.getDataString());
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(0, covers().size());
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
    }

    @Test public void goingStepsAwayTenMinutes() {
        schedule(42);
        fire();
        click("🚶");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        assertEquals(0, covers().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(1, covers().size());
    }

    @Test public void allowedAppOpensAndStepsAwayUnlessMissing() {
        schedule(42);
        fire();
        click("🗺");
        assertNull(shadowOf(app).getNextStartedActivity());
        click("📞");
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(0, covers().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals(1, covers().size());
    }

    @Test public void stopLockRemovesCoverAndPausedCoverNeverReturns() {
        schedule(42);
        fire();
        bridge.callPluginMethod("Salati", "stopLock", new JSObject());
        s.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals(0, covers().size());
        assertTrue(shadowOf(s.get()).isStoppedBySelf());

        s.destroy();
        schedule(42);
        fire();
        click("🚶");
        bridge.callPluginMethod("Salati", "stopLock", new JSObject());
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        s.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals(0, covers().size());
    }
}
