package de.taldato.updater;

import static de.taldato.updater.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.provider.Settings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The jobs that need no release server; the server is down here. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void resourcesResolveThroughHandWrittenIds() {
    Context c = context();
    assertEquals("Version 2.0 is ready to download.", Store.format(c, R.string.alert_update_body, "2.0"));
    Store.prefs(c).edit().putString("language", "de").commit();
    assertEquals("Version 2.0 steht zum Download bereit.",
        Store.format(c, R.string.alert_update_body, "2.0"));
    Bitmap panel = GameUi.bitmap(c, R.drawable.ww_panel);
    assertEquals(64, panel.getWidth());
    Drawable band = GameUi.title(c, "").getBackground();
    band.setBounds(0, 0, 100, 60);
    Bitmap once = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
    band.draw(new Canvas(once));
    Bitmap again = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
    band.draw(new Canvas(again));
    assertEquals(once.getPixel(50, 30), again.getPixel(50, 30));
  }

  @Test
  public void checkWithServerDownShowsNetworkError() throws Exception {
    MainActivity activity = start(true);
    assertTrue(text(activity.game).contains(Store.text(activity, R.string.not_installed)));
    click(activity, R.string.check);
    until(() -> dialogText().contains(Store.text(activity, R.string.error_network)));
  }

  static void choose(int position) {
    ((android.app.AlertDialog) dialog()).getListView().performItemClick(null, position, 0);
  }

  static JobScheduler jobs() {
    return (JobScheduler) context().getSystemService(Context.JOB_SCHEDULER_SERVICE);
  }

  @Test
  public void firstStartStoresLanguageAndSchedulesAlerts() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        android.Manifest.permission.POST_NOTIFICATIONS);
    MainActivity activity = start(false);
    choose(0);
    press(android.R.id.button1);
    assertEquals("de", Store.lang(activity));
    assertTrue(dialogText().contains(Store.text(activity, R.string.alert_explanation)));
    assertTrue(dialogText().contains("Hinweise einschalten"));
    press(android.R.id.button1);
    assertTrue(Store.prefs(activity).getBoolean("setup_done", false));
    assertEquals(7401, jobs().getAllPendingJobs().get(0).getId());
  }

  @Test
  public void settingsChangeLanguageAppearanceAndAlerts() throws Exception {
    MainActivity activity = start(true);
    click(activity, R.string.settings);
    choose(0);
    choose(2);
    press(android.R.id.button1);
    assertTrue(text(activity.status).contains("En espera"));
    int light = activity.palette.text;
    click(activity, R.string.settings);
    choose(1);
    choose(2);
    press(android.R.id.button1);
    assertTrue(activity.palette.dark);
    assertNotEquals(light, activity.status.getCurrentTextColor());

    // Alerts on without the notification permission: ask, then offer the system settings.
    click(activity, R.string.settings);
    choose(2);
    assertEquals(android.Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    activity.onRequestPermissionsResult(1, new String[0], new int[] {-1});
    assertTrue(dialogText().contains(Store.text(activity, R.string.alert_blocked)));
    press(android.R.id.button1);
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS,
        shadowOf(activity).getNextStartedActivity().getAction());

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        android.Manifest.permission.POST_NOTIFICATIONS);
    shadowOf(jobs()).failOnJob(7401);
    activity.onRequestPermissionsResult(1, new String[0], new int[] {0});
    assertTrue(dialogText().contains(Store.text(activity, R.string.alert_schedule_error)));
    click(activity, R.string.settings);
    choose(2);
    assertTrue(jobs().getAllPendingJobs().isEmpty());
    assertFalse(UpdateNotifications.enabled(activity));
  }

  @Test
  public void installAsksPermissionThenPreparesAndReachesSignerCheck() throws Exception {
    Context c = context();
    Files.copy(Paths.get("stubs/release/client/en/release/latest.json"),
        Store.manifest(c).toPath(), StandardCopyOption.REPLACE_EXISTING);
    Files.copy(Paths.get("stubs/release/client/en/release/game-1.2.0.apk"),
        Store.apk(c).toPath(), StandardCopyOption.REPLACE_EXISTING);
    Store.prefs(c).edit().putString("ready_kind", "game").commit();
    Store.status(c, "ready", "", 100);
    MainActivity activity = start(true);
    click(activity, R.string.install);
    assertTrue(dialogText().contains(Store.text(activity, R.string.permission_body)));
    press(android.R.id.button1);
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    shadowOf(c.getPackageManager()).setCanRequestPackageInstalls(true);
    activity.onPause();
    activity.onResume();
    until(() -> Store.prefs(c).getString("state", "").equals("error"));
    assertEquals("package", Store.prefs(c).getString("detail", ""));
    assertFalse(Store.prefs(c).getBoolean("resume_install", true));
  }

  @Test
  public void installResultsReachTheScreen() throws Exception {
    MainActivity activity = start(true);
    Context c = context();
    Store.prefs(c).edit().putInt("install_session", 5).putString("install_kind", "updater")
        .commit();
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    Intent result = new Intent(c, InstallReceiver.class).putExtra("owned_session", 5)
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, confirm);
    new InstallReceiver().onReceive(c, result);
    assertEquals(confirm.getAction(), shadowOf(RuntimeEnvironment.getApplication())
        .getNextStartedActivity().getAction());
    until(() -> activity.install.getVisibility() == android.view.View.VISIBLE);
    new InstallReceiver().onReceive(c, result.putExtra(PackageInstaller.EXTRA_STATUS,
        PackageInstaller.STATUS_FAILURE_ABORTED));
    until(() -> text(activity.status).contains(Store.text(c, R.string.cancelled)));
    Store.prefs(c).edit().putInt("install_session", 6).commit();
    new InstallReceiver().onReceive(c, result.putExtra("owned_session", 6)
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
    until(() -> text(activity.status).contains(Store.text(c, R.string.installed_ok)));
  }

  @Test
  public void opensInstalledGameAndAbout() throws Exception {
    PackageInfo game = new PackageInfo();
    game.packageName = "com.Level5.YWWWUS";
    game.versionName = "0.9";
    shadowOf(context().getPackageManager()).installPackage(game);
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(game.packageName);
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = game.packageName;
    info.activityInfo.name = "Game";
    shadowOf(context().getPackageManager()).addResolveInfoForIntent(launch, info);
    MainActivity activity = start(true);
    assertTrue(text(activity.game).contains("Installed: 0.9"));
    click(activity, R.string.open_game);
    assertEquals(new ComponentName(game.packageName, "Game"),
        shadowOf(activity).getNextStartedActivity().getComponent());
    click(activity, R.string.about);
    assertTrue(dialogText().contains(Store.format(activity, R.string.about_body, "1.0.0")));
  }

  @Test
  public void releaseRankingGivesEachAction() throws Exception {
    ReleaseSpec game = Engine.parse(manifest("en", "release", "notes", ""), "en", "game");
    ReleaseSpec off = Engine.parse(manifest("en", "release", "enabled", false), "en", "game");
    assertEquals("unavailable", ReleaseSpec.action(off, 0, "en", "", 35));
    assertEquals("unsupported", ReleaseSpec.action(game, 0, "en", "", 20));
    assertEquals("older", ReleaseSpec.action(game, 4, "en", "game-en-1.2.0", 35));
    assertEquals("install", ReleaseSpec.action(game, 0, "en", "", 35));
    assertEquals("update", ReleaseSpec.action(game, 2, "en", "game-en-1.2.0", 35));
    assertEquals("current", ReleaseSpec.action(game, 3, "en", "game-en-1.2.0", 35));
    assertEquals("variant", ReleaseSpec.action(game, 3, "de", "game-en-1.2.0", 35));
    assertEquals("variant", ReleaseSpec.action(game, 3, "en", "game-de-1.2.0", 35));
    assertEquals("current", ReleaseSpec.action(game, 3, "de", "game-de-1.2.0", 35, true));
    ReleaseSpec updater = Engine.parse(manifest("en", "updater", "notes", ""), "en", "updater");
    assertEquals("current", ReleaseSpec.action(updater, 2, "de", "", 35));
  }

  /** The stand-in's manifest of a language and folder with one field replaced. */
  static String manifest(String language, String folder, String key, Object value)
      throws Exception {
    Path path = Paths.get("stubs/release/client", language, folder, "latest.json");
    return new JSONObject(new String(Files.readAllBytes(path), "UTF-8")).put(key, value)
        .toString();
  }

  static String refusal(String text, String language, String kind) {
    return assertThrows(IllegalArgumentException.class, () -> Engine.parse(text, language, kind))
        .getMessage();
  }

  @Test
  public void parseRefusesForeignOrUnsafeManifests() throws Exception {
    String game = manifest("en", "release", "notes", "");
    assertEquals("selection", refusal(game, "de", "game"));
    assertEquals("selection", refusal(game, "en", "updater"));
    assertEquals("signer", refusal(manifest("en", "release", "signerSha256",
        "00".repeat(32)), "en", "game"));
    assertEquals("package", refusal(manifest("en", "release", "packageName",
        "de.taldato.updater"), "en", "game"));
    assertEquals("filename", refusal(manifest("en", "release", "apk", "game..1.apk"),
        "en", "game"));
    assertEquals("filename", refusal(manifest("en", "release", "apk", "game-1.2.0.zip"),
        "en", "game"));
    assertEquals("debug_release", refusal(manifest("en", "release", "debuggable", true),
        "en", "game"));
    JSONObject off = new JSONObject(manifest("en", "release", "enabled", false))
        .put("signerSha256", "");
    assertEquals("unavailable",
        Engine.action(context(), Engine.parse(off.toString(), "en", "game")));
  }

  @Test
  public void laterSilencesAlertUntilItsTimeAndOtherLanguagesStaySilent() throws Exception {
    Context c = context();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        android.Manifest.permission.POST_NOTIFICATIONS);
    UpdateNotifications.setEnabled(c, true);
    ReleaseSpec spec = Engine.parse(manifest("en", "updater", "notes", ""), "en", "updater");
    Store.prefs(c).edit().putString("later_updater_en", UpdateOffers.identity(spec))
        .putLong("later_updater_en_until", System.currentTimeMillis() + 60000).commit();
    assertFalse(UpdateNotifications.post(c, spec));
    ReleaseSpec spanish =
        Engine.parse(manifest("es", "updater", "notes", ""), "es", "updater");
    assertFalse(UpdateNotifications.post(c, spanish));
    assertNull(shadowOf(UpdateNotifications.manager(c)).getNotification(1702));
    Store.prefs(c).edit()
        .putLong("later_updater_en_until", System.currentTimeMillis() - 1).commit();
    assertTrue(UpdateNotifications.post(c, spec));
    assertNotNull(shadowOf(UpdateNotifications.manager(c)).getNotification(1702));
  }

  @Test
  public void recoverOnResumeSettlesARecordedSession() throws Exception {
    Context c = context();
    Files.write(Store.apk(c).toPath(), new byte[] {1});
    Files.write(Store.manifest(c).toPath(), new byte[] {1});
    Store.prefs(c).edit().putInt("install_session", 77).putString("install_kind", "game")
        .commit();
    Store.status(c, "awaiting", "", 100);
    MainActivity activity = start(true);
    assertEquals("ready", Store.prefs(c).getString("state", ""));
    assertEquals("interrupted", Store.prefs(c).getString("detail", ""));
    assertFalse(Store.prefs(c).contains("install_session"));

    Store.clearReady(c);
    Store.prefs(c).edit().putInt("install_session", 78).commit();
    activity.onPause();
    activity.onResume();
    assertEquals("error", Store.prefs(c).getString("state", ""));
    assertEquals("interrupted", Store.prefs(c).getString("detail", ""));

    Store.prefs(c).edit().putInt("install_session", 79).putString("install_kind", "updater")
        .putString("install_package", c.getPackageName()).putLong("install_version", 1)
        .commit();
    activity.onPause();
    activity.onResume();
    assertEquals("installed", Store.prefs(c).getString("state", ""));
    assertFalse(Store.prefs(c).contains("install_session"));
  }
}
