/*
 * Callback that receives a host, a kind and a millisecond value.
 */
package mobile;

public interface SiteChecks {
  void result(String host, String kind, long millis);
}
