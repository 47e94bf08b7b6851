/*
 * Resolves the stored appearance choice into light or dark and builds a fixed set of UI colors for
 * that mode. isDark reads the system night mode only when the choice is system.
 */
package de.taldato.updater;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;

final class Palette {
    final boolean dark;
    final int background, surface, text, muted, line, accent, accentSoft,
            success, successSoft, error, errorSoft;

    static String choice(Context c) {
        String v = Store.prefs(c).getString("appearance", "system");
        // Any missing or unexpected stored value falls back to system.
        return v.matches("system|light|dark") ? v : "system";
    }

    static boolean isDark(Context c) {
        String choice = choice(c);
        // && binds tighter than ||, so system counts as dark only in night mode, dark is always
        // dark, and light never is.
        return choice.equals("dark") || choice.equals("system")
                && (c.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Each color picks one of two fixed hex values according to dark, which is computed once per
     * instance.
     */
    Palette(Context c) {
        dark = isDark(c);
        background = Color.parseColor(dark ? "#102B43" : "#126EA8");
        surface = Color.parseColor(dark ? "#244B63" : "#D6F6FC");
        text = Color.parseColor(dark ? "#F0FAFF" : "#203946");
        muted = Color.parseColor(dark ? "#BDDCE9" : "#3F697B");
        line = Color.parseColor(dark ? "#426D82" : "#83CADD");
        accent = Color.parseColor(dark ? "#FBE58C" : "#145D89");
        accentSoft = Color.parseColor(dark ? "#315A70" : "#95DBED");
        success = Color.parseColor(dark ? "#7CD9B5" : "#167355");
        successSoft = Color.parseColor(dark ? "#173B33" : "#EAF7F1");
        error = Color.parseColor(dark ? "#FFB4AE" : "#B33438");
        errorSoft = Color.parseColor(dark ? "#45282D" : "#FFF0EF");
    }
}
