package fyi.interwoven.salati;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// Location track: each fix is appended as a "ts,lat,lng" line to the day's file, which
// MoveCheckReceiver reads for recent movement and the last position.
public class TrackService extends Service implements LocationListener {
    static final String CHANNEL = "salati_track";

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent i, int flags, int startId) {
        LockService.foreground(this, 7740, CHANNEL, "Location track · تتبع الموقع", "📍 صلاتي", null,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        for (String prov : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // recentMoveMeters needs samples under 3 min old spanning 2+ min, so a fix every 30 s.
            // A provider the device lacks, or a missing permission, throws; the other may still work.
            try { lm.requestLocationUpdates(prov, 30000, 0, this, Looper.getMainLooper()); }
            catch (Exception ignored) {}
        }
        return START_STICKY;
    }

    @Override public void onLocationChanged(Location l) {
        try (FileWriter w = new FileWriter(fileFor(this, new Date()), true)) {
            w.write(l.getTime() + "," + l.getLatitude() + "," + l.getLongitude() + "\n");
        } catch (IOException ignored) {}
    }

    // Abstract before Android 11, where the framework still calls them.
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}

    @Override public void onDestroy() {
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    // One file a day, so today's track starts empty.
    static File fileFor(Context ctx, Date day) {
        return new File(ctx.getFilesDir(), "track-" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day) + ".csv");
    }
}
