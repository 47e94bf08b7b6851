/*
 * Derives preference keys and '|'-joined release identities from a ReleaseSpec, and accepts only
 * the "update" and "variant" actions as worth an alert.
 */
package de.taldato.updater;

final class UpdateOffers {
    static String identity(ReleaseSpec spec) {
        return spec.kind + "|" + spec.language + "|" + spec.versionCode + "|"
                + spec.releaseId + "|" + spec.sha256;
    }

    static boolean eligible(String action) {
        return action.equals("update") || action.equals("variant");
    }

    static String key(ReleaseSpec spec) {
        return "later_" + spec.kind + "_" + spec.language;
    }
}
