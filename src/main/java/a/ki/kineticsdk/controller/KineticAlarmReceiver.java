/*
 * Wakes the motion service again after a fixed sleep, choosing the mechanism by API level. Below
 * 21, createAlarm sets a one-shot RTC_WAKEUP alarm that broadcasts back to this receiver, and
 * onReceive then starts KineticMotionService under a brief partial wake lock. On 21 and later,
 * createAlarm schedules a job for KineticScheduledJobService instead, so onReceive there only
 * logs.
 */
package a.ki.kineticsdk.controller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

public class KineticAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT < 21) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The wake lock is held only for the startService call, then released.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KineticSDK");
            wl.acquire();

            Intent myIntent = new Intent(context, KineticMotionService.class);
            context.startService(myIntent);

            wl.release();
        } else {
            KineticLogger.info(KineticAlarmReceiver.class, "Testing onReceive for Android(21+)");
        }
    }

    public void createAlarm(Context context) {
        if (Build.VERSION.SDK_INT < 21) {
            KineticLogger.info(KineticAlarmReceiver.class, "Alarm created for Android(21-)");
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(context, KineticAlarmReceiver.class);
            // With request code 0 and no flags, repeated calls match the same pending intent, so a
            // new alarm replaces an earlier pending one instead of adding another.
            PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
            // Fires STANDARD_SLEEP_TIME (886000 ms) after the current wall-clock time and wakes
            // the device if it is asleep.
            alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + KineticMotionListener.STANDARD_SLEEP_TIME, alarmPendingIntent);
        } else {
            KineticLogger.info(KineticAlarmReceiver.class, "Alarm created for Android(21+)");

            ComponentName serviceComponent = new ComponentName(context, KineticScheduledJobService.class);
            // The job id is fixed at 0, so scheduling again replaces any pending job with that id.
            JobInfo.Builder builder = new JobInfo.Builder(0, serviceComponent);
            builder.setMinimumLatency(KineticMotionListener.STANDARD_SLEEP_TIME); // wait at least
            // With 886000 ms the job runs between 886000 and 1772000 ms from now, and the deadline
            // forces a run even if the network requirement is still unmet.
            builder.setOverrideDeadline(2 * KineticMotionListener.STANDARD_SLEEP_TIME); // maximum delay
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY); // require any network type
            builder.setRequiresDeviceIdle(false); // device doesn't need to be idle
            builder.setRequiresCharging(false); // we don't care if the device is charging or not
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(builder.build());
        }
    }
}
