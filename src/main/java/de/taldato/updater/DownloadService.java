/*
 * Runs a foreground service that downloads one release APK on a worker thread, checks it against a
 * freshly fetched manifest, and stores it as the ready file. onStartCommand either cancels the
 * active transfer or starts the worker, and the static running flag stops a second start from
 * launching a parallel download. download fetches and parses the manifest through Engine, then
 * checks the offer identity, the install action, free space and the response size. It streams the
 * body while hashing, verifies hash and archive, and only then renames the partial file and
 * records the ready kind and language. Progress and the final state go to Store.status and the
 * ongoing notification; any failure deletes the partial file and clears ready state.
 */
package de.taldato.updater;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

public final class DownloadService extends Service {
  /**
   * Shared by startForeground and the per-percent notify calls, so each progress update replaces
   * the foreground notice.
   */
  static final int NOTIFICATION = 10;
  /**
   * Kept in a field so a cancel intent handled on the main thread can disconnect the worker's
   * blocking read.
   */
  private volatile HttpsURLConnection connection;
  /**
   * Static, so it is shared by every instance of the service; it is reset only in download's
   * finally block.
   */
  static volatile boolean running;
  /**
   * Read by the worker before each chunk is written and again before the result is committed.
   */
  private volatile boolean cancelled = false;

  public void onCreate() {
    super.onCreate();
    channels(this);
  }

