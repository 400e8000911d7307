package ru.pelraro.notify.core.utils;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import lanrabex.support.DebugLog;

/**
 * Keep-alive job (API 26+): it runs while VerificationManager holds owners, so the process is
 * kept while immediate events are pending, and it is cancelled when the last owner leaves.
 */
@RequiresApi(Build.VERSION_CODES.O)
public class VerificationJobService extends JobService {

    private static final String TAG = "VerificationJobService";

    /**
     * A fixed id: scheduling again replaces a pending job with this id instead of adding another.
     */
    private static final int JOB_ID = 0x4e6f7479;

    /**
     * Owners of the keep-alive, each mapped to itself.
     */
    public static final ConcurrentHashMap<Object, Object> owners = new ConcurrentHashMap<>();

    /**
     * Parameters of the running job, or null when no job runs.
     */
    public static final AtomicReference<JobParameters> activeJob = new AtomicReference<>();

    /**
     * Schedules the job to run at once; returns false when it could not be scheduled.
     */
    public static boolean startJob(@NonNull Context context) {
        try {
            final JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            final JobInfo jobInfo = new JobInfo.Builder(JOB_ID,
                    new ComponentName(context, VerificationJobService.class))
                    .setOverrideDeadline(0)
                    .build();
            final boolean started = scheduler.schedule(jobInfo) == JobScheduler.RESULT_SUCCESS;
            DebugLog.debug(TAG, "start job: %s", started);
            return started;
        } catch (RuntimeException e) {
            DebugLog.warn(TAG, "Failed to start job", e);
            return false;
        }
    }

    /**
     * Cancels the job; returns false when it could not be cancelled.
     */
    public static boolean stopJob(@NonNull Context context) {
        try {
            final JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            scheduler.cancel(JOB_ID);
            DebugLog.debug(TAG, "stop job");
            return true;
        } catch (RuntimeException e) {
            DebugLog.warn(TAG, "Failed to stop job", e);
            return false;
        }
    }

    /**
     * Keeps the job running while owners exist; with none it ends at once.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        if (owners.isEmpty()) {
            DebugLog.debug(TAG, "no owners, finish job");
            // False means no work is left, so the system ends the job right away.
            return false;
        }
        activeJob.set(params);
        DebugLog.debug(TAG, "job started for %d owners", owners.size());
        // True keeps the job running until it is finished or stopped.
        return true;
    }

    /**
     * Asks for a reschedule when the system stops the job while owners remain.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        // Cleared only when it is still this job, so a newer run's parameters are not lost.
        activeJob.compareAndSet(params, null);
        // True asks the system to reschedule the job.
        return !owners.isEmpty();
    }
}
