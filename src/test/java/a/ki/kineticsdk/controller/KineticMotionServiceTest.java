/*
 * Drives KineticMotionService through Host: starting, recording and uploading frames, broadcasting
 * them, ending a session, limited ad tracking, binding and the job scheduled on destroy. It also
 * checks the timing rules that decide when a frame counts.
 */
package a.ki.kineticsdk.controller;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.IBinder;

import com.android.volley.NetworkDispatcher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KineticMotionServiceTest {

    @Test
    public void startListensToTheSensorsAndReadsTheAdvertisingId() throws Exception {
        KineticMotionService service = Host.start(true, false);

        assertEquals(Host.playServices.id, KineticMotionService.getAdvertiserId());
        for (Sensor sensor : new Sensor[]{Host.gyroscope, Host.rotationVector, Host.acceleration}) {
            assertTrue(Host.sensors().hasListener(KineticMotionListener.getInstance(), sensor));
        }
        // A later start command with a null intent and start id 2 still gets START_STICKY.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
    }

    @Test
    public void recordedFramesAreUploaded() throws Exception {
        Host.start(true, false);
        long dispatchers = dispatchers();
        // At the 20 ms pace 4.2 s gives up to about 210 frames, enough for a batch of 32 or more
        // lines.
        Host.feed(4200, i -> Host.frame());
        // the posts share one request queue, whose four dispatchers start with the first post
        assertTrue(dispatchers() - dispatchers <= 4);

        JSONObject batch = Host.collector.batches.poll(10, TimeUnit.SECONDS);
        assertNotNull(batch);
        assertEquals(Host.playServices.id, batch.getString("advertiserId"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), batch.getString("appId"));
        String[] lines = batch.getString("motion").split("\\R");
        assertTrue(lines.length >= 32);
        // endsWith skips the timestamp. The rest is RATE, ROTATION and ACCELERATION rounded to
        // five places, with the rotation written as a 270 degree alpha angle, then orientation 1.
        assertTrue(lines[0], lines[0].endsWith(",0.12346,-0.98765,0.50000,270.00000,0.00000,0.00000,1.23457,-2.34568,9.80665,1"));
        // The recorded list holds fewer frames than the batch carried, so frames sent are not kept
        // growing there.
        assertTrue(KineticMotionListener.getMotionManager().getRecordedMotion().size() < lines.length);
    }

    @Test
    public void framesPastTheTwentiethAreBroadcast() throws Exception {
        Host.start(true, false);
        for (int i = 0; i < 22; i++) {
            Host.frame();
        }

        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // 22 frames give two broadcasts, for the 21st and the 22nd.
        assertEquals(2, broadcasts.size());
        Intent last = broadcasts.get(1);
        assertEquals(KineticMotionService.MOTION_DETECTED_ACTION, last.getAction());
        // A delta of 0 means the extras carry values already rounded, 1.234567 arriving as
        // 1.23457.
        assertEquals(1.23457f, last.getFloatExtra(KineticMotionService.ACCELERATION_X, 0), 0);
        assertEquals(-2.34568f, last.getFloatExtra(KineticMotionService.ACCELERATION_Y, 0), 0);
        assertEquals(9.80665f, last.getFloatExtra(KineticMotionService.ACCELERATION_Z, 0), 0);
    }

    @Test
    public void sessionEndsAfterFourteenSeconds() throws Exception {
        Host.start(true, false);
        // 14.2 s of frames runs past the 14 s session, after which the listener is gone and job 0
        // is pending.
        Host.feed(14200, i -> Host.frame());

        assertFalse(Host.sensors().hasListener(KineticMotionListener.getInstance()));
        assertNotNull(jobScheduler().getPendingJob(0));
        // the batch that ends the session is the one whose last frame is 14 s past its start
        long span;
        do {
            // poll gives null after 10 s if no batch reaches 14 s, and the next line then throws,
            // failing the test.
            JSONObject batch = Host.collector.batches.poll(10, TimeUnit.SECONDS);
            String[] lines = batch.getString("motion").split("\\R");
            span = Long.parseLong(lines[lines.length - 1].split(",")[0]) - batch.getLong("startTimestamp");
        } while (span < 14000);
    }

    @Test
    public void limitedAdTrackingDropsFramesUntilCollectionStops() throws Exception {
        Host.start(true, true);
        assertTrue(KineticMotionService.adTrackingLimited);
        assertEquals(Host.NO_ID, KineticMotionService.getAdvertiserId());

        for (int i = 0; i < 200; i++) {
            Host.frame();
        }
        // None of the 200 frames is recorded and the sensors are released, and destroy afterwards
        // schedules no job.
        assertTrue(KineticMotionListener.getMotionManager().getRecordedMotion().isEmpty());
        assertFalse(Host.sensors().hasListener(KineticMotionListener.getInstance()));
        Host.controller.destroy();
        assertNull(jobScheduler().getPendingJob(0));
    }

    @Test
    public void bindingGivesTheService() throws Exception {
        KineticMotionService service = Host.start(true, false);

        IBinder binder = service.onBind(new Intent(RuntimeEnvironment.getApplication(), KineticMotionService.class));
        assertSame(service, ((KineticMotionService.LocalBinder) binder).getService());
    }

    @Test
    public void destroyReleasesTheSensorsAndSchedulesTheWakeUp() throws Exception {
        Host.start(true, false);
        Host.controller.destroy();

        assertFalse(Host.sensors().hasListener(KineticMotionListener.getInstance()));
        JobInfo job = jobScheduler().getPendingJob(0);
        assertEquals(KineticScheduledJobService.class.getName(), job.getService().getClassName());
        // The job may run from 886000 ms on and must by 1772000 ms, twice that.
        assertEquals(886000, job.getMinLatencyMillis());
        assertEquals(1772000, job.getMaxExecutionDelayMillis());
    }

    // the rules that frames rest on

    @Test
    public void gapOverThreeHundredMillisDropsTheBatch() throws Exception {
        Host.start(true, false);
        for (int i = 0; i < 5; i++) {
            Host.frame();
        }
        assertEquals(5, KineticMotionListener.getMotionManager().getRecordedMotion().size());
        Thread.sleep(350);
        // a frame's time is taken when it is begun, so the gap shows in the second frame after it
        Host.frame();
        Host.frame();
        assertTrue(KineticMotionListener.getMotionManager().getRecordedMotion().isEmpty());
    }

    @Test
    public void withoutRotationVectorGyroscopeAndAccelerationCompleteAFrame() throws Exception {
        Host.start(false, false);
        Host.frame();
        // Each frame here is only a gyroscope and an acceleration reading, since Host.frame skips
        // the absent rotation vector.
        Host.frame();
        assertEquals(2, KineticMotionListener.getMotionManager().getRecordedMotion().size());
    }

    private static long dispatchers() {
        // Counts live Volley NetworkDispatcher threads in the JVM; taken before and after feeding
        // to see how many request queues were started.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    private static JobScheduler jobScheduler() {
        return (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }
}
