/*
 * Installs a downloaded, verified APK through a PackageInstaller session, and later reconciles
 * whatever session state was left behind. prepare does its work on a background thread: it
 * verifies the ready file, abandons any earlier session, creates a new one, records the session id
 * and target metadata in preferences, streams the APK in, and commits with a broadcast
 * PendingIntent aimed at InstallReceiver. recover compares that recorded session with the
 * installer and with the installed version. It then either clears state after a finished
 * self-update or marks the attempt interrupted. The static preparing flag stops recover from
 * acting while prepare is still building a session.
 */
package de.taldato.updater;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

final class Installer {
    /**
     * Set back to null here whenever the recorded session completes or is discarded.
     */
    static volatile Intent confirmation;
    /**
     * Volatile because it is set on the calling thread and cleared on the worker thread, and
     * recover reads it from yet another path.
     */
    static volatile boolean preparing;

    /**
     * Below API 26 there is no per-app install permission to query, so the check only applies from
     * API 26 on.
     */
    static boolean allowed(Context c) {
        return Build.VERSION.SDK_INT < 26 || c.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Does nothing when no session id is stored, or while prepare is running and still owns the
     * stored id.
     */
    static void recover(Context c) {
        int session = Store.prefs(c).getInt("install_session", -1);
        if (session < 0 || preparing) return;
        String status = Store.prefs(c).getString("state", "");
        PackageInstaller packageInstaller = c.getPackageManager().getPackageInstaller();
        PackageInfo installed = Engine.installed(c, c.getPackageName());
        long installVersion = Store.prefs(c).getLong("install_version", 0L);
        // A self-update counts as done only when every condition holds: the session has vanished,
        // the recorded kind is updater, the recorded package is this app, and the installed
        // version has reached the recorded one. For example, a recorded version of 42 with 42 now
        // installed gives true, while 0 means nothing was recorded.
        boolean completed = packageInstaller.getSessionInfo(session) == null
                && Store.prefs(c).getString("install_kind", "").equals("updater")
                && Store.prefs(c).getString("install_package", "").equals(c.getPackageName())
                && installVersion > 0 && Engine.version(installed) >= installVersion;
        if (completed) {
            // commit() writes synchronously, so the cleared session is on disk before the status
            // changes.
            Store.prefs(c).edit().remove("install_session").putBoolean("auto_install", false)
                    .putBoolean("resume_install", false).commit();
            confirmation = null;
            Store.clearReady(c);
            UpdateNotifications.manager(c).cancel(UpdateNotifications.UPDATER);
            Store.status(c, "installed", "", 100);
            return;
        }
        // An awaiting status with a live session is left alone because the user may still confirm.
        // Any other combination is treated as an interrupted attempt.
        if (!status.equals("awaiting") || packageInstaller.getSessionInfo(session) == null) {
            try {
                // Abandoning a session that is already gone can throw, and that case is expected
                // here.
                packageInstaller.abandonSession(session);
            } catch (Exception ignored) {
            }
            Store.prefs(c).edit().remove("install_session").commit();
            confirmation = null;
            // Falls back to ready when both the APK and its manifest survive, so the install can
            // be retried without downloading again.
            Store.status(c, Store.apk(c).isFile() && Store.manifest(c).isFile() ? "ready" : "error",
                    "interrupted", 0);
        }
    }

    static void prepare(Context context) {
        // The application context keeps the worker thread from holding on to an activity.
        Context c = context.getApplicationContext();
        // While a worker is running, further calls return at once instead of starting a second
        // session.
        if (preparing) return;
        preparing = true;
        Store.status(c, "preparing", "", 100);
        new Thread(() -> {
            PackageInstaller installer = c.getPackageManager().getPackageInstaller();
            int session = -1;
            try {
                ReleaseSpec spec = Engine.ready(c);
                Engine.verifyFile(c, Store.apk(c), spec);
                // The SecurityException lands in the catch below, which turns it into an error
                // status.
                if (!allowed(c)) throw new SecurityException("permission");
                // A leftover session id is abandoned so that only one session is ever tracked.
                int old = Store.prefs(c).getInt("install_session", -1);
                if (old >= 0) {
                    try { installer.abandonSession(old); } catch (Exception ignored) { }
                }
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(spec.packageName); params.setSize(spec.bytes);
                if (Build.VERSION.SDK_INT >= 31) params.setRequireUserAction(
                        PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
                session = installer.createSession(params);
                // Metadata is stored before any bytes are written so recover can match the outcome
                // even if the process dies mid-write.
                Store.prefs(c).edit().putInt("install_session", session)
                        .putString("install_release", spec.releaseId)
                        .putString("install_language", spec.language)
                        .putString("install_kind", spec.kind)
                        .putString("install_package", spec.packageName)
                        .putLong("install_version", spec.versionCode).commit();
                try (PackageInstaller.Session active = installer.openSession(session);
                    InputStream in = new FileInputStream(Store.apk(c))) {
                    try (OutputStream out = active.openWrite("base.apk", 0, spec.bytes)) {
                        byte[] buf = new byte[64 * 1024];
                        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
                        // Flushes the written bytes to storage before the session is committed.
                        active.fsync(out);
                    }
                    // From API 31 the PendingIntent must be mutable so the installer can add its
                    // status extras.
                    int mutability = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
                    Intent callback = new Intent(c, InstallReceiver.class)
                            .setAction("de.taldato.updater.INSTALL")
                            .putExtra("owned_session", session);
                    // Using the session id as the request code gives each session its own
                    // PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extras if an id
                    // repeats.
                    PendingIntent pi = PendingIntent.getBroadcast(c, session, callback,
                            PendingIntent.FLAG_UPDATE_CURRENT | mutability);
                    // Set before commit so that a recover running during confirmation finds
                    // awaiting and leaves the session alone.
                    Store.status(c, "awaiting", "", 100);
                    active.commit(pi.getIntentSender());
                }
            } catch (Exception e) {
                // session stays -1 until createSession succeeds, so only a session that really
                // exists gets abandoned.
                if (session >= 0) {
                    try { installer.abandonSession(session); } catch (Exception ignored) { }
                }
                Store.prefs(c).edit().remove("install_session").commit();
                Store.status(c, "error", DownloadService.safe(e), 0);
            } finally { preparing = false; }
        }, "updater-install").start();
    }
}
