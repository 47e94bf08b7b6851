/*
 * Static helpers that limit every request to one host and path prefix, fetch and parse the
 * per-language release manifest, and check downloaded or installed APKs against it. directory
 * builds the base URL from a validated language and kind, and connect validates the full URL and
 * applies the TLS policy, no redirects, timeouts and no caching. fetch reads latest.json capped at
 * 64 KiB, and parse turns it into a ReleaseSpec after checking selection and signer. verifyArchive
 * and verifyFile check package name, version, signer digest, debuggable flag and SDK level. action
 * and inspectInstalled compare the installed package with preferences written by InstallReceiver
 * and by earlier audits.
 */
package de.taldato.updater;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Network;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class Engine {
  /**
   * The release server as host:port; the system property updater.server points it elsewhere, such
   * as at the stand-in of stubs/ on this machine.
   */
  static final String SERVER = System.getProperty("updater.server", "203.0.113.7:80");
  static final String HOST = SERVER.substring(0, SERVER.lastIndexOf(':'));
  static final int PORT = Integer.parseInt(SERVER.substring(SERVER.lastIndexOf(':') + 1));
  static final String ORIGIN = "https://" + SERVER + "/client/";
  /**
   * Hex SHA-256 compared with the manifest's signerSha256 and with the digest of the APK's signing
   * certificate.
   */
  static final String SIGNER =
      "0c98da6a1cc957fcd0cbeef3536b31104751108e5b645a5e453d412a55990338";

  /**
   * Produces two lowercase hex digits per byte; the mask keeps negative bytes from sign-extending,
   * so byte -1 becomes "ff".
   */
  static String hex(byte[] bytes) {
    StringBuilder text = new StringBuilder();
    for (byte value : bytes)
      text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return text.toString();
  }

  static String sha(byte[] bytes) throws Exception {
    return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
  }

  static String directory(String language, String kind) {
    // matches tests the whole string, so only de, en or es and game or updater pass; anything else
    // fails with "selection".
    ReleaseSpec.require(
        language.matches("de|en|es") && kind.matches("game|updater"), "selection");
    // For ("en", "game") this yields ORIGIN + "en/release/"; only the updater kind keeps its own
    // folder name.
    return ORIGIN + language + "/" + (kind.equals("updater") ? "updater" : "release") + "/";
  }

  static HttpsURLConnection connect(String url) throws Exception {
    return connect(url, null);
  }

  /**
   * Every URL component is checked before opening, and a non-null network binds the request to
   * that network.
   */
  static HttpsURLConnection connect(String url, Network network) throws Exception {
    URL target = new URL(url);
    ReleaseSpec.require(
        target.getProtocol().equals("https")
            && target.getHost().equals(HOST)
            && target.getPort() == PORT
            && target.getPath().startsWith("/client/")
            && target.getUserInfo() == null
            && target.getQuery() == null
            && target.getRef() == null,
        "url");
    HttpsURLConnection connection = (HttpsURLConnection) (network == null
        ? target.openConnection() : network.openConnection(target));
    connection.setSSLSocketFactory(TlsPolicy.socketFactory());
    // With redirects off, a response cannot move the request away from the URL checked above.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(20000);
    connection.setReadTimeout(30000);
    connection.setUseCaches(false);
    // Identity encoding keeps the received byte count comparable with Content-Length and
    // spec.bytes.
    connection.setRequestProperty("Accept-Encoding", "identity");
    connection.setRequestProperty("Cache-Control", "no-cache");
    return connection;
  }

  /**
   * Reads until end of stream and throws "size" once the total would exceed maximum; with 65536
   * the 65537th byte fails.
   */
  static byte[] readLimited(InputStream input, int maximum) throws Exception {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] chunk = new byte[8192];
    int read;
    while ((read = input.read(chunk)) != -1) {
      if (output.size() + read > maximum) throw new IOException("size");
      output.write(chunk, 0, read);
    }
    return output.toByteArray();
  }

  static JSONObject json(String text) throws Exception { return new JSONObject(text); }

  /**
   * getBoolean, getInt and getString throw when their keys are missing, while the opt fields fall
   * back to defaults such as minSdk 21.
   */
  static ReleaseSpec parse(String text, String language, String kind) throws Exception {
    JSONObject root = json(text);
    boolean enabled = root.getBoolean("enabled");
    ReleaseSpec spec = new ReleaseSpec(root.getInt("schemaVersion"), enabled,
        root.getString("kind"), root.getString("language"), root.getString("channel"),
        root.optString("releaseId", ""), root.optString("packageName", ""),
        root.optLong("versionCode", 0), root.optString("versionName", ""),
        root.optString("apk", ""), root.optLong("bytes", 0), root.optString("sha256", ""),
        root.optString("signerSha256", ""), root.optInt("minSdk", 21),
        root.optBoolean("debuggable", false), root.optString("notes", ""));
    ReleaseSpec.require(spec.kind.equals(kind) && spec.language.equals(language), "selection");
    // The signer is checked only for enabled manifests, so a disabled one may leave it empty.
    if (enabled) ReleaseSpec.require(spec.signerSha256.equals(SIGNER), "signer");
    return spec;
  }

  /**
   * The connection is released in the finally block even when the response is not 200 or the body
   * is too large.
   */
  static String fetch(String language, String kind) throws Exception {
    HttpsURLConnection connection = connect(directory(language, kind) + "latest.json");
    try {
      if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK)
        throw new IOException("http");
      try (InputStream input = connection.getInputStream()) {
        return new String(readLimited(input, 64 * 1024), "UTF-8");
      }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Returns null both when the package is absent and when the lookup fails for any other reason.
   */
  static PackageInfo installed(Context context, String packageName) {
    try {
      return context.getPackageManager().getPackageInfo(packageName, 0);
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * A missing package counts as version 0; from API 28 the long version code is used.
   */
  static long version(PackageInfo info) {
    if (info == null) return 0;
    return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
  }

  /**
   * Joins package name, update time, path, size and modification time, so a replaced APK gives a
   * new key and invalidates the cached digest.
   */
  static String fingerprintKey(PackageInfo info) {
    File source = new File(info.applicationInfo.sourceDir);
    return info.packageName + "|" + info.lastUpdateTime + "|" + source.getAbsolutePath()
        + "|" + source.length() + "|" + source.lastModified();
  }

  /**
   * Only an enabled game manifest whose versionCode equals the installed one is audited, and an
   * unchanged key skips the rehash.
   */
  static void inspectInstalled(Context context, ReleaseSpec spec) {
    if (!spec.enabled || !spec.kind.equals("game")) return;
    PackageInfo before = installed(context, spec.packageName);
    if (before == null || version(before) != spec.versionCode) return;
    String key = fingerprintKey(before);
    if (key.equals(Store.prefs(context).getString("fingerprint_key", ""))) return;
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] buffer = new byte[65536];
      try (InputStream input = new FileInputStream(before.applicationInfo.sourceDir)) {
        int read;
        while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
      }
      // The key is read again after hashing, and the digest is stored only if the package did not
      // change during the read.
      PackageInfo after = installed(context, spec.packageName);
      if (after != null && key.equals(fingerprintKey(after))) {
        Store.prefs(context).edit().putString("fingerprint_key", key)
            .putString("fingerprint_sha256", hex(digest.digest())).commit();
      }
    } catch (Exception ignored) {
      Log.w("WibWobUpdater", "Installed APK fingerprint unavailable");
    }
  }

  static String action(Context context, ReleaseSpec spec) {
    PackageInfo current = installed(context, spec.packageName);
    // The install counts as ours only when its lastUpdateTime equals the time InstallReceiver
    // recorded; only then are the stored language and release passed on.
    boolean ours = current != null && current.lastUpdateTime
        == Store.prefs(context).getLong("installed_time", -1);
    // Audited means the cached digest belongs to the current APK file and equals the manifest's
    // sha256.
    boolean audited = spec.kind.equals("game") && current != null
        && fingerprintKey(current).equals(Store.prefs(context).getString("fingerprint_key", ""))
        && spec.sha256.equals(Store.prefs(context).getString("fingerprint_sha256", ""));
    return ReleaseSpec.action(spec, version(current),
        ours ? Store.prefs(context).getString("installed_language", "") : "",
        ours ? Store.prefs(context).getString("installed_release", "") : "",
        Build.VERSION.SDK_INT, audited);
  }

  static String updaterVersion(Context context) {
    PackageInfo current = installed(context, context.getPackageName());
    return current == null ? "" : current.versionName;
  }

  static void verifyArchive(Context context, File apk, ReleaseSpec spec) throws Exception {
    // From API 28 signing certificates are requested as well, so signingInfo can be read below.
    int signatureFlag = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : 0;
    PackageInfo info = context.getPackageManager().getPackageArchiveInfo(
        apk.getAbsolutePath(), PackageManager.GET_SIGNATURES | signatureFlag);
    if (info == null || !info.packageName.equals(spec.packageName)
        || version(info) != spec.versionCode
        || !spec.versionName.equals(info.versionName)) throw new SecurityException("package");
    Signature[] signers = Build.VERSION.SDK_INT >= 28 && info.signingInfo != null
        ? info.signingInfo.getApkContentsSigners() : info.signatures;
    // Exactly one signer is accepted, and its certificate digest must equal SIGNER.
    if (signers == null || signers.length != 1
        || !sha(signers[0].toByteArray()).equals(SIGNER)) throw new SecurityException("signer");
    // Debuggable archives are never accepted, whatever the manifest says.
    boolean debuggable = (info.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    if (debuggable || debuggable != spec.debuggable)
      throw new SecurityException("debug_release");
    // minSdkVersion in ApplicationInfo exists only from API 24, so earlier devices skip this
    // check.
    if (Build.VERSION.SDK_INT >= 24
        && info.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT)
      throw new SecurityException("sdk");
    // Checked again here because the installed version can change after action was decided.
    if (version(installed(context, spec.packageName)) > spec.versionCode)
      throw new SecurityException("older");
  }

  /**
   * Reparses the stored manifest with the current language and ready kind, so a language change
   * fails as "selection"; only the length is checked here.
   */
  static ReleaseSpec ready(Context context) throws Exception {
    try (InputStream input = new FileInputStream(Store.manifest(context))) {
      ReleaseSpec spec = parse(new String(readLimited(input, 64 * 1024), "UTF-8"),
          Store.lang(context), Store.prefs(context).getString("ready_kind", "game"));
      if (!spec.enabled || Store.apk(context).length() != spec.bytes)
        throw new IOException("missing");
      return spec;
    }
  }

  /**
   * Hashes the whole file as download does and then repeats the archive checks, so a stored file
   * is verified again before use.
   */
  static void verifyFile(Context context, File file, ReleaseSpec spec) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] buffer = new byte[65536];
    long total = 0;
    try (InputStream input = new FileInputStream(file)) {
      int read;
      while ((read = input.read(buffer)) != -1) {
        total += read;
        digest.update(buffer, 0, read);
      }
    }
    if (total != spec.bytes || !hex(digest.digest()).equals(spec.sha256))
      throw new SecurityException("hash");
    verifyArchive(context, file, spec);
  }
}
