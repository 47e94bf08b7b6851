/*
 * An immutable, validated release entry from a manifest, which the constructor rejects by throwing
 * IllegalArgumentException with a short code. action ranks a release against the installed version
 * and chosen variant and returns a state keyword.
 */
package de.taldato.updater;

import java.util.Locale;

public final class ReleaseSpec {
    public final boolean enabled;
    public final String kind, language, channel, releaseId, packageName, versionName;
    public final long versionCode, bytes;
    public final String apk, sha256, signerSha256;
    public final int minSdk;
    public final boolean debuggable;
    public final String notes;

    public ReleaseSpec(int schema, boolean enabled, String kind, String language,
            String channel, String releaseId, String packageName, long versionCode,
            String versionName, String apk, long bytes, String sha256,
            String signerSha256, int minSdk, boolean debuggable, String notes) {
        // These four checks run even for disabled entries. The remaining checks run only when
        // enabled.
        require(schema == 1, "schema");
        require("game".equals(kind) || "updater".equals(kind), "kind");
        require("de".equals(language) || "en".equals(language) || "es".equals(language), "language");
        require("release".equals(channel), "channel");
        this.enabled = enabled; this.kind = kind; this.language = language;
        this.channel = channel; this.releaseId = releaseId; this.packageName = packageName;
        this.versionCode = versionCode; this.versionName = versionName; this.apk = apk;
        // Hashes are lowercased so that upper-case input still passes the lowercase-only hex
        // pattern below.
        this.bytes = bytes; this.sha256 = sha256.toLowerCase(Locale.ROOT);
        this.signerSha256 = signerSha256.toLowerCase(Locale.ROOT);
        this.minSdk = minSdk; this.debuggable = debuggable; this.notes = notes;
        if (!enabled) return;
        require(safeName(releaseId) && safeName(apk) && apk.endsWith(".apk"), "filename");
        // Each kind may name only its one fixed package, so a manifest cannot redirect an install
        // to another app.
        require(("game".equals(kind) ? "com.Level5.YWWWUS" : "de.taldato.updater").equals(packageName), "package");
        // The upper bound of 2,100,000,000 keeps the value inside int range.
        require(versionCode > 0 && versionCode <= 2_100_000_000L, "version");
        require(versionName != null && !versionName.isEmpty() && versionName.length() <= 80, "version");
        // Sizes above 1 GiB (1,073,741,824 bytes) are rejected.
        require(bytes > 0 && bytes <= 1024L * 1024L * 1024L, "size");
        require(this.sha256.matches("[a-f0-9]{64}") && this.signerSha256.matches("[a-f0-9]{64}"), "hash");
        require(minSdk >= 1 && minSdk <= 100, "sdk");
        require(!debuggable, "debug_release");
        require(notes != null && notes.length() <= 16_000, "notes");
    }

    /**
     * Accepts 1 to 120 characters that start with a letter or digit. "a..b" fits the pattern but
     * is still refused because it contains "..".
     */
    public static boolean safeName(String value) {
        return value != null && value.matches("[A-Za-z0-9][A-Za-z0-9_.-]{0,119}")
                && !value.contains("..");
    }

    public static void require(boolean condition, String code) {
        if (!condition) throw new IllegalArgumentException(code);
    }

    /**
     * Shorthand that keeps the variant comparison enabled.
     */
    public static String action(ReleaseSpec r, long installed, String language,
            String variant, int api) {
        return action(r, installed, language, variant, api, false);
    }

    /**
     * Checks run in a fixed order and the first match wins. For example, enabled with minSdk 24,
     * api 30, installed 5 and versionCode 7 gives "update", while installed 0 means not installed.
     * Only at equal versions does a game release whose language or release id differs from the
     * chosen one report "variant".
     */
    public static String action(ReleaseSpec r, long installed, String language,
            String variant, int api, boolean ignoreVariant) {
        if (!r.enabled) return "unavailable";
        if (r.minSdk > api) return "unsupported";
        if (installed > r.versionCode) return "older";
        if (installed == 0) return "install";
        if (installed < r.versionCode) return "update";
        if (ignoreVariant) return "current";
        if ("game".equals(r.kind) && (!r.language.equals(language) || !r.releaseId.equals(variant)))
            return "variant";
        return "current";
    }
}
