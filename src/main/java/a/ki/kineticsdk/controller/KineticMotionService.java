/*
 * Background service that owns the motion session. onCreate hands itself to the listener
 * singleton, which builds the motion manager and sensor handles, and it starts a thread that reads
 * the advertising ID. onStartCommand registers the sensors, and onDestroy unregisters them, which
 * also resends stored data and schedules the next wake-up through createAlarm. advertiserId and
 * adTrackingLimited are static volatile fields, written by that thread and read on the sensor
 * path.
 */
package a.ki.kineticsdk.controller;

import a.ki.kineticsdk.ads.AdvertisingIdClient;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Service responsible for background motion processing
 */
public class KineticMotionService extends Service {

    public static final String MOTION_DETECTED_ACTION = "MOTION_DETECTED";
    public static final String ACCELERATION_X = "ACCELERATION_X";
    public static final String ACCELERATION_Y = "ACCELERATION_Y";
    public static final String ACCELERATION_Z = "ACCELERATION_Z";
    private static volatile String advertiserId;
    public static volatile boolean adTrackingLimited;
    private static KineticAlarmReceiver alarmReceiver;
    private final IBinder mBinder = new LocalBinder();
    private Context localContext;

    public class LocalBinder extends Binder {
        public KineticMotionService getService() {
            // Return this instance of KineticMotionService so clients can call public methods
            return KineticMotionService.this;
        }
    }

    public void onCreate() {
        KineticLogger.info(KineticMotionService.class, "Kinetic service created.");
        // Must run before onStartCommand, because registerSensors uses the sensor manager set up
        // here.
        KineticMotionListener.getInstance().registerService(this);

        localContext = getBaseContext();
        adTrackingLimited = false;
        // The motion manager treats this placeholder as having no ID yet: while the ID still
        // equals it, samples are dropped and retries are counted.
        advertiserId = "00000000-0000-0000-0000-000000000000";
        alarmReceiver = new KineticAlarmReceiver();

        Thread backgroundThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // read Google Advertising Id
                    AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(localContext);

                    // When tracking is limited the placeholder ID is kept, and the listener then
                    // stops scheduling alarms.
                    adTrackingLimited = adInfo.isLimitAdTrackingEnabled();
                    if (! adTrackingLimited) {
                        advertiserId = adInfo.getId();
                    }
                } catch (Exception e) {
                    // On failure the placeholder stays, so samples keep being dropped until the
                    // manager's retry limit is reached.
                    e.printStackTrace();
                }
            }
        });
        backgroundThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        KineticLogger.info(KineticMotionService.class, "Kinetic service started.");
        // Register a listener to the motion sensors
        KineticMotionListener.registerSensors();
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        Thread backgroundThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // started
            }
        });
        backgroundThread.start();
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Relies on the motion manager created in onCreate.
        KineticMotionListener.unregisterSensors();
    }

    public static String getAdvertiserId() {
        return advertiserId;
    }

    public void createAlarm() {
        // alarmReceiver is static and assigned in onCreate, so this must run only after the
        // service has been created.
        alarmReceiver.createAlarm(this);
    }
}
