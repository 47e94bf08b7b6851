package de.taldato.updater;

final class BuildConfig {
  static final String TLS_POLICY = "system-and-isrg-roots";
}
