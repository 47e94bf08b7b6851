/*
 * A JobScheduler job that checks the latest release for the updater and then the game, and posts
 * notifications. At most one Run is referenced through current. onStopJob and onDestroy detach and
 * stop it, and the Run finishes the job on the main thread only if it is still current. The same
 * start conditions are re-checked through valid() between network steps, so the check aborts once
 * the app opens, a download or install starts, or the language changes.
 */
package de.taldato.updater;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import javax.net.ssl.HttpsURLConnection;

public final class UpdateJobService extends JobService {
    private volatile Run current;

    @Override
    public boolean onStartJob(JobParameters parameters) {
        // Returning false reports that there is no work, so the job ends at once.
        if (!UpdateNotifications.enabled(this) || !UpdateNotifications.permitted(this)
                || !Store.prefs(this).getBoolean("setup_done", false)
                || MainActivity.visible || Store.busy(this)
                || Store.prefs(this).getInt("install_session", -1) >= 0) return false;
        (current = new Run(parameters)).thread.start();
        // true tells the scheduler that work continues on the thread until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        // current is cleared first so the Run's finishing callback sees it is no longer current
        // and skips jobFinished.
        Run active = current; current = null;
        if (active != null) active.stop();
        // A stopped job asks not to be rescheduled.
        return false;
    }

    @Override
    public void onDestroy() {
        Run active = current; current = null;
        if (active != null) active.stop();
        super.onDestroy();
    }

    private final class Run implements Runnable {
        final JobParameters parameters;
        /**
         * Captured at start; valid() fails if the setting changes mid-check.
         */
        final String language = Store.lang(UpdateJobService.this);
        final Thread thread = new Thread(this, "update-alert-check");
        volatile HttpsURLConnection connection;
        volatile boolean stopped;

        Run(JobParameters parameters) { this.parameters = parameters; }

        /**
         * disconnect unblocks a pending network read, and interrupt wakes any blocking call.
         */
        void stop() { stopped = true; HttpsURLConnection c = connection;
            if (c != null) c.disconnect(); thread.interrupt(); }

        boolean valid() {
            return !stopped && UpdateNotifications.enabled(UpdateJobService.this)
                    && UpdateNotifications.permitted(UpdateJobService.this)
                    && language.equals(Store.lang(UpdateJobService.this))
                    && !MainActivity.visible && !Store.busy(UpdateJobService.this)
                    && Store.prefs(UpdateJobService.this).getInt("install_session", -1) < 0;
        }

        String fetch(String kind) throws Exception {
            // On API 28 and later the request is bound to the network the job was granted.
            Network bound = Build.VERSION.SDK_INT >= 28 ? parameters.getNetwork() : null;
            connection = Engine.connect(Engine.directory(language, kind) + "latest.json", bound);
            try {
                // Checked after connection is assigned, so a stop that arrives in between can
                // still disconnect it.
                if (!valid()) throw new InterruptedIOException();
                if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK)
                    throw new IOException("http");
                try (InputStream input = connection.getInputStream()) {
                    // The response is capped at 64 KiB before decoding.
                    return new String(Engine.readLimited(input, 64 * 1024), "UTF-8");
                }
            } finally { connection.disconnect(); connection = null; }
        }

        @Override
        public void run() {
            boolean retry = false;
            try {
                // Each kind is tried on its own, so a failure for the updater still lets the game
                // check run.
                for (String kind : new String[] {"updater", "game"}) {
                    if (!valid()) break;
                    try {
                        ReleaseSpec release = Engine.parse(fetch(kind), language, kind);
                        if (!valid()) break;
                        Engine.inspectInstalled(UpdateJobService.this, release);
                        if (valid()) UpdateNotifications.post(UpdateJobService.this, release);
                    } catch (Exception e) {
                        // Failures caused by stop() are not counted as reasons to retry.
                        if (!stopped) {
                            retry = true;
                            Log.w("WibWobUpdater", "Background update check failed (" + kind + ")", e);
                        }
                    }
                }
                // Records the check time and whether any kind failed, but only if the run was not
                // stopped.
                if (!stopped) Store.prefs(UpdateJobService.this).edit()
                        .putLong("alerts_last_check", System.currentTimeMillis())
                        .putBoolean("alerts_last_retry", retry).commit();
            } finally {
                boolean wantReschedule = retry;
                // Posted to the main thread, so the current check runs there as the job callbacks
                // do. A stopped or replaced run never calls jobFinished.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (current == this) { current = null;
                        if (!stopped) jobFinished(parameters, wantReschedule); }
                });
            }
        }
    }
}