  /**
   * On API 26 and later creates the low-importance download channel and the default-importance
   * installation channel; InstallReceiver also calls this before posting its confirmation notice.
   */
  static void channels(Context context) {
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationManager manager =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      manager.createNotificationChannel(new NotificationChannel(
          "downloads", Store.text(context, R.string.download_channel),
          NotificationManager.IMPORTANCE_LOW));
      manager.createNotificationChannel(new NotificationChannel(
          "installation", Store.text(context, R.string.install_channel),
          NotificationManager.IMPORTANCE_DEFAULT));
    }
  }

  /**
   * Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the main screen;
   * FLAG_IMMUTABLE is added only where API 23 introduced it.
   */
  static PendingIntent home(Context context) {
    int flags = (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0)
        | PendingIntent.FLAG_UPDATE_CURRENT;
    return PendingIntent.getActivity(context, 1,
        new Intent(context, MainActivity.class), flags);
  }

  /**
   * A negative progress gives an indeterminate bar at 0, as for the -1 passed at start; 42 shows
   * 42 of 100.
   */
  Notification notice(int progress) {
    Notification.Builder builder = Build.VERSION.SDK_INT >= 26
        ? new Notification.Builder(this, "downloads") : new Notification.Builder(this);
    return builder.setSmallIcon(android.R.drawable.stat_sys_download)
        .setContentTitle("Wib Wob Updater")
        .setContentText(Store.text(this, R.string.downloading))
        .setContentIntent(home(this))
        .setOngoing(true).setProgress(100, Math.max(0, progress), progress < 0)
        .build();
  }

  public int onStartCommand(Intent intent, int flags, int startId) {
    // A cancel request only sets the flag and drops the connection so a blocked read fails; it
    // never starts a download.
    if (intent != null && "cancel".equals(intent.getAction())) {
      cancelled = true;
      HttpsURLConnection active = connection;
      if (active != null) active.disconnect();
      return START_NOT_STICKY;
    }
    // Ignores a start while a worker is already running, so one partial file is never written by
    // two threads.
    if (running) return START_NOT_STICKY;
    running = true;
    cancelled = false;
    // The service enters the foreground before the thread starts, with an indeterminate bar until
    // the first percent is known.
    startForeground(NOTIFICATION, notice(-1));
    String language = Store.lang(this);
    String kind = intent == null ? "game" : intent.getStringExtra("kind");
    // Any kind other than "updater", including a missing extra, becomes "game".
    if (!"updater".equals(kind)) kind = "game";
    String expected = intent == null ? null : intent.getStringExtra("expected");
    // An effectively final copy is needed because kind is reassigned above and a lambda cannot
    // capture it.
    String kindArg = kind;
    new Thread(() -> download(language, kindArg, expected), "updater-download").start();
    return START_NOT_STICKY;
  }

  void download(String language, String kind, String expected) {
    File part = new File(Store.dir(this), "download.part");
    try {
      // Clears any earlier ready APK first, so a stale file is not offered while a new one is
      // written.
      Store.clearReady(this);
      Store.status(this, "downloading", "", 0);
      String manifestText = Engine.fetch(language, kind);
      ReleaseSpec spec = Engine.parse(manifestText, language, kind);
      // When the caller passed the identity of the offer it showed, a manifest that changed since
      // then aborts with "changed".
      if (expected != null && !expected.equals(UpdateOffers.identity(spec)))
        throw new SecurityException("changed");
      if (!spec.enabled) throw new IOException("unavailable");
      String action = Engine.action(this, spec);
      if (action.equals("older") || action.equals("unsupported"))
        throw new SecurityException(action);
      // Requires twice the APK size plus 32 MiB; for 100,000,000 bytes that is 233,554,432 bytes
      // of usable space.
      if (Store.dir(this).getUsableSpace() < spec.bytes * 2L + 32L * 1024L * 1024L)
        throw new IOException("storage");
      connection = Engine.connect(Engine.directory(language, kind) + spec.apk);
      if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK)
        throw new IOException("http");
      String length = connection.getHeaderField("Content-Length");
      // A missing Content-Length is allowed because the loop below still caps the stream at
      // spec.bytes.
      if (length != null && Long.parseLong(length) != spec.bytes)
        throw new SecurityException("size");
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] buffer = new byte[65536];
      long total = 0;
      int lastPercent = -1;
      try (InputStream in = connection.getInputStream();
           FileOutputStream out = new FileOutputStream(part)) {
        int read;
        while ((read = in.read(buffer)) != -1) {
          if (cancelled) throw new IOException("cancelled");
          total += read;
          // Aborts as soon as the stream runs past the announced size instead of writing extra
          // bytes.
          if (total > spec.bytes) throw new SecurityException("size");
          out.write(buffer, 0, read);
          digest.update(buffer, 0, read);
          // For 3,000,000 of 12,000,000 bytes this gives 25; the store and notification update
          // only when the whole percent changes.
          int percent = (int) (total * 100L / spec.bytes);
          if (percent != lastPercent) {
            lastPercent = percent;
            Store.status(this, "downloading", "", percent);
            NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(NOTIFICATION, notice(percent));
          }
        }
        // Flushes the partial file to disk before it is verified and renamed.
        out.getFD().sync();
      }
      if (cancelled) throw new IOException("cancelled");
      Store.status(this, "verifying", "", 100);
      // A short stream fails here as "hash", since total must match spec.bytes exactly.
      if (total != spec.bytes || !Engine.hex(digest.digest()).equals(spec.sha256))
        throw new SecurityException("hash");
      Engine.verifyArchive(this, part, spec);
      // A language switch during the download discards the result, because the ready file must
      // match Store.lang.
      if (cancelled || !language.equals(Store.lang(this)))
        throw new IOException("cancelled");
      // The APK appears under its final name only after every check; the manifest written next is
      // what Engine.ready reparses later.
      if (!part.renameTo(Store.apk(this))) throw new IOException("storage");
      try (FileOutputStream manifest = new FileOutputStream(Store.manifest(this))) {
        manifest.write(manifestText.getBytes("UTF-8"));
        manifest.getFD().sync();
      }
      // commit writes synchronously, so the ready keys exist before the status turns to "ready".
      Store.prefs(this).edit().putString("ready_kind", kind)
          .putString("ready_language", language).commit();
      Store.status(this, "ready", "", 100);
    } catch (Exception e) {
      if (!cancelled) Log.e("WibWobUpdater", "Download verification failed", e);
      part.delete();
      Store.clearReady(this);
      // A cancellation reports no detail; other failures report the code chosen by safe.
      Store.status(this, cancelled ? "cancelled" : "error",
          cancelled ? "" : safe(e), 0);
    } finally {
      // Runs on success and failure alike; resetting running here is what allows the next start.
      if (connection != null) connection.disconnect();
      connection = null;
      running = false;
      stopForeground(true);
      stopSelf();
    }
  }

  /**
   * Passes through only the listed codes; for example SecurityException("hash") yields "hash",
   * IOException("http") yields "network", and any SSLException with another message yields "tls".
   */
  static String safe(Exception exception) {
    String code = exception.getMessage();
    if (code != null && code.matches(
        "unavailable|older|unsupported|storage|hash|signer|package|size|"
        + "debug_release|sdk|cancelled|changed")) return code;
    return exception instanceof SSLException ? "tls" : "network";
  }

  public IBinder onBind(Intent intent) { return null; }

  public void onDestroy() {
    // Makes the worker stop at its next chunk or check if the service is destroyed mid-download.
    cancelled = true;
    super.onDestroy();
  }
}
