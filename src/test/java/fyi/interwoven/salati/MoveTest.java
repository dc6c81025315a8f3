/*
 * Exercises movement from the plugin down to the track file. TrackService appends one line per fix
 * to today's file, and track writes the same format directly. recentMove and lastPosition read
 * that file: lastPosition falls back to the system's last fix and then to empty. The move-check
 * alarm nudges only while the latest track line is still near the scheduled origin.
 */
package fyi.interwoven.salati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;

// The move check, recent movement, last position and the location track.
public class MoveTest extends SalatiCase {
    final LocationManager lm = app.getSystemService(LocationManager.class);
    final AlarmManager am = app.getSystemService(AlarmManager.class);
    /**
     * The same fileFor that TrackService writes to, so these tests and the service share one file
     * for the day.
     */
    final File today = TrackService.fileFor(app, new Date());
    final long now = System.currentTimeMillis();

    static Location fix(String provider, long time, double lat) {
        Location l = new Location(provider);
        l.setTime(time);
        l.setLatitude(lat);
        l.setLongitude(31.0);
        return l;
    }

    // A track line as TrackService writes it, metres north of 30.0.
    void track(long ts, double metres) throws Exception {
        // 111195 metres per degree of latitude; 450 m, for example, gives latitude 30 + 450 /
        // 111195 ≈ 30.00405.
        try (FileWriter w = new FileWriter(today, true)) { w.write(ts + "," + (30 + metres / 111195) + ",31.0\n"); }
    }

    @Test public void trackAppendsFixesThatGiveRecentMove() throws Exception {
        call("startTrack", null);
        ServiceController<TrackService> s = Robolectric.buildService(TrackService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // A single fix three minutes old cannot show movement, so recentMove gives -1.
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, now - 180000, 30.0));
        idle(Duration.ZERO);
        assertEquals("{\"meters\":-1}", call("recentMove", null));
        // The second fix comes from the network provider, showing that both providers write to the
        // same file.
        shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, now, 30.002));
        idle(Duration.ZERO);
        assertEquals((now - 180000) + ",30.0,31.0\n" + now + ",30.002,31.0\n", Files.readString(today.toPath()));
        // 0.002° × 111195 ≈ 222.4 m, checked to within 1 m; the regex keeps only digits and the
        // point.
        assertEquals(222, Double.parseDouble(call("recentMove", null).replaceAll("[^0-9.]", "")), 1);

        call("stopTrack", null);
        assertEquals(TrackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        s.destroy();
        // onDestroy removed the listener from every provider it had registered.
        assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
    }

    @Test public void lastPositionFromTrackThenSystemFixElseEmpty() throws Exception {
        assertEquals("{}", call("lastPosition", null));
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, now - 300000, 30.5));
        track(now - 60000, 0);
        // A one-minute-old track line wins over the five-minute-old system fix; JSON prints 30.0
        // as 30.
        assertEquals("{\"lat\":30,\"lng\":31}", call("lastPosition", null));
        // The file's final line is now 16 minutes old and the result switches to the system fix,
        // so a newest line that old no longer counts as a position.
        track(now - 16 * 60000, 0);
        assertEquals("{\"lat\":30.5,\"lng\":31}", call("lastPosition", null));
    }

    // Schedules a check from 30.0 north, then fires it with the track that many metres away.
    void moveCheck(double metres) throws Exception {
        // Each call re-schedules the same alarm, and the latest track line is written at the
        // current time.
        call("scheduleMoveCheck", "{at: 2000000, lat: 30.0, lng: 31.0, title: 'يلا على المسجد', body: 'العصر بعد ١٠ د'}");
        assertEquals(2000000, shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs());
        track(now, metres);
        shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
        idle(Duration.ZERO);
    }

    @Test public void moveCheckNudgesOnlyWhenStillNear() throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // At 450 m there is no nudge, while the second check, at 120 m, posts one, so the distance
        // limit lies between those two values.
        moveCheck(450);
        assertEquals(0, shadowOf(nm).size());
        moveCheck(120);
        Notification n = shadowOf(nm).getNotification(MoveCheckReceiver.NOTIF_ID);
        assertEquals("يلا على المسجد", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("العصر بعد ١٠ د", n.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the nudge opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // Scheduling without coordinates or texts still sets the alarm, and cancelMoveCheck takes
        // no id.
        call("scheduleMoveCheck", "{at: 2000000}");
        call("cancelMoveCheck", null);
        assertNull(shadowOf(am).peekNextScheduledAlarm());
    }
}
