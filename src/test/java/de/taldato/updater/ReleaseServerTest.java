/*
 * Exercises the fetch, download, screen and background-job paths against a local HTTPS release
 * server. The server runs once per class on port 48443 and serves stubs/release. Tests call Engine
 * directly, build DownloadService or UpdateJobService through Robolectric, or drive MainActivity
 * with Host's click, press and until. They then check preference keys such as state, detail and
 * progress, the files in Store's folder, dialog text and notifications. One server process is
 * shared by every test and is stopped after the class, and TlsTest reuses serve with another
 * keystore.
 */
package de.taldato.updater;

import static de.taldato.updater.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.lang.reflect.Constructor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The jobs against the release server stand-in of stubs/, over TLS. */
@RunWith(RobolectricTestRunner.class)
public class ReleaseServerTest {
  /**
   * Set before the first test and destroyed after the last one.
   */
  static Process server;

  /** Starts the stand-in in its own JVM, as the README does, and waits for its port. */
  static Process serve(String keystore) throws Exception {
    Process process = new ProcessBuilder("java", "stubs/server/ReleaseServer.java", "48443",
        "stubs/release", keystore).redirectErrorStream(true).start();
    // Blocks until the child writes its first byte, normally from the line its main prints after
    // starting, or ends. Since stderr is merged, an early failure also unblocks this read.
    process.getInputStream().read();
    return process;
  }

  @BeforeClass
  public static void serve() throws Exception { server = serve("stubs/server.p12"); }

  @AfterClass
  public static void stop() throws Exception { server.destroy(); server.waitFor(); }

  @Test
  public void fetchesAndParsesManifestOverTls() throws Exception {
    ReleaseSpec spec = Engine.parse(Engine.fetch("de", "updater"), "de", "updater");
    assertEquals("de.taldato.updater", spec.packageName);
    assertEquals(2, spec.versionCode);
    assertEquals("updater-1.1.0.apk", spec.apk);
  }

  @Test
  public void downloadEndsAtArchiveCheckAfterHash() throws Exception {
    Robolectric.buildService(DownloadService.class,
        new Intent(context(), DownloadService.class).putExtra("kind", "game"))
        .create().startCommand(0, 1);
    until(() -> Store.prefs(context()).getString("state", "").equals("error"));
    // The default of -1 makes a missing progress key fail this check instead of passing as zero.
    assertEquals(0, Store.prefs(context()).getInt("progress", -1));
    // Robolectric reads no package from an unsigned archive: the archive check fails first there.
    assertEquals("package", Store.prefs(context()).getString("detail", ""));
    assertFalse(Store.apk(context()).exists());
  }

  @Test
  public void changedOfferEndsInErrorAndLeavesNoFile() throws Exception {
    MainActivity activity = start(true);
    java.io.File part = new java.io.File(Store.dir(context()), "download.part");
    // The leftover part file and APK are created first, so the test shows that the changed-offer
    // path removes both.
    assertTrue(part.createNewFile() && Store.apk(context()).createNewFile());
    // The expected identity is pipe-separated fields with a hash of 64 hex digits. It differs from
    // what the server offers, so the service ends with detail changed.
    Robolectric.buildService(DownloadService.class,
        new Intent(context(), DownloadService.class).putExtra("kind", "game")
            .putExtra("expected", "game|en|2|game-en-1.1.0|" + "00".repeat(32)))
        .create().startCommand(0, 1);
    until(() -> text(activity.status).contains(Store.text(activity, R.string.error_changed)));
    assertEquals("changed", Store.prefs(context()).getString("detail", ""));
    assertFalse(part.exists() || Store.apk(context()).exists());
  }

  @Test
  public void checkShowsReleaseOfChosenLanguage() throws Exception {
    // The language is set before start so that the check reads the es release, with its Spanish
    // notes for 1.2.0.
    Store.prefs(context()).edit().putString("language", "es").commit();
    MainActivity activity = start(true);
    click(activity, R.string.check);
    until(() -> dialogText().contains("1.2.0"));
    assertTrue(dialogText().contains("Versión disponible: 1.2.0"));
    assertTrue(dialogText().contains("Correcciones de errores."));
    assertFalse(dialogText().contains(Store.text(activity, R.string.ready)));
    // The updater's own check is a separate release, offering 1.1.0.
    click(activity, R.string.check_updater);
    until(() -> dialogText().contains("1.1.0"));
    assertTrue(dialogText().contains(Store.text(activity, R.string.status_update)));
  }

