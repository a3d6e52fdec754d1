package a.ki.kineticsdk.controller;

import a.ki.kineticsdk.model.MotionModel;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Merges gyroscope, rotation vector and linear acceleration readings into one MotionModel per
 * frame. Frames are batched as CSV lines and each batch is uploaded.
 */
public class KineticMotionManager {

    /**
     * Number of frames recorded before motion broadcasts are sent
     */
    private static final int WINDOW_SIZE = 20;
    /**
     * Number of retries to read AAID from Google Play
     */
    private static final int GAID_RETRIES = 200;

    private long mStartTimestamp;
    private MotionModel mLastMotion;
    private ArrayList<MotionModel> mRecordedMotion;
    private Display mDisplayConfiguration;
    KineticMotionService mMotionService;
    private String applicationId;
    private int advertiserRetries;
    private boolean mAdRetriesExceeded;

    private long frame;

    private float[] rotationMatrix;
    private float[] orientationValues;

    private double azimuth, pitch, roll;
    private StringBuffer stringData;

    KineticMotionManager(KineticMotionService motionService) {
        mMotionService = motionService;
        mDisplayConfiguration = ((WindowManager) mMotionService.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        applicationId = mMotionService.getPackageName();
        mLastMotion = new MotionModel();
        mRecordedMotion = new ArrayList<>();
        stringData = new StringBuffer();
        frame = 1; // helper variable for counting frames
        mStartTimestamp = 0;
        advertiserRetries = 0;
        mAdRetriesExceeded = false;

        rotationMatrix = new float[9];
        orientationValues = new float[3];

        azimuth = 0.0f;
        pitch = 0.0f;
        roll = 0.0f;
    }

    /**
     * Returns the value as a float rounded to 5 decimal places
     *
     * @param unformattedFloat float value of any length
     * @return the same float value rounded to 5 decimals
     */
    private float getTruncatedFloat(double unformattedFloat) {
        // Locale.ENGLISH keeps '.' as the decimal separator, so parseFloat works in any device
        // locale; 0.1234567 becomes 0.12346.
        return Float.parseFloat(String.format(Locale.ENGLISH, "%.5f", unformattedFloat));
    }

    /**
     * Transforms the angle in radians into degrees
     *
     * @param orientation original orientation in radians between -PI and +PI
     * @return 0-360 degrees angle according to input radians angle
     */
    private double calculateAngleInDegrees(float orientation) {
        // Adding 360 before the modulo maps negative angles into range: -90 rad-derived degrees
        // give 270, and 90 stays 90.
        return (Math.toDegrees(orientation) + 360) % 360;
    }

    /**
     * Finds the time between the last saved motion and current motion
     *
     * @param motionModel currently processed motion
     * @return the time in milliseconds between the last saved and new motion
     */
    private long currentDelta(MotionModel motionModel) {
        // Zero while nothing is recorded, so the first frame of a batch never counts as a gap.
        if (mRecordedMotion.size() >= 1) {
            return motionModel.getTimestamp() - mRecordedMotion.get(mRecordedMotion.size() - 1).getTimestamp();
        }
        return 0;
    }

    /**
     * Total time (in milliseconds) between starting and finishing recording of current session
     *
     * @return total time between motion detection started and current recorded motion
     */
    private long totalRecordingTime() {
        // Spans the whole session across batches, because mStartTimestamp survives clearRecords
        // and is reset only when a session ends.
        if (mRecordedMotion.size() >= 1) {
            return mRecordedMotion.get(mRecordedMotion.size() - 1).getTimestamp() - mStartTimestamp;
        }
        return 0;
    }

    /**
     * Total time in milliseconds between first recorded motion and current recorded motion
     *
     * @return total time between motion first recorded and last recorded motion
     */
    private long totalQueueTime() {
        // Needs at least two frames and covers only the current batch.
        if (mRecordedMotion.size() >= 2) {
            return mRecordedMotion.get(mRecordedMotion.size() - 1).getTimestamp() - mRecordedMotion.get(0).getTimestamp();
        }
        return 0;
    }

    /**
     * Looks up Volley at run time so that a missing dependency is logged here.
     */
    private boolean networkServicesAvailable() {
        try {
            Class.forName("com.android.volley.Request");
            return true;
        } catch (ClassNotFoundException e) {
            KineticLogger.error(KineticMotionManager.class, "com.android.volley:volley:1.0.0 missing from gradle file, KineticSDK needs Volley to work properly.");
            return false;
        }
    }

    /**
     * Main gateway between sensors and Kinetic SDK
     *
     * @param event Data read from sensors
     */
    void processSensorEvent(SensorEvent event) {
        if (!mAdRetriesExceeded) {
            // Each event fills one part of mLastMotion; a frame is handled only once all required
            // parts are set.
            switch (event.sensor.getType()) {
                case Sensor.TYPE_GYROSCOPE:
                    mLastMotion.setAlpha(getTruncatedFloat(event.values[0]));
                    mLastMotion.setBeta(getTruncatedFloat(event.values[1]));
                    mLastMotion.setGamma(getTruncatedFloat(event.values[2]));
                    mLastMotion.rotationRateCompleted = true;
                    break;
                case Sensor.TYPE_ROTATION_VECTOR:
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                    // getOrientation fills orientationValues with azimuth, pitch and roll in
                    // radians, and each one is turned into 0-360 degrees.
                    azimuth = calculateAngleInDegrees(SensorManager.getOrientation(rotationMatrix, orientationValues)[0]);
                    pitch = calculateAngleInDegrees(SensorManager.getOrientation(rotationMatrix, orientationValues)[1]);
                    roll = calculateAngleInDegrees(SensorManager.getOrientation(rotationMatrix, orientationValues)[2]);
                    mLastMotion.setAlphaAngle(getTruncatedFloat(azimuth));
                    mLastMotion.setBetaAngle(getTruncatedFloat(pitch));
                    mLastMotion.setGammaAngle(getTruncatedFloat(roll));
                    mLastMotion.rotationCompleted = true;
                    break;
                case Sensor.TYPE_LINEAR_ACCELERATION:
                    mLastMotion.setAccelerationX(getTruncatedFloat(event.values[0]));
                    mLastMotion.setAccelerationY(getTruncatedFloat(event.values[1]));
                    mLastMotion.setAccelerationZ(getTruncatedFloat(event.values[2]));
                    mLastMotion.accelerationCompleted = true;
                    break;
            }
            // Without a rotation vector sensor, gyroscope and acceleration alone complete a frame;
            // && binds tighter than ||.
            if (mLastMotion.isComplete() || !KineticMotionListener.isSensorAvailable(Sensor.TYPE_ROTATION_VECTOR) && mLastMotion.isCompleteWithoutAngles()) {
                // The first complete frame of a session sets the session start.
                if (mStartTimestamp == 0)
                    mStartTimestamp = new Date().getTime();

                // orientation 0 for rotated displays (90 or 270 degrees), otherwise 1
                int rotation = mDisplayConfiguration.getRotation();
                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                    mLastMotion.setOrientation(0);
                } else {
                    mLastMotion.setOrientation(1);
                }

                // While ad tracking is limited, the advertiser id keeps its previous value.
                if (!KineticMotionService.adTrackingLimited) {
                    MotionModel.setAdvertiserId(KineticMotionService.getAdvertiserId());
                }
                MotionModel.setAppId(applicationId);

                // A gap over 300 ms between frames, or the all-zero advertiser id, drops the frame
                // and the whole current batch. Each frame seen with the all-zero id is one retry,
                // and after 200 (GAID_RETRIES) processing stops for good.
                if (currentDelta(mLastMotion) > 300 || MotionModel.getAdvertiserId().equalsIgnoreCase("00000000-0000-0000-0000-000000000000")) {
                    if (MotionModel.getAdvertiserId().equalsIgnoreCase("00000000-0000-0000-0000-000000000000")) {
                        advertiserRetries++;
                        if (advertiserRetries >= GAID_RETRIES) {
                            mAdRetriesExceeded = true;
                        }
                    }
                    clearRecords();
                    return;
                }

                mRecordedMotion.add(mLastMotion);
                // Lines are joined by the platform line separator, with none before the first.
                if (!stringData.toString().equalsIgnoreCase("")) {
                    stringData.append(System.getProperty("line.separator"));
                }
                stringData.append(mLastMotion.encodeCSVNoHeaders());
                // Once RECORDING_TIME (14000 ms) has passed since the session start, sensors are
                // released, the last batch is sent and the session start is cleared.
                if (totalRecordingTime() >= KineticMotionListener.RECORDING_TIME) {
                    KineticMotionListener.unregisterSensors();
                    // start last connection
                    if (networkServicesAvailable()) {
                        KineticLogger.info(KineticMotionManager.class, "Last connection started.");
                        KineticNetworkManager.reportToTransponder(mMotionService.getBaseContext(), MotionModel.encodeJsonWithCSV(stringData.toString(), mStartTimestamp));
                    }

                    clearRecords();
                    mStartTimestamp = 0;
                } else {
                    long totalTime = totalQueueTime();
                    long interval = 1000L * KineticMotionListener.MINIMUM_RECORDING_INTERVAL;
                    // at least 80% of the samples expected at one every 50 ms
                    int requestLimit = (int) (interval / 50L * 0.8f);
                    // A batch is sent once it spans at least 2 s and holds at least 32 frames.
                    if (totalTime >= interval && mRecordedMotion.size() >= requestLimit) {
                        if (networkServicesAvailable()) {
                            KineticLogger.info(KineticMotionManager.class, "Connection started.");
                            KineticNetworkManager.reportToTransponder(mMotionService.getBaseContext(), MotionModel.encodeJsonWithCSV(stringData.toString(), mStartTimestamp));
                        }
                        clearRecords();
                    }
                }
                // frame restarts at 1 with every cleared batch, so broadcasts begin only after
                // more than 20 complete frames since the last clear.
                if (frame++ > WINDOW_SIZE) {
                    Intent intent = new Intent();
                    intent.setAction(KineticMotionService.MOTION_DETECTED_ACTION);
                    intent.putExtra(KineticMotionService.ACCELERATION_X, mLastMotion.getAccelerationX());
                    intent.putExtra(KineticMotionService.ACCELERATION_Y, mLastMotion.getAccelerationY());
                    intent.putExtra(KineticMotionService.ACCELERATION_Z, mLastMotion.getAccelerationZ());
                    mMotionService.sendBroadcast(intent);
                }

                // A new instance per frame is needed because the previous one stays referenced in
                // mRecordedMotion.
                mLastMotion = new MotionModel();
            }
        }
    }

    private void clearRecords() {
        frame = 1;
        mRecordedMotion.clear();
        // capacity() is never below length(), and delete clamps the end to length, so this empties
        // the buffer.
        stringData.delete(0, stringData.capacity());
    }

    /**
     * Helper method if you need to send current recorded motion anywhere else
     *
     * @return temporary collection of all recorded motions
     */
    public ArrayList<MotionModel> getRecordedMotion() {
        // Returns the live list, which clearRecords empties.
        return mRecordedMotion;
    }

    /**
     * Check if number of retries to read Ad ID satisfied
     *
     * @return true if Ad retries exceeded
     */
    boolean isAdRetriesExceeded() {
        return mAdRetriesExceeded;
    }
}
