// Stand-in for the native tunnel library's engine: the Go-side object behind each mobile.Tunnel.
// It reads IP packets from the TUN device, keeps one TCP link to the VPN server, and speaks a small
// protocol of its own with the server stand-in (stubs/host/.../VpnServer.kt). Engines live here,
// under a reference number, as the native library's objects would; ShadowTunnel finds them by it.
//
// Wire: frames of one type byte, a 4-byte big-endian length and the payload, both ways, for every
// transport (the transport's wire name travels in the hello).
//   server C challenge (random bytes)      client H hello: UTF transport, key, name, osVersion,
//   server A admission (1 byte, 0 = in)           then int-length public key and signature
//   client Q DNS query: IPv4 source (4), port (2), DNS message   server R reply with the same prefix
//   client P any other packet (the server drops it)             server I idle: the session ends
//   client S site name                      server T result: UTF site, UTF kind, long millis
package mobile;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

final class Engine {
  static final List<String> SITES =
      List.of("instagram.com", "youtube.com", "facebook.com", "telegram.org", "vk.ru");
  static final int QUEUE_CAPACITY = 256;
  private static final byte[] DNS_ADDRESS = {10, 121, 0, 2};
  private static final Map<Integer, Engine> engines = new ConcurrentHashMap<>();
  private static final AtomicInteger refnums = new AtomicInteger();

  private final TunDevice device;
  private final String host;
  private final int port;
  private final String transport;
  private final String key;
  private final SocketPolicy policy;
  private final DeviceIdentity identity;
  private final Path cache;
  private final Thread link;
  private final Thread reader;
  private final Thread sender;
  private final BlockingQueue<byte[]> udp = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
  private final BlockingQueue<Object[]> siteResults = new LinkedBlockingQueue<>();
  private final Object wake = new Object();
  private final Object writing = new Object();
  private final Object checking = new Object();
  final AtomicLong tcpFlows = new AtomicLong();
  final AtomicLong dnsReplies = new AtomicLong();
  final AtomicLong udpQueued = new AtomicLong();
  final AtomicLong udpQueueFull = new AtomicLong();
  volatile boolean ready;
  volatile boolean dormant;
  volatile int admission;
  private volatile boolean closed;
  private volatile Socket socket;
  private volatile DataOutputStream out;

  private Engine(TunDevice device, String host, int port, String transport, String key,
      SocketPolicy policy, DeviceIdentity identity, Path cache) {
    this.device = device;
    this.host = host;
    this.port = port;
    this.transport = transport;
    this.key = key;
    this.policy = policy;
    this.identity = identity;
    this.cache = cache;
    link = daemon(this::runLink, "tunnel-link");
    reader = daemon(this::runReader, "tunnel-tun-reader");
    sender = daemon(this::runSender, "tunnel-udp-sender");
  }

  /** Checks the arguments, starts the engine in the background and returns its refnum. */
  static int start(long fd, String endpoint, String transport, String key, SocketPolicy policy,
      DeviceIdentity identity, String cachePath) throws Exception {
    TunDevice device = TunDevice.of(fd);
    if (device == null) throw new IllegalArgumentException("no interface behind fd " + fd);
    int colon = endpoint == null ? -1 : endpoint.lastIndexOf(':');
    if (colon <= 0) throw new IllegalArgumentException("endpoint is not host:port");
    int port;
    try {
      port = Integer.parseInt(endpoint.substring(colon + 1));
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("endpoint port is not a number");
    }
    if (port < 1 || port > 65535) throw new IllegalArgumentException("endpoint port out of range");
    if (!"video".equals(transport) && !"http-chunked".equals(transport)) {
      throw new IllegalArgumentException("unknown transport " + transport);
    }
    if (!Mobile.validKey(key)) throw new IllegalArgumentException("malformed key");
    if (policy == null || identity == null) throw new IllegalArgumentException("no policy or identity");
    if (cachePath == null || cachePath.isBlank()) throw new IllegalArgumentException("no cache path");
    Engine engine = new Engine(device, endpoint.substring(0, colon), port, transport, key, policy,
        identity, Paths.get(cachePath));
    int refnum = refnums.incrementAndGet();
    engines.put(refnum, engine);
    engine.link.start();
    engine.reader.start();
    engine.sender.start();
    return refnum;
  }

  static Engine get(int refnum) {
    Engine engine = engines.get(refnum);
    if (engine == null) throw new IllegalStateException("no tunnel " + refnum);
    return engine;
  }

  private static Thread daemon(Runnable body, String name) {
    Thread thread = new Thread(body, name);
    thread.setDaemon(true);
    return thread;
  }

  /** Stops the engine and waits for its threads; later calls return at once. */
  void close() {
    closed = true;
    ready = false;
    closeSocket();
    for (Thread thread : new Thread[] {link, reader, sender}) {
      thread.interrupt();
      boolean interrupted = false;
      while (thread.isAlive()) {
        try {
          thread.join();
        } catch (InterruptedException e) {
          interrupted = true;
        }
      }
      if (interrupted) Thread.currentThread().interrupt();
    }
  }

