/*
 * Checks the boot path from broadcast to launch. A boot broadcast is expected to set one wake-up
 * alarm 20 s later for LaunchActivity, carrying a boot-session extra, unless the user has exited,
 * in which case the boot cancels the alarm. The launch must open MainActivity only the first time
 * a given intent arrives and must finish every time. broadcast idles the main looper so the
 * receiver has run before the alarm manager is read.
 */
package com.gardatia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Boot scheduling and boot launch, from the broadcasts the manifest registers BootReceiver for. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ScheduledAlarm bootAlarm() {
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        return shadowOf(alarms).peekNextScheduledAlarm();
    }

    @Test
    public void bootSchedulesOneLaunchForTheSessionAndOtherActionsNothing() {
        // A package-replaced intent delivered straight to the receiver schedules nothing.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        ScheduledAlarm alarm = bootAlarm();

        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // Robolectric's clock does not move during idle(), so the trigger is exactly 20 000 ms
        // past the current elapsed time.
        assertEquals(SystemClock.elapsedRealtime() + 20_000L, alarm.getTriggerAtMs());
        Intent launch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LaunchActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(AutoStartPolicy.BOOT_LAUNCH_ACTION, launch.getAction());
        assertNotNull(launch.getStringExtra(AutoStartPolicy.EXTRA_BOOT_SESSION));
    }

    @Test
    public void bootAfterAUserExitCancelsTheLaunch() {
        // Keeps the first boot's PendingIntent to check afterward that it was cancelled, not
        // merely left unscheduled.
        PendingIntent scheduled = bootAlarm().operation;
        AutoStartPolicy.markUserExit(app, "test");

        // The second boot uses another boot action the receiver is registered for; after the exit
        // it must leave no alarm at all.
        broadcast("android.intent.action.QUICKBOOT_POWERON");

        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(scheduled).isCanceled());
    }

    @Test
    public void bootLaunchOpensMainActivityOnceAndAlwaysFinishes() {
        Intent launch = shadowOf(bootAlarm().operation).getSavedIntent();

        ActivityController<LaunchActivity> first =
                Robolectric.buildActivity(LaunchActivity.class, launch).create();
        Intent opened = shadowOf(first.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(first.get().isFinishing());

        // Same intent a second time: creation opens nothing, yet the activity still finishes, so
        // no empty screen stays open.
        ActivityController<LaunchActivity> replay =
                Robolectric.buildActivity(LaunchActivity.class, launch).create();
        assertNull(shadowOf(replay.get()).getNextStartedActivity());
        assertTrue(replay.get().isFinishing());
    }
}
