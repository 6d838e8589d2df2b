// Stand-in for the network video recorder's HTTPS REST API, used because the real recorder
// can't be had here. Single-file Java 17, JDK only: `bash stubs/recorder/start.sh` or
// `java stubs/recorder/NvrServer.java`. Tokens, clips and 2FA state live in memory only.
// Settings (environment variables, defaults in brackets):
//   NVR_PORT [8443]   NVR_HOST bind address [127.0.0.1]   NVR_TOKEN_TTL token lifetime, s [3600]
//   NVR_DATA users and cameras [nvr-data.properties beside this file]
//   NVR_KEYSTORE TLS key, password changeit [nvr-keystore.p12 beside this file, made at first start]
import com.sun.net.httpserver.*;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import javax.net.ssl.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class NvrServer {
    static final int MAX_FAILURES = 5, LOCK_SECONDS = 300, MAX_CLIP_FRAMES = 1200, LIVE_MS = 250, RECORD_MS = 500;
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
    static final SecureRandom RNG = new SecureRandom();
    static final ScheduledExecutorService recorder = Executors.newScheduledThreadPool(2);

    record Session(String user, Instant expires) {}
    record Clip(int id, int camera, OffsetDateTime start, OffsetDateTime end, List<byte[]> frames) {
        String toJson() {
            long size = frames.stream().mapToLong(f -> f.length).sum();
            return json("id", id, "startTime", ISO.format(start), "endTime", ISO.format(end), "triggerType", "manual",
                "fileSizeBytes", size, "isAvailableLocally", true, "isInCloud", false);
        }
    }
    static class Recording {
        final OffsetDateTime start = OffsetDateTime.now().withNano(0);
        final List<byte[]> frames = new CopyOnWriteArrayList<>();
        Future<?> task;
    }
    static class Failures { int count; Instant lockedUntil = Instant.MIN; }

    static final Map<String, String> users = new TreeMap<>(), twoFactor = new ConcurrentHashMap<>();
    static final Map<Integer, String> cameras = new TreeMap<>();
    static final Map<String, Session> tokens = new ConcurrentHashMap<>();
    static final Map<String, Failures> failures = new ConcurrentHashMap<>();
    static final Map<Integer, Recording> recordings = new ConcurrentHashMap<>();
    static final Map<Integer, Clip> clips = new ConcurrentSkipListMap<>();
    static final AtomicInteger nextClipId = new AtomicInteger(1);
    static long tokenTtl;

    static String env(String name, String def) { return System.getenv().getOrDefault(name, def); }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Path dir = Path.of(NvrServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        int port = Integer.parseInt(env("NVR_PORT", "8443"));
        String host = env("NVR_HOST", "127.0.0.1");
        tokenTtl = Long.parseLong(env("NVR_TOKEN_TTL", "3600"));
        Path keystore = Path.of(env("NVR_KEYSTORE", dir.resolve("nvr-keystore.p12").toString()));
        String pass = "changeit";

        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(Path.of(env("NVR_DATA", dir.resolve("nvr-data.properties").toString())))) { p.load(r); }
        for (String k : p.stringPropertyNames()) {
            if (k.startsWith("user.")) users.put(k.substring(5), p.getProperty(k));
            if (k.startsWith("camera.")) cameras.put(Integer.parseInt(k.substring(7)), p.getProperty(k).trim());
        }

        if (!Files.exists(keystore)) {  // first start: make a self-signed certificate
            Process kt = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "nvr", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", pass,
                "-dname", "CN=recorder-stand-in", "-ext", "SAN=dns:localhost,ip:127.0.0.1").inheritIO().start();
            if (kt.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(keystore.toFile(), pass.toCharArray()), pass.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(host, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", NvrServer::handle);
        server.start();
        System.out.printf("Recorder stand-in on https://%s:%d users=%s cameras=%s token-ttl=%ds%n",
            host, port, users.keySet(), cameras.keySet(), tokenTtl);
    }

    static void handle(HttpExchange ex) {
        try (ex) {
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
            if (route.equals("GET /")) { send(ex, 200, json("status", "ok")); return; }
            if (route.equals("POST /api/auth/login")) { login(ex); return; }
            String user = authorize(ex);
            if (user == null) { msg(ex, 401, "Unauthorized"); return; }
            Matcher m;
            if (route.equals("GET /api/cameras")) {
                send(ex, 200, cameras.entrySet().stream().map(e -> json("id", e.getKey(), "name", e.getValue()))
                    .collect(Collectors.joining(",", "[", "]")));
            } else if ((m = match("GET /api/cameras/(\\d+)/stream", route)) != null) {
                int id = Integer.parseInt(m.group(1));
                if (!cameras.containsKey(id)) { msg(ex, 404, "Not found"); return; }
                startMjpeg(ex);
                while (writePart(ex, drawFrame(id))) Thread.sleep(LIVE_MS);  // until the client goes away
            } else if ((m = match("POST /api/cameras/(\\d+)/recording/(start|stop)", route)) != null) {
                int id = Integer.parseInt(m.group(1));
                if (!cameras.containsKey(id)) msg(ex, 404, "Not found");
                else if (m.group(2).equals("start")) startRecording(ex, id);
                else stopRecording(ex, id);
            } else if ((m = match("GET /api/cameras/(\\d+)/clips", route)) != null) {
                listClips(ex, Integer.parseInt(m.group(1)));
            } else if ((m = match("GET /api/clips/(\\d+)/stream", route)) != null) {
                Clip clip = clips.get(Integer.parseInt(m.group(1)));
                if (clip == null) { msg(ex, 404, "Not found"); return; }
                startMjpeg(ex);
                for (byte[] f : clip.frames()) {
                    if (!writePart(ex, f)) break;
                    Thread.sleep(RECORD_MS);
                }
            } else if (route.equals("POST /api/auth/2fa/provision")) {
                String secret = randomBase32();
                twoFactor.put(user, secret);
                send(ex, 200, json("secret", secret));
            } else if (route.equals("GET /api/auth/2fa/status")) {
                send(ex, 200, json("enabled", twoFactor.containsKey(user)));
            } else if (route.equals("POST /api/auth/2fa/disable")) {
                twoFactor.remove(user);
                send(ex, 200, json("enabled", false));
            } else msg(ex, 404, "Not found");
        } catch (Exception e) {
            System.out.println("  error: " + e);
        }
    }

    static Matcher match(String regex, String route) {
        Matcher m = Pattern.compile(regex).matcher(route);
        return m.matches() ? m : null;
    }

    static void login(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        String name = jsonString(body, "username"), password = jsonString(body, "password");
        if (name == null || password == null) { msg(ex, 400, "username and password are required."); return; }
        Failures f = failures.computeIfAbsent(name, k -> new Failures());
        synchronized (f) {
            if (Instant.now().isBefore(f.lockedUntil)) { msg(ex, 429, "Account locked after too many failed attempts. Try again later."); return; }
            if (password.equals(users.get(name))) {
                f.count = 0;
                String token = randomBase32().toLowerCase();
                tokens.put(token, new Session(name, Instant.now().plusSeconds(tokenTtl)));
                send(ex, 200, json("token", token));
                return;
            }
            int left = MAX_FAILURES - ++f.count;
            if (left == 0) { f.count = 0; f.lockedUntil = Instant.now().plusSeconds(LOCK_SECONDS); }
            send(ex, 401, json("message", "Invalid username or password.", "attemptsRemaining", left));
        }
    }

    /** The user of the request's live bearer token, or null. Expired tokens are dropped. */
    static String authorize(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("Bearer ")) return null;
        String token = h.substring(7).trim();
        Session s = tokens.get(token);
        if (s != null && Instant.now().isBefore(s.expires())) return s.user();
        if (s != null) tokens.remove(token);
        return null;
    }

    static void startRecording(HttpExchange ex, int camera) throws IOException {
        Recording rec = new Recording();
        if (recordings.putIfAbsent(camera, rec) != null) { msg(ex, 409, "Already recording."); return; }
        rec.task = recorder.scheduleAtFixedRate(() -> {  // a frame every RECORD_MS, bounded
            if (rec.frames.size() < MAX_CLIP_FRAMES) rec.frames.add(drawFrame(camera));
        }, 0, RECORD_MS, TimeUnit.MILLISECONDS);
        send(ex, 200, json("status", "recording"));
    }

    static void stopRecording(HttpExchange ex, int camera) throws IOException {
        Recording rec = recordings.remove(camera);
        if (rec == null) { msg(ex, 409, "Not recording."); return; }
        rec.task.cancel(false);
        if (rec.frames.isEmpty()) rec.frames.add(drawFrame(camera));
        Clip clip = new Clip(nextClipId.getAndIncrement(), camera, rec.start, OffsetDateTime.now().withNano(0), List.copyOf(rec.frames));
        clips.put(clip.id(), clip);
        send(ex, 200, clip.toJson());
    }

    static void listClips(HttpExchange ex, int camera) throws IOException {
        if (!cameras.containsKey(camera)) { msg(ex, 404, "Not found"); return; }
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            String[] p = kv.split("=", 2);
            if (p.length == 2) q.put(p[0], URLDecoder.decode(p[1], UTF_8));
        }
        OffsetDateTime from, to;
        try {
            from = OffsetDateTime.parse(q.get("start"));
            to = OffsetDateTime.parse(q.get("end"));
        } catch (RuntimeException e) {
            msg(ex, 400, "start and end must be ISO-8601 date-times with offset.");
            return;
        }
        send(ex, 200, clips.values().stream()
            .filter(c -> c.camera() == camera && !c.start().isAfter(to) && !c.end().isBefore(from))
            .map(Clip::toJson).collect(Collectors.joining(",", "[", "]")));
    }

    /** A 320x180 JPEG showing the camera's name and the current time. */
    static byte[] drawFrame(int camera) {
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor(camera * 0.23f, 0.45f, 0.35f));
        g.fillRect(0, 0, 320, 180);
        g.setColor(Color.GRAY);
        g.fillOval((int) (System.currentTimeMillis() / 20 % 360) - 40, 70, 40, 40);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
        g.drawString(cameras.getOrDefault(camera, "Camera " + camera), 12, 32);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
        g.drawString("CAM " + camera + "  " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")), 12, 165);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, "jpg", out); } catch (IOException e) { throw new UncheckedIOException(e); }
        return out.toByteArray();
    }

    static void startMjpeg(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        ex.sendResponseHeaders(200, 0);  // chunked
    }

    /** Writes one MJPEG part; false once the client has gone away. */
    static boolean writePart(HttpExchange ex, byte[] jpeg) {
        try {
            OutputStream out = ex.getResponseBody();
            out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes(UTF_8));
            out.write(jpeg);
            out.write("\r\n".getBytes(UTF_8));
            out.flush();
            return true;
        } catch (IOException e) { return false; }
    }

    static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }

    static void msg(HttpExchange ex, int code, String message) throws IOException { send(ex, code, json("message", message)); }

    /** A JSON object from key, value pairs; strings are quoted, numbers and booleans are not. */
    static String json(Object... kv) {
        StringJoiner j = new StringJoiner(",", "{", "}");
        for (int i = 0; i < kv.length; i += 2)
            j.add(quote(kv[i]) + ":" + (kv[i + 1] instanceof String ? quote(kv[i + 1]) : kv[i + 1]));
        return j.toString();
    }

    static String quote(Object s) { return "\"" + s.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

    /** The string value of a key in a small flat JSON object (only \" and \\ escapes), or null. */
    static String jsonString(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    /** 20 random bytes as RFC 4648 base32: exactly 32 characters, no padding. */
    static String randomBase32() {
        byte[] data = new byte[20];
        RNG.nextBytes(data);
        StringBuilder sb = new StringBuilder();
        int buf = 0, bits = 0;
        for (byte b : data) {
            buf = (buf << 8) | (b & 0xff);
            for (bits += 8; bits >= 5; bits -= 5) sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".charAt((buf >> (bits - 5)) & 31));
        }
        return sb.toString();
    }
}
