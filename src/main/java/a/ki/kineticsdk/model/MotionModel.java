/*
 * Holds one frame's rotation rate, rotation angles, linear acceleration and orientation, filled in
 * through setters. Public flags mark which sensor groups have arrived, so isComplete or
 * isCompleteWithoutAngles can tell when the frame is ready. A finished frame becomes one CSV line.
 * encodeJsonWithCSV wraps a batch of such lines with the advertiser id and app id, which are
 * static and so shared by every frame and batch.
 */
package a.ki.kineticsdk.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.Locale;

/**
 * One frame of merged sensor readings, stamped with the wall-clock time it was created at.
 */
public class MotionModel {
    /**
     * Sent as is in every batch until setAdvertiserId replaces it.
     */
    private static String sAdvertiserId = "00000000-0000-0000-0000-000000000000";
    /**
     * Null until setAppId is called; org.json's put removes a key whose value is null, so batches
     * then carry no appId.
     */
    private static String sAppId;

    public boolean rotationRateCompleted;
    public boolean rotationCompleted;
    public boolean accelerationCompleted;

    private long mTimestamp;
    private float mAlpha, mBeta, mGamma;
    private float mAlphaAngle, mBetaAngle, mGammaAngle;
    private float mAccelerationX, mAccelerationY, mAccelerationZ;
    private int mOrientation;

    public MotionModel() {
        mTimestamp = new Date().getTime();
    }

    public static String getAdvertiserId() {
        return sAdvertiserId;
    }

    public static void setAdvertiserId(String advertiserId) {
        sAdvertiserId = advertiserId;
    }

    public static void setAppId(String appId) {
        sAppId = appId;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    public void setBeta(float beta) {
        mBeta = beta;
    }

    public void setGamma(float gamma) {
        mGamma = gamma;
    }

    public void setAlphaAngle(float alphaAngle) {
        mAlphaAngle = alphaAngle;
    }

    public void setBetaAngle(float betaAngle) {
        mBetaAngle = betaAngle;
    }

    public void setGammaAngle(float gammaAngle) {
        mGammaAngle = gammaAngle;
    }

    public float getAccelerationX() {
        return mAccelerationX;
    }

    public void setAccelerationX(float accelerationX) {
        mAccelerationX = accelerationX;
    }

    public float getAccelerationY() {
        return mAccelerationY;
    }

    public void setAccelerationY(float accelerationY) {
        mAccelerationY = accelerationY;
    }

    public float getAccelerationZ() {
        return mAccelerationZ;
    }

    public void setAccelerationZ(float accelerationZ) {
        mAccelerationZ = accelerationZ;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public boolean isComplete() {
        return rotationRateCompleted && rotationCompleted && accelerationCompleted;
    }

    /**
     * Leaves out the rotation flag, so a frame can finish with only rotation rate and
     * acceleration, its angles staying 0.
     */
    public boolean isCompleteWithoutAngles() {
        return rotationRateCompleted && accelerationCompleted;
    }

    /**
     * One CSV line: timestamp, rotation rate, angles, acceleration and orientation.
     */
    public String encodeCSVNoHeaders() {
        // Locale.ENGLISH keeps the decimal point a dot, so commas only ever separate the eleven
        // fields; %.5f rounds, so a rate of 0.1234567 is written 0.12346 and -0.9876543 as
        // -0.98765.
        return String.format(Locale.ENGLISH, "%d,%.5f,%.5f,%.5f,%.5f,%.5f,%.5f,%.5f,%.5f,%.5f,%d",
                mTimestamp, mAlpha, mBeta, mGamma, mAlphaAngle, mBetaAngle, mGammaAngle,
                mAccelerationX, mAccelerationY, mAccelerationZ, mOrientation);
    }

    /**
     * Wraps the CSV lines of one batch with the ids and the session start.
     */
    public static String encodeJsonWithCSV(String csv, long startTimestamp) {
        JSONObject json = new JSONObject();
        try {
            json.put("advertiserId", sAdvertiserId);
            json.put("appId", sAppId);
            json.put("startTimestamp", startTimestamp);
            json.put("motion", csv);
        } catch (JSONException e) {
            // only thrown for a null key
        }
        return json.toString();
    }
}
