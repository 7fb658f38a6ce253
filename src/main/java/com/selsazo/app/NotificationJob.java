/*
 * Runs MemberNotifications.check on a worker thread per job run, keeping the job active by
 * returning true, and asks for a retry when check returns false or throws, unless the system
 * already stopped it.
 */
package com.selsazo.app;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class NotificationJob extends JobService {
    private volatile boolean stopped;

    @Override
    public boolean onStartJob(JobParameters parameters) {
        stopped = false;
        new Thread(() -> {
            boolean retry = true;
            try {
                retry = !MemberNotifications.check(this);
            } catch (Exception ignored) {
            }
            if (!stopped) jobFinished(parameters, retry);
        }, "notification-job").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        stopped = true;
        return true;
    }
}
