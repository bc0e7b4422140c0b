/*
 * Checks the playback service's life. Started through AutoStartService.start, it must run in the
 * foreground as media playback, ask to be restarted, and post an ongoing notification on its own
 * channel that opens MainActivity. Removing the app's task must make it stop itself, and a later
 * boot broadcast is then expected to schedule no launch alarm, the same outcome BootTest gets
 * after markUserExit.
 */
package com.gardatia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class AutoStartServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void playsInTheForegroundUntilTheTaskIsRemoved() {
        AutoStartService.start(app);
        // Under Robolectric start only records the intent; building the service from it is what
        // runs onCreate.
        Intent started = shadowOf(app).getNextStartedService();
        AutoStartService service = Robolectric.buildService(AutoStartService.class, started)
                .create().get();

        ShadowService shadow = shadowOf(service);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
                service.getForegroundServiceType());
        // START_STICKY asks the system to recreate the service after killing it.
        assertEquals(Service.START_STICKY, service.onStartCommand(started, 0, 1));
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel(AutoStartService.CHANNEL_ID));
        Notification notification = shadow.getLastForegroundNotification();
        assertEquals(AutoStartService.NOTIF_ID, shadow.getLastForegroundNotificationId());
        assertEquals(AutoStartService.CHANNEL_ID, notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The notification's tap target is read back from its PendingIntent.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent)
                .getSavedIntent().getComponent().getClassName());

        service.onTaskRemoved(new Intent());

        assertTrue(shadow.isStoppedBySelf());
        // A fresh boot schedules a launch in BootTest, so an empty alarm list here shows the task
        // removal turned that launch off.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }
}
