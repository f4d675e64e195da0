package mobile;

/**
 * Callback type taken by Tunnel.checkSites.
 */
public interface SiteChecks {
  void result(String server, String host, long millis);
}
