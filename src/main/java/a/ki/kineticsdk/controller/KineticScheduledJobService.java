/*
 * On each scheduled run, restarts KineticMotionService, whose onStartCommand registers the sensors
 * again. When the system stops the job, the sensors are unregistered and a reschedule is
 * requested.
 */
package a.ki.kineticsdk.controller;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

@TargetApi(21)
public class KineticScheduledJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        KineticLogger.info(KineticScheduledJobService.class, "Will restart KineticMotionService");
        Intent myIntent = new Intent(this, KineticMotionService.class);
        this.startService(myIntent);
        // The job counts as running until the system calls onStopJob.
        return true; // the job keeps running until it is stopped
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        KineticLogger.info(KineticScheduledJobService.class, "Will stop KineticMotionService sensors");
        KineticMotionListener.unregisterSensors();
        // Returning true asks JobScheduler to run the job again under its backoff policy.
        return true; // return true so that we reschedule
    }
}
