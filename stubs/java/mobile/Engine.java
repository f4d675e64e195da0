// Placeholder until the tunnel engine stand-in lands.
package mobile;

final class Engine {
  static int start(long fd, String endpoint, String transport, String key, SocketPolicy policy,
      DeviceIdentity identity, String cachePath) throws Exception {
    throw new Exception("no engine");
  }
}
