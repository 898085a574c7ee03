/*
 * Stands in for the platform: the server that pairs players and commands them. Plain JDK, run with
 *   java stubs/platform/PlatformServer.java <port> <contentDir>
 * It listens on 127.0.0.1, answers the player's ws/ calls from what each request carries, serves the
 * files of <contentDir> (its media/ and theme/ parts, and others such as a feed) with Content-Length,
 * {platform} in a .json file given as its own URL, and logs every request.
 * The pairing QR_CODE it sends is a plain stand-in image drawn from the bytes of QR_URL, not a real QR code.
 * Not part of the player's build.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PlatformServer {

    private final File dir;
    private final Map<String, String[]> players = new ConcurrentHashMap<>(); // license -> {playerId, apiKey}
    private final Map<String, String> served = new ConcurrentHashMap<>();    // sha1 of an answer -> its list
    private final Map<String, String> lastSha = new ConcurrentHashMap<>();   // license -> sha1 of what it was last given
    private long actionsGiven = 0;

    private PlatformServer(File dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    /** Starts the stand-in on 127.0.0.1 (port 0: a free one) and returns the port it listens on. */
    public static int start(int port, File dir) throws IOException {
        PlatformServer platform = new PlatformServer(dir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", platform::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "platform");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        int bound = server.getAddress().getPort();
        System.out.println("[platform] listening on http://127.0.0.1:" + bound + "/ serving " + dir.getAbsolutePath());
        return bound;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> f = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        byte[] body = ex.getRequestBody().readAllBytes();
        parse(ex.getRequestHeaders().getFirst("Content-Type"), body, f, files);
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        String answer;
        int code = 200;
        if (path.startsWith("/files/")) {
            File file = new File(dir, path.substring(7));
            if (file.isFile() && file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                byte[] data = content(file, base);
                log(ex, f, data.length + " bytes");
                ex.sendResponseHeaders(200, data.length); // Content-Length
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(data);
                }
                return;
            }
            code = 404;
            answer = "not found";
        } else if (path.endsWith("/ws/activation")) {
            answer = activation(f.getOrDefault("license", "").trim(), base);
        } else if (path.endsWith("/ws/current-sync") && new File(dir, "restore").isFile()) {
            code = 499; // the platform asks this player to restore: the folder holds a file named restore
            answer = "RESTORE";
        } else if (path.endsWith("/ws/current-sync")) {
            answer = sync("media", f.get("hash"), base, true);
            if (answer.startsWith("{\"list\"") && f.containsKey("license")) lastSha.put(f.get("license"), sha1(answer));
        } else if (path.endsWith("/ws/getPlayerStartupContent")) {
            answer = sync("theme", f.get("hash"), base, false);
        } else if (path.endsWith("/ws/update")) {
            answer = update(base);
        } else if (path.endsWith("/ws/uploadInfo")) {
            answer = "OK";
        } else if (path.endsWith("/ws/uploadfile")) {
            File uploads = new File(dir, "uploads");
            uploads.mkdirs();
            for (Map.Entry<String, byte[]> e : files.entrySet())
                Files.write(new File(uploads, new File(e.getKey()).getName()).toPath(), e.getValue());
            answer = "{\"status\":\"OK\",\"files\":" + files.size() + "}";
        } else if (path.endsWith("/ws/resourcestatus")) {
            new File(dir, "uploads").mkdirs(); // one line a report: source status
            Files.writeString(new File(dir, "uploads/resourcestatus").toPath(), f.get("source") + " " + f.get("status") + "\n",
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
            answer = "{\"status\":\"OK\"}";
        } else if (path.endsWith("/ws/reportAnalytics")) {
            answer = "{\"status\":\"OK\"}";
        } else {
            code = 404;
            answer = "unknown " + path;
        }
        log(ex, f, code + " " + answer);
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", answer.startsWith("{") ? "application/json" : "text/plain");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(out);
        }
    }

    /** Pairs a player: a new license while none is posted (with ERROR), then an id and key for it. */
    private String activation(String license, String base) {
        if (license.isEmpty()) {
            String fresh = UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
            return "{\"LICENSE\":\"" + fresh + "\",\"LICENSE_PRETTY\":\"" + pretty(fresh) + "\",\"QR_URL\":\"" + base + "pair/" + fresh
                    + "\",\"QR_CODE\":\"" + qrImage(base + "pair/" + fresh) + "\",\"ERROR\":\"No license: code " + pretty(fresh) + " given, pairing on the next try\"}";
        }
        String[] player = players.computeIfAbsent(license, l -> new String[]{String.valueOf(1000 + players.size()), UUID.randomUUID().toString()});
        // The hash of the content this license was last given (what the player should hold), else of the content now.
        String list = list("media", base);
        String sha = lastSha.computeIfAbsent(license, l -> sha1("{\"list\":" + list + "}"));
        served.putIfAbsent(sha, list);
        return "{\"LICENSE\":\"" + license + "\",\"LICENSE_PRETTY\":\"" + pretty(license) + "\",\"PLAYER_ID\":\"" + player[0]
                + "\",\"API_KEY\":\"" + player[1] + "\",\"SHA\":\"" + sha + "\",\"QR_URL\":\"" + base + "pair/" + license
                + "\",\"QR_CODE\":\"" + qrImage(base + "pair/" + license) + "\"}";
    }

    /** A stand-in for the QR of a URL, Base64 PNG: a 21x21 grid of black cells set by the bits of the URL's SHA-1, on white. */
    private static String qrImage(String url) {
        byte[] bits = sha1(url).getBytes(StandardCharsets.US_ASCII);
        BufferedImage image = new BufferedImage(21 * 8, 21 * 8, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++) {
                int cell = (y / 8) * 21 + x / 8;
                boolean black = (bits[cell % bits.length] >> (cell / bits.length % 7) & 1) == 1;
                image.setRGB(x, y, black ? 0x000000 : 0xFFFFFF);
            }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    /** The files of a part of the folder; nothing new ("{}") when the posted hash is of an answer whose list still holds. */
    private String sync(String part, String hash, String base, boolean withActions) throws IOException {
        String list = list(part, base);
        String actions = "";
        File file = new File(dir, "actions.json");
        if (withActions && file.isFile() && file.lastModified() != actionsGiven) {
            actionsGiven = file.lastModified(); // given once
            actions = ",\"actions\":" + Files.readString(file.toPath()).trim();
        }
        if (hash != null && list.equals(served.get(hash))) return actions.isEmpty() ? "{}" : "{" + actions.substring(1) + "}";
        String answer = "{\"list\":" + list + actions + "}";
        served.put(sha1(answer), list);
        return answer;
    }

    private String list(String part, String base) {
        StringBuilder sb = new StringBuilder();
        File root = new File(dir, part);
        walk(root, root, part, base, sb);
        return "[" + sb + "]";
    }

    private void walk(File root, File at, String part, String base, StringBuilder sb) {
        File[] files = at.listFiles();
        if (files == null) return;
        java.util.Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                walk(root, file, part, base, sb);
                continue;
            }
            String name = root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
            byte[] data = content(file, base);
            if (sb.length() > 0) sb.append(',');
            sb.append("{\"url\":\"").append(base).append("files/").append(part).append('/').append(name)
                    .append("\",\"name\":\"").append(name).append("\",\"hash\":\"").append(hex("MD5", data))
                    .append("\",\"size\":").append(data.length)
                    .append(part.equals("media") && name.endsWith(".zip") ? ",\"flags\":[\"extract\"]}" : "}"); // a media zip is unpacked
        }
    }

    /** An APK in the folder's update/ (its version the digits of its name), else status OK. */
    private String update(String base) {
        File[] apks = new File(dir, "update").listFiles((d, n) -> n.endsWith(".apk"));
        if (apks == null || apks.length == 0) return "{\"status\":\"OK\",\"message\":\"No update\"}";
        File apk = apks[0];
        String digits = apk.getName().replaceAll("\\D", "");
        return "{\"status\":\"UPDATE\",\"version\":" + (digits.isEmpty() ? "0" : digits) + ",\"link\":\"" + base + "files/update/"
                + apk.getName() + "\",\"fileHash\":\"" + digest("MD5", apk) + "\"}";
    }

    /** A file as served: in a .json file, {platform} becomes the stand-in's own URL (as the platform writes its feeds' links). */
    private static byte[] content(File file, String base) {
        try {
            byte[] data = Files.readAllBytes(file.toPath());
            return file.getName().endsWith(".json") ? new String(data, StandardCharsets.UTF_8).replace("{platform}", base).getBytes(StandardCharsets.UTF_8) : data;
        } catch (IOException e) {
            return new byte[0];
        }
    }

    private static String pretty(String license) {
        return license.replaceAll("(.{4})(?!$)", "$1-");
    }

    private static String sha1(String text) {
        return hex("SHA-1", text.getBytes(StandardCharsets.UTF_8));
    }

    private static String digest(String method, File file) {
        try {
            return hex(method, Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return "";
        }
    }

    private static String hex(String method, byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(method).digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Multipart, urlencoded, or a raw body. */
    private static void parse(String type, byte[] body, Map<String, String> fields, Map<String, byte[]> files) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        if (type != null && type.contains("boundary=")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim();
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                if (part.startsWith("--")) part = part.substring(2);
                int head = part.indexOf("\r\n\r\n");
                int name = part.indexOf("name=\"");
                if (head < 0 || name < 0 || name > head) continue;
                String key = part.substring(name + 6, part.indexOf('"', name + 6));
                String value = part.substring(head + 4);
                if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
                int file = part.indexOf("filename=\"");
                if (file >= 0 && file < head) files.put(part.substring(file + 10, part.indexOf('"', file + 10)), value.getBytes(StandardCharsets.ISO_8859_1));
                else fields.put(key, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        } else if (text.contains("=") && !text.trim().startsWith("[") && !text.trim().startsWith("{")) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        } else if (!text.isEmpty()) {
            fields.put("body", new String(body, StandardCharsets.UTF_8));
        }
    }

    private static void log(HttpExchange ex, Map<String, String> f, String answer) {
        System.out.println("[platform] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " license=" + f.getOrDefault("license", f.get("licencia"))
                + " playerId=" + f.get("playerId") + " hash=" + f.get("hash") + " fields=" + f.size() + " -> "
                + (answer.length() > 300 ? answer.substring(0, 300) + "..." : answer));
    }
}
