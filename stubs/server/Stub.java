/*
 * Stand-in for the playlist, guide, update and media servers that can't be had here: a small file
 * server for the tests and the start command, run as its own process (java stubs/server/Stub.java).
 *
 * Usage: java Stub.java FILES OUT [PARENT_PID]
 * It picks a free loopback address (127.x.y.z, so that runs side by side don't clash), makes a
 * certificate for playlists.example with keytool, and serves FILES over HTTPS on port 443 and over
 * plain HTTP on port 8080 of that address. /epg.xml is an XMLTV guide made on each request from
 * epg.tsv beside this file, with programmes from yesterday to tomorrow. Into OUT it writes
 * "hosts" (for -Djdk.net.hosts.file), "truststore.p12" (for -Djavax.net.ssl.trustStore, password
 * "changeit") and, once serving, "ready". It stops when PARENT_PID ends or after an idle hour.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Stub {
    static final String HOST = "playlists.example";
    static final String PASSWORD = "changeit";
    static final long IDLE_MILLIS = 60 * 60 * 1000L;
    static final Map<String, String> TYPES = Map.of("m3u8", "audio/x-mpegurl", "xml", "application/xml",
            "json", "application/json", "png", "image/png", "ts", "video/mp2t",
            "apk", "application/vnd.android.package-archive");

    static Path files;
    static Path guide;
    static volatile long lastRequest = System.currentTimeMillis();

    public static void main(String[] args) throws Exception {
        files = Path.of(args[0]).toAbsolutePath();
        guide = files.resolveSibling("epg.tsv");
        Path out = Path.of(args[1]);
        Files.createDirectories(out);
        if (args.length > 2) {
            ProcessHandle.of(Long.parseLong(args[2])).ifPresentOrElse(
                    parent -> parent.onExit().thenRun(() -> System.exit(0)), () -> System.exit(0));
        }
        SSLContext ssl = makeCertificates(out);
        Random random = new Random();
        for (int attempt = 0; ; attempt++) {
            InetAddress address = InetAddress.getByAddress(new byte[] {127,
                    (byte) (1 + random.nextInt(254)), (byte) (1 + random.nextInt(254)), (byte) (1 + random.nextInt(254))});
            try {
                HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                HttpServer http = HttpServer.create(new InetSocketAddress(address, 8080), 0);
                for (HttpServer server : List.of(https, http)) {
                    server.createContext("/", Stub::handle);
                    server.setExecutor(Executors.newCachedThreadPool());
                    server.start();
                }
                Files.writeString(out.resolve("hosts"), address.getHostAddress() + " " + HOST + "\n"
                        + "127.0.0.1 localhost " + InetAddress.getLocalHost().getHostName() + "\n");
                break;
            } catch (IOException e) {
                if (attempt > 20) {
                    throw e;
                }
            }
        }
        Files.writeString(out.resolve("ready"), "");
        System.out.println("Stub serving " + files);
        while (System.currentTimeMillis() - lastRequest < IDLE_MILLIS) {
            Thread.sleep(60_000);
        }
        System.exit(0);
    }

    /** Makes the server's key and certificate and the clients' trust store with keytool. */
    static SSLContext makeCertificates(Path out) throws Exception {
        Path key = out.resolve("server.p12");
        Path certificate = out.resolve("server.cer");
        Path trust = out.resolve("truststore.p12");
        for (Path path : List.of(key, certificate, trust)) {
            Files.deleteIfExists(path);
        }
        keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "7",
                "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-keystore", key.toString());
        keytool("-exportcert", "-rfc", "-alias", "stub", "-keystore", key.toString(), "-file", certificate.toString());
        keytool("-importcert", "-noprompt", "-alias", "stub", "-file", certificate.toString(),
                "-keystore", trust.toString());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(key.toFile())) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        return ssl;
    }

    static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        command.addAll(List.of("-storetype", "PKCS12", "-storepass", PASSWORD));
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + command);
        }
    }

    static void handle(HttpExchange exchange) throws IOException {
        lastRequest = System.currentTimeMillis();
        String path = exchange.getRequestURI().getPath();
        Path file = files.resolve(path.substring(1)).normalize();
        byte[] body;
        String type;
        if (path.equals("/epg.xml")) {
            body = makeGuide().getBytes(StandardCharsets.UTF_8);
            type = TYPES.get("xml");
        } else if (file.startsWith(files) && Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
            String name = file.getFileName().toString();
            type = TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "text/html");
        } else {
            body = ("Not found: " + path).getBytes(StandardCharsets.UTF_8);
            type = null;
        }
        exchange.getResponseHeaders().set("Content-Type", type == null ? "text/plain" : type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(type == null ? 404 : 200, head ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(body);
            }
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body.length);
    }

    /** The XMLTV guide: each channel's programmes of epg.tsv in turn, yesterday to tomorrow. */
    static String makeGuide() throws IOException {
        Map<String, String> channels = new LinkedHashMap<>();
        Map<String, List<String[]>> programmes = new LinkedHashMap<>();
        for (String line : Files.readAllLines(guide)) {
            String[] cells = line.split("\t");
            if (line.startsWith("#") || line.isBlank()) {
                continue;
            } else if (cells.length == 2) {
                channels.put(cells[0], cells[1]);
            } else {
                programmes.computeIfAbsent(cells[0], id -> new ArrayList<>()).add(cells);
            }
        }
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z");
        long from = LocalDate.now(ZoneOffset.UTC).minusDays(1).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
        long to = from + 3 * 24 * 3600;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        for (Map.Entry<String, String> channel : channels.entrySet()) {
            xml.append("  <channel id=\"").append(channel.getKey()).append("\"><display-name>")
                    .append(channel.getValue()).append("</display-name><icon src=\"").append(logo(channel.getKey()))
                    .append("\"/></channel>\n");
        }
        for (Map.Entry<String, List<String[]>> channel : programmes.entrySet()) {
            long start = from;
            for (int i = 0; start < to; i++) {
                String[] cells = channel.getValue().get(i % channel.getValue().size());
                long stop = start + Long.parseLong(cells[1]) * 60;
                xml.append("  <programme start=\"").append(format.format(time(start)))
                        .append("\" stop=\"").append(format.format(time(stop)))
                        .append("\" channel=\"").append(cells[0]).append("\">\n")
                        .append("    <title lang=\"en\">").append(cells[2]).append("</title>\n")
                        .append("    <sub-title lang=\"en\">").append(cells[3]).append("</sub-title>\n")
                        .append("    <desc lang=\"en\">").append(cells[5]).append("</desc>\n")
                        .append("    <category lang=\"en\">").append(cells[4]).append("</category>\n")
                        .append("    <icon src=\"").append(logo(cells[0])).append("\"/>\n")
                        .append("  </programme>\n");
                start = stop;
            }
        }
        return xml.append("</tv>\n").toString();
    }

    static ZonedDateTime time(long seconds) {
        return Instant.ofEpochSecond(seconds).atZone(ZoneOffset.UTC);
    }

    static String logo(String channel) {
        return "http://" + HOST + ":8080/logos/" + channel + ".png";
    }
}
