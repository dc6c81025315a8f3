/*
 * Drives the prayer lock end to end. schedule goes through the plugin's scheduleLock; fire
 * delivers the alarm to LockReceiver and then runs LockService with the intent that receiver
 * started. covers and text search the overlay views that the service adds. The tests cover exact
 * and inexact alarms, the countdown and its refresh, a single cover at a time, the overlay
 * permission, each button, and stopLock. Each firing is followed by s.destroy before the next
 * schedule.
 */
package fyi.interwoven.salati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

// The prayer lock from the plugin calls through the alarm to the cover and its buttons.
public class LockTest extends SalatiCase {
    final AlarmManager am = app.getSystemService(AlarmManager.class);
    /**
     * Holds the service from the latest fire, so tests that fire again destroy it first.
     */
    ServiceController<LockService> s;

    // A lock whose deadline is the given minutes (and a half, which flooring drops) ahead.
    void schedule(long minutes) {
        // showing is static, so it outlives any one service or test; clearing it makes each
        // schedule start with no cover counted as shown.
        LockService.showing = false;
        // Overlay permission is granted by default; one test revokes it between scheduling and
        // firing.
        ShadowSettings.setCanDrawOverlays(true);
        // For 95 minutes the deadline is now + 5,700,000 + 30,000 ms, which shows as "1:35". The
        // alarm time 1000000 is fixed and already in the past, and only its trigger value is
        // asserted.
        call("scheduleLock", "{id: 3, at: 1000000, deadline: " + (System.currentTimeMillis() + minutes * 60000 + 30000)
                + ", title: 'العصر', day: '2026-12-16', prayer: 'asr'}");
    }

    // Fires the alarm and runs LockService with what LockReceiver started.
    void fire() {
        // Firing sends the broadcast; idling the main looper with zero time lets LockReceiver
        // handle it before its started service is read.
        shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
        idle(Duration.ZERO);
        // The started intent carries the payload extras that LockReceiver copied, and start id 1
        // marks the first command.
        s = Robolectric.buildService(LockService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    // The covers: LinearLayouts, unlike the activity's window.
    List<View> covers() {
        return ((ShadowWindowManagerImpl) Shadow.extract(s.get().getSystemService(WindowManager.class))).getViews()
                .stream().filter(v -> v instanceof LinearLayout).collect(Collectors.toList());
    }

    TextView text(String t) {
        ArrayList<View> found = new ArrayList<>();
        // found.get(0) throws when nothing matches, so calling text alone asserts that the text is
        // on the cover.
        covers().get(0).findViewsWithText(found, t, View.FIND_VIEWS_WITH_TEXT);
        return (TextView) found.get(0);
    }

    @Test public void scheduleAndCancelLock() {
        // With exact alarms allowed the window is WINDOW_EXACT; once they are refused, the same
        // schedule gets a heuristic window.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        schedule(95);
        assertEquals(1000000, shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, shadowOf(am).peekNextScheduledAlarm().getWindowLengthMs());
        call("cancelLock", "{id: 3}");
        assertNull(shadowOf(am).peekNextScheduledAlarm());

        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        schedule(95);
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, shadowOf(am).peekNextScheduledAlarm().getWindowLengthMs());
        // null data becomes "{}", so "at" is missing and the rejection message comes back as the
        // result.
        assertEquals("Must provide at", call("scheduleLock", null));
    }

    @Test public void coverShowsCountdownRefreshesNeverStacksAndNeedsPermission() {
        schedule(95);
        fire();
        for (String t : new String[]{"العصر", "1:35", "الموبايل مقفول لحد ما تصلي", "✓ صليت"})
            assertEquals(t, text(t).getText().toString());
        // A second start command while the cover is up must leave exactly one cover.
        s.startCommand(0, 2);
        assertEquals(1, covers().size());
        s.destroy();

        schedule(42);
        fire();
        // The 42-minute deadline is really 42.5 minutes away and shows "42 د". Thirty seconds
        // later 42:00 remains, so the refresh must write the same label back into the blanked
        // view.
        text("42 د").setText("");
        idle(Duration.ofSeconds(30));
        text("42 د");
        s.destroy();

        schedule(42);
        // The permission is revoked after scheduling, so only the firing sees it missing: no cover
        // is added and the service stops itself.
        ShadowSettings.setCanDrawOverlays(false);
        fire();
        assertEquals(0, covers().size());
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
    }

    @Test public void prayedOpensLinkAndEndsCover() {
        schedule(42);
        fire();
        // findViewsWithText matches any view whose text contains the query, so "✓" finds the "✓
        // صليت" button.
        text("✓").performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        // The link is built from the payload's day and prayer fields.
        assertEquals("salati://prayed?day=2026-12-16&prayer=asr", open.getDataString());
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(0, covers().size());
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
    }

    @Test public void goingStepsAwayTenMinutes() {
        schedule(42);
        fire();
        text("🚶").performClick();
        // After nine minutes the cover is still away; one more minute completes the ten and it
        // comes back.
        idle(Duration.ofMinutes(9));
        assertEquals(0, covers().size());
        idle(Duration.ofMinutes(1));
        assertEquals(1, covers().size());
    }

    @Test public void allowedAppOpensAndStepsAwayUnlessMissing() {
        schedule(42);
        fire();
        text("🗺").performClick();
        // The map app resolves to nothing here, so no activity starts, and the next text lookup
        // succeeding shows the cover stayed.
        assertNull(shadowOf(app).getNextStartedActivity());
        text("📞").performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(0, covers().size());
        idle(Duration.ofMinutes(10));
        assertEquals(1, covers().size());
    }

    @Test public void stopLockRemovesCoverAndPausedCoverNeverReturns() {
        schedule(42);
        fire();
        call("stopLock", null);
        // stopLock starts the service with a new intent; running that command must remove the
        // cover and stop the service.
        s.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals(0, covers().size());
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
        s.destroy();

        schedule(42);
        fire();
        text("🚶").performClick();
        // While the cover is away, stopLock stops the service outright, and after destroy the
        // ten-minute return must not bring a cover back.
        call("stopLock", null);
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        s.destroy();
        idle(Duration.ofMinutes(10));
        assertEquals(0, covers().size());
    }
}
