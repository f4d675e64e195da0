/*
 * Java proxy for a native object identified by an integer handle through gomobile's Seq bridge.
 * The public constructor creates that object with __New, and the package constructor wraps an
 * existing handle. Both register the proxy with Seq. Every other operation is a native call on the
 * shared handle.
 */
package mobile;

import go.Seq;

import java.util.Arrays;

public final class Tunnel implements Seq.Proxy {
  static {
    Mobile.touch();
  }

  /**
   * Handle of the native object, fixed at construction.
   */
  private final int refnum;

  @Override
  public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }

  /**
   * Wraps a handle created elsewhere instead of allocating a new one.
   */
  Tunnel(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }

  public Tunnel() {
    this.refnum = __New();
    Seq.trackGoRef(refnum, this);
  }

  public native void close();

  public native boolean ready();

  public native boolean dormant();

  public native int admissionCode();

  public native long tcpFlows();

  public native long dnsReplies();

  public native long tunUdpQueued();

  public native long tunUdpQueueFull();

  public native int tunUdpQueueCapacity();

  /**
   * Results reach the caller through SiteChecks.result.
   */
  public native void checkSites(SiteChecks cb);

  @Override
  public boolean equals(Object o) {
    // Ignores refnum, so any two Tunnel instances compare equal.
    if (o == null || !(o instanceof Tunnel)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Hash of an empty array is constant, matching equals.
    return Arrays.hashCode(new Object[] {});
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("Tunnel").append("{");
    b.append("}");
    return b.toString();
  }

  private static native int __New();
}
