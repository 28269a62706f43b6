/*
 * Runs the app once as a program, not as a check: it asserts nothing and prints what it finds.
 * Message and image come from system properties, with defaults. It starts the activity and then
 * the service from the intent the activity queued, and calls every notifier with the same message.
 * It stores the image path before asking for a gallery scan, then prints the shade, the wake lock
 * and the scanner paths. Last it closes the activity and the service and prints the lock and
 * channel state again.
 */
package io.DorveTra.App;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The start: runs the app with Robolectric as its Android host and does the Qt side's calls.
 * mvn -B test -Dtest=Launch -Dmessage="…" -Dimage=/some/picture.png
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() {
        String message = System.getProperty("message", "hello");
        String image = System.getProperty("image", "/sdcard/Pictures/picture.png");
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        ActivityController<NotificationClient> activity = Robolectric.buildActivity(NotificationClient.class).setup();
        // Unlike the tests, startCommand runs too, so the service also gets onStartCommand as
        // after a real start.
        ServiceController<ELServiceWlink> service =
                Robolectric.buildService(ELServiceWlink.class, shadowOf(app).getNextStartedService())
                        .create().startCommand(0, 1);

        // Each notifier posts under its own id, so the same message appears in six separate
        // entries.
        ELServiceWlink.notify(message);
        ELServiceWlink.onlinenotify(message);
        ELServiceWlink.offlinenotify(message);
        ELServiceWlink.usermsg(message);
        ELServiceWlink.classmsg(message);
        ELServiceWlink.systemnotify(message);
        // The path must be stored before the scan; in the other order the scan would use the
        // default path.
        ELServiceWlink.saveImageToGallerys(image);
        ELServiceWlink.saveImageToGallery(app);

        System.out.println("== notifications in the shade");
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification n = posted.getNotification();
            // getShortClassName drops the package part when the class lies in the component's
            // package.
            String tap = shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName();
            System.out.println("id " + posted.getId() + ", channel " + n.getChannelId()
                    + ", title " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ", text " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + ", tap opens " + tap);
        }
        System.out.println("wake lock held: " + wakeLockHeld());
        System.out.println("media scanner paths: " + ShadowMediaScannerConnection.getSavedPaths());

        // Destroying the activity stops the service and deletes the channel; destroying the
        // service then releases the lock, which the lines below report.
        activity.destroy();
        service.destroy();
        System.out.println("== closed");
        System.out.println("wake lock held: " + wakeLockHeld());
        System.out.println("channel " + Constant.CHANNEL_ONE_ID + " remains: "
                + (manager.getNotificationChannel(Constant.CHANNEL_ONE_ID) != null));
    }

    /**
     * Only the latest wake lock counts; with none created the result is false.
     */
    private static boolean wakeLockHeld() {
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        return lock != null && lock.isHeld();
    }
}
