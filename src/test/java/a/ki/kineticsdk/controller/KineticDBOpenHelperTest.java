/*
 * Checks the offline store. A post that fails is saved as a row and sent again when the service is
 * destroyed. The table keeps a bounded number of rows and resends them in fixed-size groups.
 */
package a.ki.kineticsdk.controller;

import a.ki.kineticsdk.model.MotionModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class KineticDBOpenHelperTest {

    @Test
    public void failedPostIsKeptAndResentWhenSensorsAreReleased() throws Exception {
        KineticMotionService service = Host.start(true, false);
        final KineticDBOpenHelper db = new KineticDBOpenHelper(service);
        String batch = MotionModel.encodeJsonWithCSV("1,0,0,0,0,0,0,0,0,0,1", 1);

        // Stopping the collector makes the post fail; the finally starts a new one on the same
        // PORT so the resend on destroy can reach it.
        Host.collector.stop();
        try {
            KineticNetworkManager.reportToTransponder(service, batch);
            Host.idleUntil(() -> db.getCount() == 1);
        } finally {
            Host.collector = Host.startCollector();
        }
        Host.controller.destroy();

        assertEquals(0, db.getCount());
        JSONObject resent = Host.collector.batches.poll(10, TimeUnit.SECONDS);
        assertEquals(batch, resent.toString());
    }

    @Test
    public void keepsAtMostOneRowPastAHundredAndResendsSevenAtATime() throws Exception {
        KineticMotionService service = Host.start(true, false);
        KineticDBOpenHelper db = new KineticDBOpenHelper(service);
        for (int i = 0; i < 105; i++) {
            db.saveMotion(MotionModel.encodeJsonWithCSV(i + ",0,0,0,0,0,0,0,0,0,1", 1));
        }
        // Of 105 saves 101 rows remain, and destroy sends seven of them: 101 minus 7 leaves 94.
        assertEquals(101, db.getCount());

        Host.controller.destroy();
        assertEquals(94, db.getCount());
        Host.idleUntil(() -> Host.collector.batches.size() == 7);
    }
}
