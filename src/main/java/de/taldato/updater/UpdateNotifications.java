/*
 * Turns stored preferences and a periodic background job into update alerts for the game and for
 * the updater itself. setEnabled records the user's choice and calls schedule, which either
 * removes the job and any posted alerts or registers the channel and makes sure one persisted
 * hourly job for UpdateJobService is pending. post decides whether a release deserves an alert,
 * builds it through notice, open and destination, and stores the release identity so the same
 * offer is not announced twice. Shared state lives in Store.prefs, and setEnabled and post are
 * synchronized on the class so their preference checks and writes do not interleave.
 */
package de.taldato.updater;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

final class UpdateNotifications {
    static final String CHANNEL = "available_updates";
    /**
     * One hour (60 × 60 × 1000 = 3,600,000 ms); schedule compares pending jobs against this exact
     * value, so changing it makes the next call schedule a replacement job.
     */
    static final long INTERVAL = 60L * 60L * 1000L;
    /**
     * Notification ids, also passed to open as PendingIntent request codes, so game and updater
     * alerts keep separate intents.
     */
    static final int GAME = 1701;
    static final int UPDATER = 1702;
    static final int JOB = 7401;

    /**
     * Defaults to false, so no alerts are scheduled or posted until setEnabled(true) has run.
     */
    static boolean enabled(Context c) {
        return Store.prefs(c).getBoolean("alerts_enabled", false);
    }

    /**
     * commit writes synchronously, so the new flag is stored before schedule reads it back through
     * enabled; the result is whatever schedule reports.
     */
    static synchronized boolean setEnabled(Context c, boolean value) {
        Store.prefs(c).edit()
                .putBoolean("alerts_enabled", value)
                .putBoolean("alerts_configured", true)
                .commit();
        return schedule(c);
    }

    static NotificationManager manager(Context c) {
        return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static void channel(Context c) {
        // Channels exist only from API 26; post and schedule call this repeatedly, and re-creating
        // an existing channel id keeps the user's importance choice.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL, Store.text(c, R.string.alert_channel),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(Store.text(c, R.string.alert_channel_description));
            manager(c).createNotificationChannel(channel);
        }
    }

    /**
     * Three layers can block alerts: the runtime permission on API 33+, the app-wide toggle on API
     * 24+, and this channel set to none on API 26+. A channel that does not exist yet counts as
     * permitted.
     */
    static boolean permitted(Context c) {
        if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
        if (Build.VERSION.SDK_INT >= 24 && !manager(c).areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = manager(c).getNotificationChannel(CHANNEL);
            if (channel != null && channel.getImportance() ==
                    NotificationManager.IMPORTANCE_NONE) return false;
        }
        return true;
    }

    static boolean schedule(Context c) {
        manager(c).cancel(1710);
        JobScheduler scheduler = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job is kept only while alerts are enabled, setup is done and notifications are
        // permitted; otherwise the job and both alerts are removed and true signals the teardown
        // finished.
        if (!enabled(c) || !Store.prefs(c).getBoolean("setup_done", false) || !permitted(c)) {
            scheduler.cancel(JOB);
            cancel(c);
            return true;
        }
        channel(c);
        // An identical pending job ends the call early, so repeated calls do not reset the
        // periodic timer; any mismatch falls through and the new job replaces the old one under
        // the same id.
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getId() == JOB && job.isPeriodic() && job.getIntervalMillis() == INTERVAL
                    && job.isPersisted() && job.getService().equals(new ComponentName(
                            c, UpdateJobService.class))) return true;
        }
        JobInfo.Builder job = new JobInfo.Builder(JOB, new ComponentName(
                c, UpdateJobService.class))
                .setPeriodic(INTERVAL)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true);
        // The battery-not-low constraint is only available from API 26.
        if (Build.VERSION.SDK_INT >= 26) job.setRequiresBatteryNotLow(true);
        // Failures, whether returned as a result code or thrown, are reported as false.
        try { return scheduler.schedule(job.build()) == JobScheduler.RESULT_SUCCESS; }
        catch (RuntimeException e) {
            Log.w("WibWobUpdater", "Update alert scheduling failed");
            return false;
        }
    }

    static void cancel(Context c) {
        for (int id : new int[] { GAME, UPDATER })
            manager(c).cancel(id);
    }

    static Intent destination(Context c, String kind, String language) {
        // Putting kind into the action keeps game and updater intents distinct, because extras
        // take no part in intent matching.
        return new Intent(c, MainActivity.class)
                .setAction("de.taldato.updater.OPEN_UPDATE." + kind)
                .putExtra("update_kind", kind)
                .putExtra("update_language", language)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    static PendingIntent open(Context c, int id, String kind, String language) {
        // FLAG_UPDATE_CURRENT refreshes the language extra on an existing matching PendingIntent;
        // FLAG_IMMUTABLE only exists from API 23.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 23
                        ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getActivity(c, id,
                destination(c, kind, language), flags);
    }

    static Notification notice(Context c, int id, String kind,
                               String language, String title, String body) {
        // The channel-aware constructor requires API 26.
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(c, CHANNEL)
                : new Notification.Builder(c);
        b.setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(open(c, id, kind, language))
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_RECOMMENDATION)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        return b.build();
    }

    // Posts at most one user-facing alert for the same offered release.
    static synchronized boolean post(Context c, ReleaseSpec spec) {
        // Alerts are only posted for releases in the current app language.
        if (!enabled(c) || !permitted(c) || !spec.language.equals(Store.lang(c)))
            return false;
        // Kind "updater" maps to 1702; every other kind maps to 1701.
        int id = spec.kind.equals("updater") ? UPDATER : GAME;
        String action = Engine.action(c, spec);
        // When the offer no longer qualifies, a stale alert for this kind is withdrawn.
        if (!UpdateOffers.eligible(action)) {
            manager(c).cancel(id);
            return false;
        }
        String identity = UpdateOffers.identity(spec);
        String sent = "alert_sent_" + spec.kind + "_" + spec.language;
        String later = UpdateOffers.key(spec);
        // The identity holds version code, release id and hash, so a rebuilt release with the same
        // version still counts as new.
        if (identity.equals(Store.prefs(c).getString(sent, ""))) return false;
        // A postponed release stays silent until its _until time; a missing timestamp reads as 0,
        // which counts as expired.
        if (identity.equals(Store.prefs(c).getString(later, ""))
                && Store.prefs(c).getLong(later + "_until",
                        0) > System.currentTimeMillis()) return false;
        // Register the channel immediately before posting and check again that
        // it has not been disabled, so the release is not recorded as sent.
        channel(c);
        if (!permitted(c)) return false;
        int title = spec.kind.equals("updater") ? R.string.updater_update_title
                : action.equals("variant") ? R.string.variant_update_title
                : R.string.game_update_title;
        String body = Store.format(c, R.string.alert_update_body,
                spec.versionName);
        try {
            manager(c).notify(id, notice(c, id, spec.kind,
                    spec.language, Store.text(c, title), body));
            // The identity is stored only after notify succeeds, so a SecurityException leaves it
            // unrecorded and a later run tries again.
            Store.prefs(c).edit().putString(sent, identity).commit();
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    static void openSettings(Context c) {
        // From API 26 this opens the app's notification settings; older versions fall back to the
        // app details screen.
        Intent intent = Build.VERSION.SDK_INT >= 26
                ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, c.getPackageName())
                : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + c.getPackageName()));
        c.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
