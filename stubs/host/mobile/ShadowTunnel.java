// Stand-in for the native half of mobile.Tunnel: a Robolectric shadow giving its native methods
// bodies, each running on the engine that the proxy's refnum names (see Engine).
package mobile;

import java.lang.reflect.Field;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Tunnel.class)
public class ShadowTunnel {
  @RealObject private Tunnel realTunnel;

  private Engine engine() {
    try {
      Field refnum = Tunnel.class.getDeclaredField("refnum");
      refnum.setAccessible(true);
      return Engine.get(refnum.getInt(realTunnel));
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  @Implementation
  protected void close() {
    engine().close();
  }

  @Implementation
  protected boolean ready() {
    return engine().ready;
  }

  @Implementation
  protected boolean dormant() {
    return engine().dormant;
  }

  @Implementation
  protected int admissionCode() {
    return engine().admission;
  }

  @Implementation
  protected long tcpFlows() {
    return engine().tcpFlows.get();
  }

  @Implementation
  protected long dnsReplies() {
    return engine().dnsReplies.get();
  }

  @Implementation
  protected long tunUdpQueued() {
    return engine().udpQueued.get();
  }

  @Implementation
  protected long tunUdpQueueFull() {
    return engine().udpQueueFull.get();
  }

  @Implementation
  protected int tunUdpQueueCapacity() {
    return Engine.QUEUE_CAPACITY;
  }

  @Implementation
  protected void checkSites(SiteChecks cb) {
    engine().checkSites(cb);
  }

  /**
   * Throws here, so new Tunnel() fails; a gomobile binding's __New creates a Go object instead.
   */
  @Implementation
  protected static int __New() {
    throw new UnsupportedOperationException("a Tunnel comes from Mobile.startWithEndpointCache");
  }
}
