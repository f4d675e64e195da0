// Stand-in for the native tunnel library's package-level functions (see stubs/README in the
// project README): the key rule and the key-name lookup are real; the tunnel runs on Engine.
package mobile;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;
import org.json.JSONObject;

public abstract class Mobile {
  private static final Pattern KEY = Pattern.compile("[A-Za-z0-9_-]{64,256}");

  private Mobile() {}

  /** Loads the library; the stand-in has nothing to load. */
  public static void touch() {}

  /** A key is 64 to 256 characters of the URL-safe base64 alphabet. */
  public static boolean validKey(String key) {
    return key != null && KEY.matcher(key).matches();
  }

  /** Asks the provider's site for the key's name; throws on a refusal or a failure. */
  public static String fetchKeyName(String key) throws Exception {
    HttpURLConnection connection =
        (HttpURLConnection) new URL("https://app.vpnkeys.example/api/key-name").openConnection();
    try {
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(10_000);
      connection.setDoOutput(true);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(key.getBytes(StandardCharsets.US_ASCII));
      }
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new Exception("key name refused: HTTP " + connection.getResponseCode());
      }
      byte[] body = connection.getInputStream().readAllBytes();
      return new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("name");
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Starts a tunnel on the interface fd to endpoint ("host:port"), returning at once; the
   * connection is made in the background. Throws on malformed arguments.
   */
  public static Tunnel startWithEndpointCache(long fd, String endpoint, String transport, String key,
      SocketPolicy policy, DeviceIdentity identity, String cachePath) throws Exception {
    return new Tunnel(Engine.start(fd, endpoint, transport, key, policy, identity, cachePath));
  }
}
