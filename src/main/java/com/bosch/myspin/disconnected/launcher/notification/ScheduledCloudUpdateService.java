/*
 * Runs a cloud update of the app list once a day through JobScheduler. schedule registers the
 * periodic job unless one with JOB_ID is pending, and onStartJob hands the work to
 * RegionWhitelistManager and ends the job from its result listener.
 */
package com.bosch.myspin.disconnected.launcher.notification;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.bosch.myspin.disconnected.launcher.RegionWhitelistManager;
import com.bosch.myspin.launcherlib.AppRepository;
import com.bosch.myspin.launcherlib.UpdateResult;

import java.util.concurrent.TimeUnit;

/**
 * Daily job that updates the app list from the cloud while the app is not in use (needs a
 * network).
 */
public class ScheduledCloudUpdateService extends JobService {

    private static final int JOB_ID = 48880;

    /**
     * Schedules the daily update unless it is scheduled already.
     */
    public static void schedule(final Context context) {
        final JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return;
        }
        // Checking the pending jobs keeps an existing period running, because scheduling again
        // with the same id would replace the job.
        for (final JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getId() == JOB_ID) {
                return;
            }
        }
        // The job is not persisted, so it is lost at reboot and schedule has to run again
        // afterwards.
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, ScheduledCloudUpdateService.class))
                .setPeriodic(TimeUnit.DAYS.toMillis(1))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(false)
                .build());
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        // The update is not forced: it runs only when the last one is older than a day.
        return RegionWhitelistManager.getInstance().requestUpdate(false, this, new AppRepository.UpdateResultListener() {
            @Override
            public void onUpdateResult(final UpdateResult result) {
                // Asks for a retry only when the update failed; any other result ends the job for
                // this period.
                jobFinished(params, result == UpdateResult.ERROR);
            }
        });
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        // Returning true asks the scheduler to run the job again later when it was stopped early.
        return true;
    }
}
