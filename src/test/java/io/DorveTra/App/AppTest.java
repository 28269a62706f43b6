/*
 * Robolectric tests that drive NotificationClient and ELServiceWlink on an emulated Android host.
 * They check what the code leaves behind: service start and stop intents, notification channels
 * and posted notifications, the wake lock, and media scanner paths. launch() follows the real
 * start order: it sets up the activity, takes the service intent the activity queued, then builds
 * and creates the service with it. The ServiceController is kept in a field so @After can destroy
 * it. ForegroundStarts shares its last intent with the test through a static field, which that
 * test resets first.
 */
package io.DorveTra.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * JUnit makes a new instance for each test and Robolectric a new application, so manager's
     * shadow only holds notifications from the current test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private ServiceController<ELServiceWlink> service;

    /** The service keeps its wake lock and instance in static fields, so each test that creates it destroys it. */
    @After
    public void destroyService() {
        if (service != null) service.destroy();
    }

    /** Starts the service as Android does after the activity asked for it. */
    private ELServiceWlink launch() {
        Robolectric.buildActivity(NotificationClient.class).setup();
        // setup() runs the activity through create, start and resume, so whichever step starts the
        // service has queued its intent by now; this pops it.
        Intent started = shadowOf(app).getNextStartedService();
        // Only create() runs here, not onStartCommand, so tests call onStartCommand directly when
        // they need its result.
        service = Robolectric.buildService(ELServiceWlink.class, started).create();
        return service.get();
    }

    private static boolean wakeLockHeld() {
        // Only the most recently created lock is checked; with none created in this test the
        // result is false.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        return lock != null && lock.isHeld();
    }

    /** Robolectric records startService and startForegroundService alike; this tells them apart. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class ForegroundStarts extends ShadowContextImpl {
        /**
         * Static because the test cannot reach the shadow instance; it outlives a test, so the
         * test that reads it clears it first.
         */
        static Intent last;

        @Implementation
        protected ComponentName startForegroundService(Intent service) {
            last = service;
            // Calling super keeps Robolectric's own record, so getNextStartedService still sees
            // this start.
            return super.startForegroundService(service);
        }
    }

    @Test
    @Config(shadows = ForegroundStarts.class)
    public void launchingTheActivityStartsTheServiceInTheForeground() {
        ForegroundStarts.last = null;
        Robolectric.buildActivity(NotificationClient.class).setup();
        // If the activity used plain startService, last stays null and getComponent throws, which
        // fails the test.
        assertEquals(ELServiceWlink.class.getName(), ForegroundStarts.last.getComponent().getClassName());
    }

    @Test
    public void creatingTheServiceHoldsTheWakeLockAndPostsTheForegroundNotification() {
        ELServiceWlink created = launch();
        assertTrue(wakeLockHeld());
        for (String id : Arrays.asList("MyService", "alarm", "gonline", "goffline", "msg", "classMsg", "system")) {
            // The channel id doubles as the failure message, naming the missing channel.
            assertNotNull(id, manager.getNotificationChannel(id));
        }
        // The foreground notification uses id 1, which none of the notifier ids 2 to 7 checked
        // below reuses.
        assertEquals(1, shadowOf(created).getLastForegroundNotificationId());
        assertEquals(Constant.CHANNEL_ONE_ID, shadowOf(created).getLastForegroundNotification().getChannelId());
        // START_STICKY asks Android to recreate the service after it is killed.
        assertEquals(Service.START_STICKY, created.onStartCommand(new Intent(app, ELServiceWlink.class), 0, 1));
        assertNull(created.onBind(new Intent(app, ELServiceWlink.class)));
    }

    @Test
    public void eachNotifierPostsUnderItsOwnIdAndChannel() {
        // The notifiers are called without an instance, so the service is created first.
        launch();
        ELServiceWlink.notify("a");
        ELServiceWlink.onlinenotify("b");
        ELServiceWlink.offlinenotify("c");
        ELServiceWlink.usermsg("d");
        ELServiceWlink.classmsg("e");
        ELServiceWlink.systemnotify("f");
        // Each row holds notification id, channel, title and text; for example notify("a") must
        // post id 7 on channel alarm with text a.
        Object[][] expected = {
            {7, "alarm", "设备报警", "a"}, {2, "gonline", "设备上线", "b"}, {3, "goffline", "设备离线", "c"},
            {4, "msg", "好友消息", "d"}, {5, "classMsg", "群聊消息", "e"}, {6, "system", "系统助手", "f"},
        };
        for (Object[] row : expected) {
            Notification posted = shadowOf(manager).getNotification((Integer) row[0]);
            assertEquals(row[1], posted.getChannelId());
            assertEquals(row[2], posted.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(row[3], posted.extras.getString(Notification.EXTRA_TEXT));
            // Tapping any of these notifications must open NotificationClient.
            assertEquals(NotificationClient.class.getName(),
                    shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        }
        // A second usermsg reuses id 4, so it replaces the shown entry: the count stays the same
        // and the text becomes g.
        int shown = shadowOf(manager).size();
        ELServiceWlink.usermsg("g");
        assertEquals(shown, shadowOf(manager).size());
        assertEquals("g", shadowOf(manager).getNotification(4).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void startServiceStartsTheService() {
        // No service is built here, so @After has nothing to destroy.
        ELServiceWlink.startService(app);
        assertEquals(ELServiceWlink.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theGalleryScansTheDefaultPathUntilAnotherIsStored() {
        ELServiceWlink.saveImageToGallery(app);
        assertEquals(Collections.singleton("/storage/emulated/0/Pictures/万物智联APP.png"),
                ShadowMediaScannerConnection.getSavedPaths());
        // Recorded paths accumulate within a test; without this reset the set would hold both
        // paths.
        ShadowMediaScannerConnection.reset();
        ELServiceWlink.saveImageToGallerys("/sdcard/picture.png");
        ELServiceWlink.saveImageToGallery(app);
        assertEquals(Collections.singleton("/sdcard/picture.png"), ShadowMediaScannerConnection.getSavedPaths());
    }

    @Test
    public void closingStopsTheServiceAndTheNextStartRestoresTheChannel() {
        launch();
        // A fresh activity is destroyed; its close must stop the service and delete the foreground
        // channel.
        Robolectric.buildActivity(NotificationClient.class).setup().destroy();
        assertEquals(ELServiceWlink.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(manager.getNotificationChannel(Constant.CHANNEL_ONE_ID));
        // The controller still holds the created service, so destroying it here is what lets the
        // wake lock release be checked.
        service.destroy();
        service = null;
        assertFalse(wakeLockHeld());
        // A second start must take the lock again and recreate the deleted channel, so closing is
        // not permanent.
        launch();
        assertTrue(wakeLockHeld());
        assertNotNull(manager.getNotificationChannel(Constant.CHANNEL_ONE_ID));
    }
}
