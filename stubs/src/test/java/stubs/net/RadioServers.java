// Test-side stand-in for the radio services (radiko, smartstream HLS, radimo select_stream + websocket),
// served from 127.0.0.1 with a self-signed certificate the JVM is made to trust.
package stubs.net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.*;

public final class RadioServers {
  private static final String MARK = "stubs.net.port"; // JVM-wide: holds the websocket port
  private static final SecureRandom RND = new SecureRandom();
  private static final Map<String, Integer> offsets = new ConcurrentHashMap<>();
  private static final Set<String> valid = ConcurrentHashMap.newKeySet();
  private static final Set<String> wsTokens = ConcurrentHashMap.newKeySet();
  private static final Pattern STATION = Pattern.compile("/v3/station/stream/[^/]+/([^/]+)\\.xml");
  private static final Pattern LIVE = Pattern.compile("/[^/]+/_definst_/simul-stream\\.stream/playlist\\.m3u8");
  private static byte[] key, seg, png, opus;
  private static long t0; // Instant, not System.currentTimeMillis (Robolectric fakes that)
  private static int wsPort;

  private RadioServers() {}

  public static synchronized void start(File keyFile) {
    synchronized (MARK) { // interned literal: one lock across class loaders
      if (System.getProperty(MARK) != null) return;
      try {
        File dir = Files.createTempDirectory("radio-stubs").toFile();
        ffmpeg(dir, "-f", "lavfi", "-i", "sine=frequency=440:duration=2", "-c:a", "aac", "-b:a", "48k", "-f", "adts", "seg.aac");
        ffmpeg(dir, "-f", "lavfi", "-i", "color=c=red:s=64x64", "-frames:v", "1", "cover.png");
        ffmpeg(dir, "-f", "lavfi", "-i", "sine=frequency=440:duration=3", "-c:a", "libopus", "-f", "ogg", "stream.opus");
        key = Files.readAllBytes(keyFile.toPath());
        seg = Files.readAllBytes(new File(dir, "seg.aac").toPath());
        png = Files.readAllBytes(new File(dir, "cover.png").toPath());
        opus = Files.readAllBytes(new File(dir, "stream.opus").toPath());
        SSLContext server = tls(dir);
        t0 = Instant.now().toEpochMilli();
        wsPort = startWebSocket();
        HttpsServer hs = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        hs.setHttpsConfigurator(new HttpsConfigurator(server));
        hs.setExecutor(Executors.newCachedThreadPool(RadioServers::daemon));
        hs.createContext("/", RadioServers::handle);
        Thread t = daemon(hs::start); // dispatcher thread inherits daemon status
        t.start();
        t.join();
        System.setProperty(MARK, Integer.toString(wsPort));
      } catch (Exception e) {
        throw new IllegalStateException("radio stubs failed to start", e);
      }
    }
  }

  private static Thread daemon(Runnable r) {
    Thread t = new Thread(r, "radio-stubs");
    t.setDaemon(true);
    return t;
  }

  private static void run(File dir, String... cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
        .redirectOutput(new File(dir, "log.txt")).start();
    if (p.waitFor() != 0) throw new IOException("failed: " + String.join(" ", cmd));
  }

  private static void ffmpeg(File dir, String... args) throws Exception {
    List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-y", "-loglevel", "error"));
    cmd.addAll(List.of(args));
    run(dir, cmd.toArray(new String[0]));
  }

  /** Makes the certificate, installs a trust-only-it default context; returns the server context. */
  private static SSLContext tls(File dir) throws Exception {
    char[] pw = "changeit".toCharArray();
    File ks = new File(dir, "server.p12");
    run(dir, System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stub",
        "-keyalg", "RSA", "-keysize", "2048", "-validity", "3", "-storetype", "PKCS12",
        "-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit", "-dname", "CN=localhost",
        "-ext", "SAN=dns:localhost,dns:radiko.jp,dns:tf-f-rpaa-radiko.smartstream.ne.jp,"
            + "dns:f-radiko.smartstream.ne.jp,dns:api.radimo.smen.biz,ip:127.0.0.1");
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(ks)) { store.load(in, pw); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(store, pw);
    SSLContext server = SSLContext.getInstance("TLS");
    server.init(kmf.getKeyManagers(), null, null);
    Certificate cert = store.getCertificate("stub");
    KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
    trust.load(null, null);
    trust.setCertificateEntry("stub", cert);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(trust);
    SSLContext client = SSLContext.getInstance("TLS");
    client.init(null, tmf.getTrustManagers(), null);
    SSLContext.setDefault(client);
    HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
    return server;
  }

