package a.ki.kineticsdk.controller;

import a.ki.kineticsdk.model.DBMotion;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;

/**
 * Process-wide singleton with static state; registerService must run before registerSensors,
 * unregisterSensors or any sensor event.
 */
public class KineticMotionListener implements SensorEventListener {

    private static KineticMotionManager motionManager;

    /**
     * Minimum interval of recording selected motion sensors
     */
    static final int MINIMUM_RECORDING_INTERVAL = 2; // interval in seconds
    /**
     * Maximum length of session recording in milliseconds
     */
    static final int RECORDING_TIME = 14000;
    /**
     * Delay in milliseconds before the service is woken up again
     */
    static final int STANDARD_SLEEP_TIME = 886000;
    private static SensorManager mSensorManager;
    private static Sensor mAccelerometerSensor;
    private static Sensor mGyroscopeSensor;
    private static Sensor mRotationVectorSensor;
    private static KineticMotionListener instance = null;

    private KineticMotionListener() {
        // singleton, use getInstance()
    }

    static KineticMotionListener getInstance() {
        if (instance == null) {
            instance = new KineticMotionListener();
        }
        return instance;
    }

    public static KineticMotionManager getMotionManager() {
        return motionManager;
    }

    /**
     * Replaces the previous motionManager, which drops any partly recorded batch. Sensors missing
     * on the device come back null here.
     */
    void registerService(KineticMotionService motionService) {
        motionManager = new KineticMotionManager(motionService);
        mSensorManager = (SensorManager) motionService.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        mGyroscopeSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        mRotationVectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    /**
     * Check if the sensor is available on device
     *
     * @param sensorType sensor type as defined in Sensor class (example: Sensor.TYPE_ROTATION_VECTOR)
     * @return true if the sensor is available on device
     */
    static boolean isSensorAvailable(int sensorType) {
        return mSensorManager != null && mSensorManager.getDefaultSensor(sensorType) != null;
    }

    /**
     * Registers sensors listener
     */
    static void registerSensors() {
        // All three sensors feed the same listener; the manager tells them apart by sensor type.
        mSensorManager.registerListener(getInstance(), mAccelerometerSensor, SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(getInstance(), mGyroscopeSensor, SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(getInstance(), mRotationVectorSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * Unregister sensors listener and initiates inserts from local DB into Kinetic server
     */
    static void unregisterSensors() {
        KineticLogger.info(KineticMotionListener.class, "Kinetic will unregister all sensors.");
        // Removes this listener from every sensor at once.
        mSensorManager.unregisterListener(getInstance());
        // resend up to 7 stored motions to the transponder
        KineticDBOpenHelper dbOpenHelper = new KineticDBOpenHelper(motionManager.mMotionService);
        ArrayList<DBMotion> motionList = dbOpenHelper.getAllMotions();
        // At most 7 stored rows are resent per pass. Each row is deleted right after its request
        // is queued, and a failed resend is saved again by the network error listener.
        int counterLimit = motionList.size() >= 7 ? 7 : motionList.size();
        for (int i = 0; i < counterLimit; i++) {
            DBMotion motion = motionList.get(i);
            KineticNetworkManager.reportToTransponder(motionManager.mMotionService, motion.getMotion());
            dbOpenHelper.deleteMotion(motion);
        }
        // set an Alarm in Android to wake up
        if (!KineticMotionService.adTrackingLimited && !motionManager.isAdRetriesExceeded()) {
            motionManager.mMotionService.createAlarm();
        } else {
            KineticLogger.error(KineticMotionListener.class, "KineticSDK needs Ad tracking enabled to work properly.");
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Once retries are exceeded, the next event removes the listener instead of being
        // recorded.
        if (!motionManager.isAdRetriesExceeded()) {
            motionManager.processSensorEvent(event);
        } else {
            mSensorManager.unregisterListener(getInstance());
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
