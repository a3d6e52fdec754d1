/*
 * Runs a full 14 s session with changing sensor readings and prints what an app would see. That is
 * the advertiser id, how many motion broadcasts arrived with the last one's acceleration, and the
 * wake-up job's timing window.
 */
package a.ki.kineticsdk.controller;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the library as an app would, with Robolectric as the host and the stand-ins from stubs/:
 * mvn -B test -Dtest=KineticSdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class KineticSdkExample {

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        final List<Intent> broadcasts = new ArrayList<>();
        // Not exported, so the receiver takes only the app's own broadcasts.
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(KineticMotionService.MOTION_DETECTED_ACTION), Context.RECEIVER_NOT_EXPORTED);

        Host.start(true, false);
        Host.feed(14300, i -> {
            // At the 20 ms pace t is close to seconds since the start, so the readings swing
            // smoothly; frame 50 gives t = 1.
            float t = i / 50f;
            Host.frame(new float[]{(float) Math.sin(t), (float) Math.cos(t), 0.1f},
                    new float[]{0f, 0f, (float) Math.sin(t / 8)},
                    new float[]{(float) Math.cos(3 * t), 0.2f * (float) Math.sin(t), 0.5f});
        });
        // Waiting and idling once more lets the last posts and broadcasts be delivered before the
        // results are read.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("advertiser id: " + KineticMotionService.getAdvertiserId());
        // Throws if no broadcast came, which fails the run.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        System.out.println(broadcasts.size() + " MOTION_DETECTED broadcasts, the last with acceleration "
                + last.getFloatExtra(KineticMotionService.ACCELERATION_X, 0) + ", "
                + last.getFloatExtra(KineticMotionService.ACCELERATION_Y, 0) + ", "
                + last.getFloatExtra(KineticMotionService.ACCELERATION_Z, 0));
        // Job 0 is the wake-up scheduled when the session ended.
        JobInfo job = ((JobScheduler) application.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(0);
        System.out.println("wake-up: job " + job.getId() + " for " + job.getService().getShortClassName()
                + " in " + job.getMinLatencyMillis() + " to " + job.getMaxExecutionDelayMillis() + " ms");
    }
}
