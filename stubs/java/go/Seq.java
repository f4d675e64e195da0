// Stand-in for the Java half of the native tunnel library's binding runtime: it counts the
// references that Java proxies hold on objects living on the engine's side, which here is Java too.
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
  /** A Java object standing for an engine-side object under a reference number. */
  public interface Proxy {
    int incRefnum();
  }

  private static final Map<Integer, Integer> refs = new HashMap<>();

  private Seq() {}

  /** Another reference to refnum is handed to the engine side. */
  public static synchronized void incGoRef(int refnum, Proxy proxy) {
    refs.merge(refnum, 1, Integer::sum);
  }

  /** proxy now holds refnum. */
  public static synchronized void trackGoRef(int refnum, Proxy proxy) {
    // Counts only; gomobile releases this reference once the proxy is collected.
    refs.merge(refnum, 1, Integer::sum);
  }
}
