/*
 * Checks the two wake-up paths. The job service restarts KineticMotionService and releases the
 * sensors when stopped. Below API 21 an alarm reaches KineticAlarmReceiver, which starts the
 * service and lets its wake lock go.
 */
package a.ki.kineticsdk.controller;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KineticScheduledJobServiceTest {

    @Test
    public void jobRestartsTheServiceAndItsStopReleasesTheSensors() throws Exception {
        Host.start(true, false);
        KineticScheduledJobService job = Robolectric.buildService(KineticScheduledJobService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices(); // the advertising id binding

        // true tells the job scheduler the work goes on after onStartJob returns; the start is
        // read back from Robolectric's record of started services.
        assertTrue(job.onStartJob(null));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(KineticMotionService.class.getName(), started.getComponent().getClassName());

        job.onStopJob(null);
        assertFalse(Host.sensors().hasListener(KineticMotionListener.getInstance()));
    }

    @Test
    public void belowApi21AnAlarmStartsTheServiceUnderAWakeLock() {
        Application application = RuntimeEnvironment.getApplication();
        AlarmManager alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is faked as 19 to take the alarm path, and restored in finally so later tests
        // see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            new KineticAlarmReceiver().createAlarm(application);
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
            assertTrue(alarm.getTriggerAtMs() >= System.currentTimeMillis() + 880000);
            Intent wakeUp = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(KineticAlarmReceiver.class.getName(), wakeUp.getComponent().getClassName());

            // Calling onReceive with the saved intent acts as the alarm going off.
            new KineticAlarmReceiver().onReceive(application, wakeUp);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        // Read after the finally; the started service was already recorded during onReceive.
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(KineticMotionService.class.getName(), started.getComponent().getClassName());
        // The latest wake lock is no longer held, so the receiver releases it once the service is
        // started.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
