/*
 * Starts the release server with src/test/resources/untrusted.p12 instead of the usual keystore.
 * It checks that fetch throws and that DownloadService.safe reports the exception as tls.
 */
package de.taldato.updater;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TlsTest {
  @Test
  public void untrustedCertificateFailsAsTls() throws Exception {
    Process server = ReleaseServerTest.serve("src/test/resources/untrusted.p12");
    try {
      Engine.fetch("en", "game");
      fail();
    } catch (Exception e) {
      assertEquals("tls", DownloadService.safe(e));
    } finally {
      // Destroying the server in finally frees port 48443 for later tests even when the assertion
      // fails.
      server.destroy();
      server.waitFor();
    }
  }
}
