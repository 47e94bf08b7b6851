/*
 * Stand-in for the release server, which cannot be reached here: a small HTTPS server on the
 * JDK's own HttpsServer that serves the files below a folder (stubs/release by default) at their
 * paths, such as client/en/release/latest.json and the APK that a manifest names, with
 * Content-Length, and 404 for anything else. Its key and certificate for 127.0.0.1 come from
 * stubs/server.p12; runs trust it through the JVM's trust store (stubs/trust.p12).
 * Start: java stubs/server/ReleaseServer.java [port] [folder] [keystore]
 */
package server;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReleaseServer {
  public static HttpsServer start(int port, String folder, String keystore) throws Exception {
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream input = new FileInputStream(keystore)) {
      keys.load(input, password);
    }
    KeyManagerFactory factory =
        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, password);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(factory.getKeyManagers(), null, null);
    Path root = Paths.get(folder).toAbsolutePath().normalize();
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.createContext("/", exchange -> {
      Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
      boolean found = exchange.getRequestMethod().equals("GET") && file.startsWith(root)
          && Files.isRegularFile(file);
      byte[] body = found ? Files.readAllBytes(file) : new byte[0];
      exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
      try (OutputStream output = exchange.getResponseBody()) {
        output.write(body);
      }
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception {
    start(args.length > 0 ? Integer.parseInt(args[0]) : 48443,
        args.length > 1 ? args[1] : "stubs/release", args.length > 2 ? args[2] : "stubs/server.p12");
    System.out.println("Release server stand-in on https://127.0.0.1:"
        + (args.length > 0 ? args[0] : "48443") + "/client/");
  }
}
