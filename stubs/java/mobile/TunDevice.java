// Stand-in for the kernel's TUN device behind a VPN interface descriptor: IP packets that apps
// send wait for the tunnel to read them; packets that the tunnel writes wait for the apps.
package mobile;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class TunDevice {
  private static final Map<Long, TunDevice> attached = new ConcurrentHashMap<>();

  private final BlockingQueue<byte[]> fromApps = new LinkedBlockingQueue<>();
  private final BlockingQueue<byte[]> toApps = new LinkedBlockingQueue<>();

  private TunDevice() {}

  /** A new device behind the descriptor number fd. */
  public static TunDevice attach(long fd) {
    TunDevice device = new TunDevice();
    attached.put(fd, device);
    return device;
  }

  /** The device behind fd, or null where none was attached. */
  public static TunDevice of(long fd) {
    return attached.get(fd);
  }

  /** An app sends an IP packet into the VPN. */
  public void send(byte[] packet) {
    fromApps.add(packet);
  }

  /** The next IP packet that the tunnel wrote towards the apps, or null after the timeout. */
  public byte[] receive(long timeoutMillis) throws InterruptedException {
    return toApps.poll(timeoutMillis, TimeUnit.MILLISECONDS);
  }

  /** The tunnel reads the next IP packet from the apps, or null after the timeout. */
  public byte[] read(long timeoutMillis) throws InterruptedException {
    return fromApps.poll(timeoutMillis, TimeUnit.MILLISECONDS);
  }

  /** The tunnel writes an IP packet towards the apps. */
  public void write(byte[] packet) {
    toApps.add(packet);
  }
}