  private static String hex(int bytes) {
    byte[] b = new byte[bytes];
    RND.nextBytes(b);
    StringBuilder s = new StringBuilder();
    for (byte x : b) s.append(String.format("%02x", x));
    return s.toString();
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> m = new HashMap<>();
    if (raw != null) for (String kv : raw.split("&")) {
      int i = kv.indexOf('=');
      if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
    }
    return m;
  }

  private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
    if (type != null) ex.getResponseHeaders().set("Content-Type", type);
    boolean head = "HEAD".equals(ex.getRequestMethod());
    if (head) ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
    ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
    if (!head) ex.getResponseBody().write(body);
  }

  private static void text(HttpExchange ex, int code, String type, String body) throws IOException {
    send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
  }

  private static String playlist(HttpExchange ex, boolean live) {
    long n = live ? (Instant.now().toEpochMilli() - t0) / 2000 : 0;
    StringBuilder s = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:" + n + "\n");
    if (!live) s.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
    String host = ex.getRequestHeaders().getFirst("Host");
    for (long k = n; k < n + 3; k++) s.append("#EXTINF:2.0,\nhttps://").append(host).append("/seg/seg.aac?n=").append(k).append('\n');
    if (!live) s.append("#EXT-X-ENDLIST\n");
    return s.toString();
  }

  private static void handle(HttpExchange ex) throws IOException {
    try (ex) {
      String path = ex.getRequestURI().getPath();
      var h = ex.getRequestHeaders();
      String tok = h.getFirst("X-Radiko-AuthToken");
      boolean ok = tok != null && valid.contains(tok);
      String m3u = "application/vnd.apple.mpegurl";
      Matcher st = STATION.matcher(path);
      if (path.equals("/v2/api/auth1")) {
        if (h.getFirst("X-Radiko-App") == null) { text(ex, 400, "text/plain", "bad request"); return; }
        String t = hex(16);
        int off = RND.nextInt(key.length - 15);
        offsets.put(t, off);
        ex.getResponseHeaders().set("X-Radiko-AuthToken", t);
        ex.getResponseHeaders().set("X-Radiko-KeyOffset", Integer.toString(off));
        ex.getResponseHeaders().set("X-Radiko-KeyLength", "16");
        text(ex, 200, "text/plain", "OK");
      } else if (path.equals("/v2/api/auth2")) {
        Integer off = tok == null ? null : offsets.get(tok);
        String loc = h.getFirst("X-Radiko-Location");
        if (off == null || loc == null || loc.isBlank() || !Base64.getEncoder()
            .encodeToString(Arrays.copyOfRange(key, off, off + 16)).equals(h.getFirst("X-Radiko-PartialKey"))) {
          text(ex, 401, "text/plain", "unauthorized");
          return;
        }
        valid.add(tok);
        text(ex, 200, "text/plain", "JP13,tokyo Japan");
      } else if (st.matches()) {
        text(ex, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><urls>"
            + "<url timefree=\"1\" areafree=\"0\" max_delay=\"0\"><playlist_create_url>"
            + "https://tf-f-rpaa-radiko.smartstream.ne.jp/tf/playlist.m3u8</playlist_create_url></url>"
            + "<url timefree=\"0\" areafree=\"0\" max_delay=\"0\"><playlist_create_url>https://f-radiko.smartstream.ne.jp/"
            + st.group(1) + "/_definst_/simul-stream.stream/playlist.m3u8</playlist_create_url></url></urls>");
      } else if (LIVE.matcher(path).matches()) {
        if (ok) text(ex, 200, m3u, playlist(ex, true)); else text(ex, 403, "text/plain", "forbidden");
      } else if (path.equals("/tf/playlist.m3u8")) {
        // Only the presence of station_id, ft and to is checked, and their values are ignored:
        // every authorised request gets the same three-segment VOD playlist. A real time-free
        // service returns the programme range that was asked for.
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (!ok) text(ex, 403, "text/plain", "forbidden");
        else if (q.get("station_id") == null || q.get("ft") == null || q.get("to") == null) text(ex, 400, "text/plain", "bad request");
        else text(ex, 200, m3u, playlist(ex, false));
      } else if (path.equals("/hls/live.m3u8") || path.equals("/hls/vod.m3u8")) {
        text(ex, 200, m3u, playlist(ex, path.equals("/hls/live.m3u8")));
      } else if (path.equals("/seg/seg.aac")) {
        // Every segment request gets the same two-second AAC tone, whatever its n value.
        // Successive live segments therefore repeat one clip instead of carrying new audio as a
        // real live stream does.
        send(ex, 200, "audio/aac", seg);
      } else if (path.equals("/cover.png")) {
        send(ex, 200, "image/png", png);
      } else if (path.equals("/api/v1/select_stream")) {
        if (!"https://www.jcbasimul.com".equals(h.getFirst("Origin"))) { text(ex, 403, "text/plain", "forbidden"); return; }
        String station = query(ex.getRequestURI().getRawQuery()).get("station");
        if (station == null || station.isEmpty()) { text(ex, 200, "application/json", "{\"code\":404,\"location\":\"\",\"token\":\"\"}"); return; }
        String t = hex(16);
        wsTokens.add(t);
        text(ex, 200, "application/json",
            "{\"code\":200,\"location\":\"ws://localhost:" + wsPort + "/socket\",\"token\":\"" + t + "\"}");
      } else {
        text(ex, 404, "text/plain", "not found");
      }
    }
  }

  // ---- minimal WebSocket server (RFC 6455) ----

  private static int startWebSocket() throws IOException {
    ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    daemon(() -> {
      while (true) {
        try {
          Socket s = ss.accept();
          daemon(() -> serve(s)).start();
        } catch (IOException e) {
          return;
        }
      }
    }).start();
    return ss.getLocalPort();
  }

  private static void serve(Socket s) {
    try (s) {
      InputStream in = new BufferedInputStream(s.getInputStream());
      OutputStream out = new BufferedOutputStream(s.getOutputStream());
      String req = null, wsKey = null, proto = "";
      for (String line; !(line = readLine(in)).isEmpty(); ) {
        if (req == null) { req = line; continue; }
        int i = line.indexOf(':');
        if (i < 0) continue;
        String name = line.substring(0, i).trim().toLowerCase(Locale.ROOT), val = line.substring(i + 1).trim();
        if (name.equals("sec-websocket-key")) wsKey = val;
        if (name.equals("sec-websocket-protocol")) proto += "," + val;
      }
      boolean want = Arrays.stream(proto.split(",")).anyMatch(p -> p.trim().equals("listener.fmplapla.com"));
      if (req == null || !req.startsWith("GET /socket") || wsKey == null || !want) {
        out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        return;
      }
      String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
          .digest((wsKey + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
      out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
          + "Sec-WebSocket-Accept: " + accept + "\r\nSec-WebSocket-Protocol: listener.fmplapla.com\r\n\r\n")
          .getBytes(StandardCharsets.ISO_8859_1));
      out.flush();
      byte[] msg = readFrame(in);
      if (msg == null || !wsTokens.contains(new String(msg, StandardCharsets.UTF_8))) {
        frame(out, 0x8, new byte[] {0x03, (byte) 0xF0}); // 1008 policy violation
        return;
      }
      // After the token check, the socket sends one fixed three-second Opus file in 1024-byte
      // binary frames and then closes normally. A real live station keeps streaming until the
      // listener leaves.
      for (int i = 0; i < opus.length; i += 1024) {
        frame(out, 0x2, Arrays.copyOfRange(opus, i, Math.min(opus.length, i + 1024)));
        Thread.sleep(20);
      }
      frame(out, 0x8, new byte[] {0x03, (byte) 0xE8}); // 1000 normal
      s.setSoTimeout(1000);
      while (readFrame(in) != null) { } // until the client's close (or EOF / timeout)
    } catch (Exception e) {
      // client went away early: just stop
    }
  }

  private static String readLine(InputStream in) throws IOException {
    StringBuilder b = new StringBuilder();
    for (int c; (c = in.read()) != '\n'; ) {
      if (c < 0) throw new EOFException();
      if (c != '\r') b.append((char) c);
    }
    return b.toString();
  }

  /** Reads one data frame's (unmasked) payload; null for a close frame. Skips ping/pong. */
  private static byte[] readFrame(InputStream in) throws IOException {
    DataInputStream d = new DataInputStream(in);
    while (true) {
      int op = d.readUnsignedByte() & 0x0F, b = d.readUnsignedByte();
      long len = b & 0x7F;
      if (len == 126) len = d.readUnsignedShort(); else if (len == 127) len = d.readLong();
      byte[] mask = new byte[4];
      if ((b & 0x80) != 0) d.readFully(mask);
      byte[] p = new byte[(int) len];
      d.readFully(p);
      for (int i = 0; i < p.length; i++) p[i] ^= mask[i & 3];
      if (op == 0x8) return null;
      if (op < 0x8) return p;
    }
  }

  private static void frame(OutputStream out, int op, byte[] p) throws IOException {
    out.write(0x80 | op);
    if (p.length < 126) out.write(p.length);
    else { out.write(126); out.write(p.length >> 8); out.write(p.length & 0xFF); }
    out.write(p);
    out.flush();
  }
}
