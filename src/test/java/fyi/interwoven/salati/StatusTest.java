/*
 * Checks the status notification through setStatus. The texts saved there appear in
 * StatusService's foreground notification, and a later BOOT_COMPLETED broadcast starts the service
 * again only while the saved flag is true.
 */
package fyi.interwoven.salati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

// The status notification, and its return after a restart.
public class StatusTest extends SalatiCase {
    /**
     * Gives the service started by the boot broadcast, or null when nothing was started.
     */
    Intent boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(Duration.ZERO);
        return shadowOf(app).getNextStartedService();
    }

    @Test public void statusOnShowsTextsAndReturnsAtBoot() {
        call("setStatus", "{on: true, title: 'العصر ٣:١٥', text: 'فاضل ٤٢ د'}");
        // Built from the started intent, the service reads its texts only from the saved
        // preferences.
        StatusService s = Robolectric.buildService(StatusService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("العصر ٣:١٥", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("فاضل ٤٢ د", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(StatusService.class.getName(), boot().getComponent().getClassName());
    }

    @Test public void statusOffStopsAndBootStartsNothing() {
        // Switching on and then off must record a stop of StatusService.
        call("setStatus", "{on: true}");
        call("setStatus", "{on: false}");
        assertEquals(StatusService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Clearing removes the start left by the first call, so a null from boot means the boot
        // broadcast itself started nothing.
        shadowOf(app).clearStartedServices();
        assertNull(boot());
    }
}