  // The link: dial, hello, admission, then the server's frames until the connection ends.

  private void runLink() {
    while (!closed) {
      synchronized (wake) {
        while (dormant && !closed) {
          try {
            wake.wait();
          } catch (InterruptedException e) {
            return;
          }
        }
      }
      long backoff = 1000;
      try {
        session();
      } catch (IOException | RuntimeException e) {
        if (admission != 0) backoff = 5000;
      } finally {
        ready = false;
        closeSocket();
      }
      if (dormant) continue;
      try {
        Thread.sleep(backoff);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  private void session() throws IOException {
    Socket s = dial();
    DataInputStream in = new DataInputStream(s.getInputStream());
    DataOutputStream o = new DataOutputStream(s.getOutputStream());
    s.setSoTimeout(10_000);
    byte[] challenge = expect(in, 'C');
    ByteArrayOutputStream hello = new ByteArrayOutputStream();
    DataOutputStream h = new DataOutputStream(hello);
    h.writeUTF(transport);
    h.writeUTF(key);
    h.writeUTF(String.valueOf(identity.name()));
    h.writeUTF(String.valueOf(identity.osVersion()));
    writeBytes(h, identity.publicKey());
    writeBytes(h, identity.sign(challenge));
    writeFrame(o, 'H', hello.toByteArray());
    byte[] verdict = expect(in, 'A');
    admission = verdict.length == 1 ? verdict[0] : 1;
    if (admission != 0) throw new IOException("not admitted: " + admission);
    s.setSoTimeout(0);
    out = o;
    ready = true;
    while (!closed) {
      int type = in.readUnsignedByte();
      byte[] payload = readPayload(in);
      if (type == 'R' && payload.length > 6) {
        dnsReplies.incrementAndGet();
        device.write(dnsReplyPacket(payload));
      } else if (type == 'T') {
        DataInputStream r = new DataInputStream(new java.io.ByteArrayInputStream(payload));
        siteResults.add(new Object[] {r.readUTF(), r.readUTF(), r.readLong()});
      } else if (type == 'I') {
        ready = false;
        dormant = true;
        return;
      }
    }
  }

  private Socket dial() throws IOException {
    IOException failure = new IOException("no address for " + host);
    for (String address : addresses()) {
      Socket s = new Socket();
      socket = s;
      if (closed) {
        s.close();
        break;
      }
      try {
        s.connect(new InetSocketAddress(InetAddress.getByName(address), port), 3000);
        policy.protect(descriptorOf(s));
        return s;
      } catch (IOException e) {
        failure = e;
        s.close();
      }
    }
    throw failure;
  }

  /** The server's addresses from the policy, saved for later; the saved ones when it has none. */
  private List<String> addresses() {
    String resolved;
    try {
      resolved = policy.resolve(host);
    } catch (RuntimeException e) {
      resolved = null;
    }
    if (resolved != null && !resolved.isBlank()) {
      try {
        Files.writeString(cache, resolved.trim());
      } catch (IOException e) {
        // The cache is a fallback only.
      }
    } else {
      try {
        resolved = Files.readString(cache);
      } catch (IOException e) {
        resolved = "";
      }
    }
    // A literal address needs no resolving.
    if (resolved.isBlank() && host.matches("[0-9.]+")) resolved = host;
    List<String> list = new ArrayList<>(Arrays.asList(resolved.trim().split("\\s+")));
    list.removeIf(String::isEmpty);
    return list;
  }

  /**
   * The kernel's descriptor number of s, for SocketPolicy.protect: the JDK hides it, so it is
   * found through /proc (the connection's inode in /proc/net/tcp or tcp6, then the fd linking to
   * that inode). Protecting comes after the connect because only a connected socket shows there.
   * -1 where /proc cannot tell.
   */
  private static int descriptorOf(Socket s) {
    String local = String.format(":%04X", s.getLocalPort());
    String remote = String.format(":%04X", s.getPort());
    try {
      String inode = null;
      for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
        for (String line : Files.readAllLines(Paths.get(table))) {
          String[] f = line.trim().split("\\s+");
          if (f.length > 9 && f[1].endsWith(local) && f[2].endsWith(remote)) inode = f[9];
        }
      }
      if (inode == null) return -1;
      try (var fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
        for (Path fd : fds) {
          try {
            if (Files.readSymbolicLink(fd).toString().equals("socket:[" + inode + "]")) {
              return Integer.parseInt(fd.getFileName().toString());
            }
          } catch (IOException e) {
            // Closed meanwhile.
          }
        }
      }
    } catch (IOException | RuntimeException e) {
      // No /proc here.
    }
    return -1;
  }

  private void closeSocket() {
    Socket s = socket;
    if (s != null) {
      try {
        s.close();
      } catch (IOException e) {
        // Already gone.
      }
    }
    out = null;
  }

  // Packets from the interface.

  private void runReader() {
    while (!closed) {
      byte[] packet;
      try {
        packet = device.read(200);
      } catch (InterruptedException e) {
        return;
      }
      if (packet == null) continue;
      if (dormant) {
        synchronized (wake) {
          dormant = false;
          wake.notifyAll();
        }
      }
      if (packet.length < 20 || (packet[0] >> 4) != 4) continue;
      int ihl = (packet[0] & 0x0f) * 4;
      int protocol = packet[9] & 0xff;
      if (protocol == 6 && packet.length >= ihl + 14) {
        int flags = packet[ihl + 13];
        if ((flags & 0x02) != 0 && (flags & 0x10) == 0) tcpFlows.incrementAndGet();
        if (ready) send('P', packet);
      } else if (protocol == 17 && packet.length >= ihl + 8) {
        if (udp.offer(packet)) udpQueued.incrementAndGet();
        else udpQueueFull.incrementAndGet();
      }
    }
  }

  /** Drains the UDP queue towards the server while connected: DNS to 10.121.0.2:53 as queries. */
  private void runSender() {
    while (!closed) {
      try {
        if (!ready) {
          Thread.sleep(50);
          continue;
        }
        byte[] packet = udp.poll(200, TimeUnit.MILLISECONDS);
        if (packet == null) continue;
        int ihl = (packet[0] & 0x0f) * 4;
        boolean dns = Arrays.equals(packet, 16, 20, DNS_ADDRESS, 0, 4)
            && (packet[ihl + 2] & 0xff) == 0 && (packet[ihl + 3] & 0xff) == 53;
        if (!dns) {
          send('P', packet);
          continue;
        }
        byte[] query = new byte[6 + packet.length - ihl - 8];
        System.arraycopy(packet, 12, query, 0, 4);
        System.arraycopy(packet, ihl, query, 4, 2);
        System.arraycopy(packet, ihl + 8, query, 6, query.length - 6);
        send('Q', query);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  /** An IPv4/UDP packet from 10.121.0.2:53 to the query's source carrying the DNS reply. */
  static byte[] dnsReplyPacket(byte[] reply) {
    int length = 28 + reply.length - 6;
    byte[] p = new byte[length];
    p[0] = 0x45;
    p[2] = (byte) (length >> 8);
    p[3] = (byte) length;
    p[8] = 64;
    p[9] = 17;
    System.arraycopy(DNS_ADDRESS, 0, p, 12, 4);
    System.arraycopy(reply, 0, p, 16, 4);
    int sum = 0;
    for (int i = 0; i < 20; i += 2) sum += ((p[i] & 0xff) << 8) | (p[i + 1] & 0xff);
    while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
    p[10] = (byte) (~sum >> 8);
    p[11] = (byte) ~sum;
    p[21] = 53;
    System.arraycopy(reply, 4, p, 22, 2);
    p[24] = (byte) ((length - 20) >> 8);
    p[25] = (byte) (length - 20);
    System.arraycopy(reply, 6, p, 28, reply.length - 6);
    return p;
  }

  // Site checks through the server.

  void checkSites(SiteChecks cb) {
    synchronized (checking) {
      if (!ready) throw new IllegalStateException("not connected");
      siteResults.clear();
      for (String site : SITES) send('S', site.getBytes(StandardCharsets.UTF_8));
      for (int left = SITES.size(); left > 0; ) {
        Object[] result;
        try {
          result = siteResults.poll(200, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new IllegalStateException("interrupted");
        }
        if (result == null) {
          if (!ready) throw new IllegalStateException("connection lost during the check");
          continue;
        }
        cb.result((String) result[0], (String) result[1], (Long) result[2]);
        left--;
      }
    }
  }

  // Framing.

  private void send(char type, byte[] payload) {
    synchronized (writing) {
      DataOutputStream o = out;
      if (o == null) return;
      try {
        writeFrame(o, type, payload);
      } catch (IOException e) {
        closeSocket();
      }
    }
  }

  private static void writeFrame(DataOutputStream o, char type, byte[] payload) throws IOException {
    o.writeByte(type);
    writeBytes(o, payload);
    o.flush();
  }

  private static void writeBytes(DataOutputStream o, byte[] bytes) throws IOException {
    byte[] b = bytes == null ? new byte[0] : bytes;
    o.writeInt(b.length);
    o.write(b);
  }

  private static byte[] expect(DataInputStream in, char type) throws IOException {
    int got = in.readUnsignedByte();
    byte[] payload = readPayload(in);
    if (got != type) throw new IOException("expected frame " + type + ", got " + (char) got);
    return payload;
  }

  private static byte[] readPayload(DataInputStream in) throws IOException {
    int length = in.readInt();
    if (length < 0 || length > 1 << 20) throw new IOException("bad frame length " + length);
    byte[] payload = new byte[length];
    in.readFully(payload);
    return payload;
  }
}
