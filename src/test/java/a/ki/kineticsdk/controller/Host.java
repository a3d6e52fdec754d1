/*
 * Sets up each test's environment: a Collector HTTP server on a free loopback port whose URL goes
 * into a system property, an AdvertisingIdService registered for the Play services binding, the
 * sensors, and a KineticMotionService started through Robolectric. The sensors are the gyroscope,
 * linear acceleration and an optional rotation vector. Tests call start first, then send readings
 * with frame or feed, and wait with idleUntil, which idles the main looper so bindings, broadcasts
 * and Volley answers get delivered. The static fields hold what the last start made, so tests read
 * the sensors, controller and Play services object from here.
 */
package a.ki.kineticsdk.controller;

import a.ki.kineticsdk.model.MotionModel;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import collector.Collector;
import playservices.AdvertisingIdService;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that the tests and the example share: the collector and Play services stand-ins
 * from stubs/, the sensors in Robolectric's sensor manager, and a started KineticMotionService.
 */
class Host {

    static final String NO_ID = "00000000-0000-0000-0000-000000000000";
    /**
     * These come back in the CSV rounded to five places, 0.1234567 as 0.12346.
     */
    static final float[] RATE = {0.1234567f, -0.9876543f, 0.5f};
    static final float[] ROTATION = {0f, 0f, 0.70710677f}; // 90 degrees about z
    static final float[] ACCELERATION = {1.234567f, -2.345678f, 9.80665f};

    /**
     * Static initialisers run in text order, so PORT is set before startCollector reads it.
     */
    static final int PORT = freePort();
    static Collector collector = startCollector();
    static AdvertisingIdService playServices;
    static ServiceController<KineticMotionService> controller;
    static Sensor gyroscope, rotationVector, acceleration;

    private static int freePort() {
        // Binding port 0 lets the system choose a free port; the socket is closed again so the
        // collector can bind that number.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Starts the collector on PORT and points the library at it.
     */
    static Collector startCollector() {
        try {
            Collector started = Collector.start(PORT);
            System.setProperty("kinetic.collector.url", started.url());
            return started;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static ShadowSensorManager sensors() {
        return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    /**
     * Adds the sensors, registers the Play services stand-in, starts the service as an app would
     * and waits for its advertising-id lookup.
     */
    static KineticMotionService start(boolean withRotationVector, final boolean limitAdTracking) throws InterruptedException {
        gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        acceleration = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        rotationVector = withRotationVector ? ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR) : null;
        sensors().addSensor(gyroscope);
        sensors().addSensor(acceleration);
        if (withRotationVector) {
            sensors().addSensor(rotationVector);
        }
        playServices = AdvertisingIdService.register(RuntimeEnvironment.getApplication());
        playServices.limitAdTracking = limitAdTracking;
        // idleUntil below waits for the id to differ from NO_ID, so resetting it makes the wait
        // see this start's lookup and not an earlier test's.
        MotionModel.setAdvertiserId(NO_ID);
        // Cleared so each test polls only the batches it caused.
        collector.batches.clear();
        // each test is a new process: a queue kept from an earlier test waits on answers that
        // Robolectric dropped with that test's main looper
        ReflectionHelpers.setStaticField(KineticNetworkManager.class, "requestQueue", null);

        controller = Robolectric.buildService(KineticMotionService.class).create().startCommand(0, 1);
        // With ad tracking limited the id stays NO_ID, so the wait is on the adTrackingLimited
        // flag instead.
        idleUntil(() -> limitAdTracking ? KineticMotionService.adTrackingLimited
                : !NO_ID.equals(KineticMotionService.getAdvertiserId()));
        return controller.get();
    }

    /**
     * Sends one reading of each sensor there is.
     */
    static void frame(float[] rate, float[] rotation, float[] linearAcceleration) {
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, rate).build());
        if (rotationVector != null) {
            sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotationVector, rotation).build());
        }
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(acceleration, linearAcceleration).build());
    }

    static void frame() {
        frame(RATE, ROTATION, ACCELERATION);
    }

    /**
     * Sends frames (the i-th made by sendFrame) at a 20 ms pace for the given time, idling the
     * main looper as it goes.
     */
    static void feed(long millis, IntConsumer sendFrame) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The end is wall-clock time, so the frame count depends on how long each idle takes; 4200
        // ms gives at most about 210.
        for (int i = 0; System.currentTimeMillis() < end; i++) {
            sendFrame.accept(i);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Idles the main looper, which delivers bindings and Volley's answers, until the condition
     * holds; fails after 10 s.
     */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of idling plus a 10 ms sleep; the assert checks once more, so a
        // condition met on the last round still passes.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