  @Test
  public void downloadFromScreenShowsIntegrityErrorAndCancelEndsCancelled() throws Exception {
    MainActivity activity = start(true);
    click(activity, R.string.check);
    until(() -> dialogText().contains("1.2.0"));
    // android.R.id.button1 is the positive button. It is pressed twice, each time on the latest
    // showing dialog, before the service start is recorded on the activity.
    press(android.R.id.button1);
    press(android.R.id.button1);
    Intent started = shadowOf(activity).getNextStartedService();
    ReleaseSpec spec = Engine.parse(Engine.fetch("en", "game"), "en", "game");
    // The started intent must carry the identity computed from a fresh fetch of the same manifest.
    assertEquals(UpdateOffers.identity(spec), started.getStringExtra("expected"));
    Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
    until(() -> text(activity.status).contains(Store.text(activity, R.string.error_integrity)));

    // Forcing the downloading status makes the cancel button appear without a real transfer.
    Store.status(activity, "downloading", "", 0);
    until(() -> activity.cancel.getVisibility() == android.view.View.VISIBLE);
    click(activity, R.string.cancel);
    Intent cancel = shadowOf(activity).getNextStartedService();
    // One new service instance receives the download intent and then the cancel intent, as start
    // ids 2 and 3 in that order.
    Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 2)
        .withIntent(cancel).startCommand(0, 3);
    until(() -> text(activity.status).contains(Store.text(activity, R.string.cancelled)));
  }

  /**
   * Builds a JobParameters by reflection through its declared constructor with the most
   * parameters; on a tie the first one found is kept. Every int parameter gets 7401, every boolean
   * gets false, and everything else gets null.
   */
  static JobParameters parameters() throws Exception {
    Constructor<?> constructor = null;
    for (Constructor<?> each : JobParameters.class.getDeclaredConstructors())
      if (constructor == null || each.getParameterCount() > constructor.getParameterCount())
        constructor = each;
    Object[] values = new Object[constructor.getParameterCount()];
    Class<?>[] types = constructor.getParameterTypes();
    for (int i = 0; i < values.length; i++)
      values[i] = types[i] == int.class ? 7401 : types[i] == boolean.class ? false : null;
    constructor.setAccessible(true);
    return (JobParameters) constructor.newInstance(values);
  }

  @Test
  public void backgroundCheckAlertsOnceAndOpeningItOffersLater() throws Exception {
    // The installed game has version code 1 and name 1.0.0, below the 1.2.0 that the server
    // offers. Its sourceDir points into the served folder.
    PackageInfo game = new PackageInfo();
    game.packageName = "com.Level5.YWWWUS";
    game.versionName = "1.0.0";
    game.setLongVersionCode(1);
    game.applicationInfo = new ApplicationInfo();
    game.applicationInfo.packageName = game.packageName;
    game.applicationInfo.sourceDir = "stubs/release/client/en/release/game-1.2.0.apk";
    shadowOf(context().getPackageManager()).installPackage(game);
    shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
        android.Manifest.permission.POST_NOTIFICATIONS);
    Store.prefs(context()).edit().putBoolean("setup_done", true).commit();
    // The job runs with MainActivity.visible false, as when no screen is open.
    MainActivity.visible = false;
    assertTrue(UpdateNotifications.setEnabled(context(), true));
    NotificationManager manager = UpdateNotifications.manager(context());
    UpdateJobService job = Robolectric.buildService(UpdateJobService.class).create().get();
    assertTrue(job.onStartJob(parameters()));
    // Waits until notification id 1701 has been posted.
    until(() -> shadowOf(manager).getNotification(1701) != null);
    manager.cancelAll();
    // The alert is cleared and alerts_last_check removed, so the key reappearing shows that the
    // second run has finished. That run must not post 1701 again.
    Store.prefs(context()).edit().remove("alerts_last_check").commit();
    assertTrue(job.onStartJob(parameters()));
    until(() -> Store.prefs(context()).contains("alerts_last_check"));
    assertNull(shadowOf(manager).getNotification(1701));

    // Opening the notification's destination shows the update prompt. The negative button then
    // stores the offer identity under later_game_en, together with an expiry time in the future.
    Intent open = UpdateNotifications.destination(context(), "game", "en");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
    until(() -> dialogText().contains(Store.format(activity, R.string.update_prompt, "1.2.0")));
    press(android.R.id.button2);
    ReleaseSpec spec = Engine.parse(Engine.fetch("en", "game"), "en", "game");
    assertEquals(UpdateOffers.identity(spec),
        Store.prefs(context()).getString("later_game_en", ""));
    assertTrue(Store.prefs(context()).getLong("later_game_en_until", 0)
        > System.currentTimeMillis());
  }
}
