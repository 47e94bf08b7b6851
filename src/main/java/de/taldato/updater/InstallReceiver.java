/*
 * Handles PackageInstaller status broadcasts for the session whose id is stored in install_session
 * and ignores all others. A pending user action stores the confirmation intent in
 * Installer.confirmation and either opens it directly while MainActivity is visible or posts
 * notification 20. Any other status clears the session, the auto and resume flags and that
 * notification. Success records the installed language, release and lastUpdateTime for game
 * installs, which Engine.action reads later, and clears the ready files; failure reports cancelled
 * or error.
 */
package de.taldato.updater;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Build;

public final class InstallReceiver extends BroadcastReceiver {
  public void onReceive(Context context, Intent intent) {
    int owned = Store.prefs(context).getInt("install_session", -1);
    // The default of -2 differs from every stored id, so a broadcast without the extra never
    // matches; a negative stored id means no session is owned.
    if (owned < 0 || intent.getIntExtra("owned_session", -2) != owned) return;
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
        PackageInstaller.STATUS_FAILURE);
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      if (confirm == null) {
        Store.status(context, "error", "installation", 0);
        return;
      }
      // Kept so the UI can relaunch the confirmation if the direct start or notification is
      // missed.
      Installer.confirmation = confirm;
      Store.status(context, "awaiting", "", 100);
      DownloadService.channels(context);
      Intent launch = new Intent(confirm).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // A direct start is tried only while the main screen is visible; if it throws, the
      // notification path below runs instead.
      if (MainActivity.visible) {
        try {
          context.startActivity(launch);
          return;
        } catch (Exception ignored) {}
      }
      int flags = PendingIntent.FLAG_UPDATE_CURRENT
          | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
      PendingIntent pending = PendingIntent.getActivity(context, 20, launch, flags);
      Notification.Builder builder = Build.VERSION.SDK_INT >= 26
          ? new Notification.Builder(context, "installation") : new Notification.Builder(context);
      // A refused notify is ignored; the status already reads "awaiting".
      try {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
            .notify(20, builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Wib Wob Updater")
            .setContentText(Store.text(context, R.string.confirm_install))
            .setContentIntent(pending).setAutoCancel(true).build());
      } catch (SecurityException ignored) {}
      return;
    }
    Installer.confirmation = null;
    // apply writes asynchronously, which is enough because nothing here reads these keys back.
    Store.prefs(context).edit().remove("install_session")
        .putBoolean("auto_install", false)
        .putBoolean("resume_install", false)
        .apply();
    NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    manager.cancel(20);
    if (status == PackageInstaller.STATUS_SUCCESS) {
      String kind = Store.prefs(context).getString("install_kind", "game");
      // Cancels the offer notification for the installed kind, 1702 for the updater and 1701 for
      // the game.
      UpdateNotifications.manager(context).cancel(
          kind.equals("updater") ? UpdateNotifications.UPDATER : UpdateNotifications.GAME);
      if (kind.equals("game")) {
        PackageInfo installed = Engine.installed(context, "com.Level5.YWWWUS");
        // The recorded lastUpdateTime is what lets Engine.action later treat this install as its
        // own; -1 is stored if the package cannot be found.
        Store.prefs(context).edit()
            .putString("installed_language", Store.prefs(context).getString("install_language", ""))
            .putString("installed_release", Store.prefs(context).getString("install_release", ""))
            .putLong("installed_time",
                installed == null ? -1 : installed.lastUpdateTime)
            .commit();
      }
      Store.clearReady(context);
      Store.status(context, "installed", "", 100);
      return;
    }
    // An aborted session reports "cancelled" with no detail; every other failure reports "error"
    // with the "installation" detail.
    Store.status(context, status == PackageInstaller.STATUS_FAILURE_ABORTED
        ? "cancelled" : "error", status == PackageInstaller.STATUS_FAILURE_ABORTED
        ? "" : "installation", 0);
  }
}
