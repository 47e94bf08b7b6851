/*
 * Central persistence for the updater: one private preferences file for state, plus the downloads
 * folder that holds the ready APK and manifest. It also renders strings in the app's own language
 * setting. Status changes go through status, and busy reads them back.
 */
package de.taldato.updater;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.io.File;
import java.util.Locale;

final class Store {
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("updater", Context.MODE_PRIVATE);
    }

    static String lang(Context c) {
        String configured = prefs(c).getString("language", "");
        // Unknown or missing values fall back to en.
        return configured.matches("de|en|es") ? configured : "en";
    }

    static String text(Context c, int id) {
        return format(c, id);
    }

    /**
     * Builds a context overridden with the chosen locale on every call, so strings follow the
     * app's setting rather than the system language.
     */
    static String format(Context c, int id, Object... args) {
        Configuration configuration = new Configuration(c.getResources().getConfiguration());
        configuration.setLocale(new Locale(lang(c)));
        Context localized = c.createConfigurationContext(configuration);
        return localized.getString(id, args);
    }

    static File dir(Context c) {
        File d = new File(c.getFilesDir(), "downloads");
        // Throws with code "storage" when the folder cannot be created.
        if (!d.exists() && !d.mkdirs()) throw new IllegalStateException("storage");
        return d;
    }

    static File manifest(Context c) { return new File(dir(c), "ready.json"); }
    static File apk(Context c) { return new File(dir(c), "ready.apk"); }

    /**
     * apply() writes asynchronously, and a null detail is stored as an empty string.
     */
    static void status(Context c, String state, String detail, int progress) {
        prefs(c).edit().putString("state", state)
                .putString("detail", detail == null ? "" : detail)
                .putInt("progress", progress).apply();
    }

    static boolean busy(Context c) {
        String s = prefs(c).getString("state", "");
        // Only these three states count as busy. awaiting, ready and error do not.
        return s.equals("downloading") || s.equals("verifying") || s.equals("preparing");
    }

    /**
     * Removes the ready APK and manifest together with their ready_* preference keys.
     */
    static void clearReady(Context c) {
        apk(c).delete(); manifest(c).delete();
        prefs(c).edit().remove("ready_language")
                .remove("ready_kind").apply();
    }
}
