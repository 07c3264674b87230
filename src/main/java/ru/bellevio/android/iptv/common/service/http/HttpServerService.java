package ru.bellevio.android.iptv.common.service.http;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves HTTP streams to the player from a local address. The intent's data is the source; the
 * registered handlers get an intent whose data is the local address, with the same extras. A
 * request for a path below that address (a playlist's segments) is fetched relative to the source.
 */
public class HttpServerService extends Service {

    private static final String TAG = HttpServerService.class.getSimpleName();
    /**
     * Only these request headers reach the upstream server; lookup is by lowercase name because
     * serve lowercases incoming header names.
     */
    private static final String[] FORWARDED = { "User-Agent", "Referer", "Range" };

    /**
     * Maps id to source url; it is written in onStartCommand's task and read by resolve on
     * connection threads, hence the concurrent map.
     */
    private final Map<String, String> sources = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ServerSocket serverSocket;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without data, is dropped and no answer is sent.
        if (intent == null || intent.getData() == null)
            return START_NOT_STICKY;
        Uri source = intent.getData();
        executor.execute(() -> {
            Uri local = null;
            try {
                int port = ensureServer();
                // The id is the hex of the source string's hashCode, so starting the same source
                // again reuses its id and its local address.
                String id = Integer.toHexString(source.toString().hashCode());
                sources.put(id, source.toString());
                String name = source.getLastPathSegment();
                // The encoded last path segment keeps the original file name in the local address
                // so that resolve can recognise it; a source without a path gives a trailing slash
                // after the id.
                local = Uri.parse("http://127.0.0.1:" + port + "/" + id + "/" + (name != null ? Uri.encode(name) : ""));
            } catch (IOException e) {
                Log.w(TAG, "Unable to serve " + source, e);
            }
            // The answer copies the original intent, action and extras included, with only the
            // data replaced; local stays null when the server could not start.
            Intent answer = new Intent(intent).setData(local);
            // Handlers are always called on the main thread.
            handler.post(() -> HttpServerRegistry.deliver(answer));
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            // Closing the socket makes the pending accept throw, which ends the accept loop;
            // shutdownNow then interrupts the remaining tasks.
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException ignored) {
        }
        executor.shutdownNow();
        super.onDestroy();
    }

    private synchronized int ensureServer() throws IOException {
        if (serverSocket == null) {
            serverSocket = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
            ServerSocket server = serverSocket;
            // The loop holds its own reference, so it watches the socket it was started with; each
            // accepted connection gets its own pool task.
            executor.execute(() -> {
                while (!server.isClosed()) {
                    try {
                        Socket socket = server.accept();
                        executor.execute(() -> serve(socket));
                    } catch (IOException e) {
                        return;
                    }
                }
            });
        }
        return serverSocket.getLocalPort();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            // On a closed connection readLine returns null, which becomes the text null and a
            // one-part request, answered with 404.
            String[] request = String.valueOf(reader.readLine()).split(" ");
            Map<String, String> headers = new ConcurrentHashMap<>();
            // Headers end at the blank line; names are trimmed and lowercased so the FORWARDED
            // lookup ignores case, and a repeated header keeps its last value.
            for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                int colon = line.indexOf(':');
                if (colon > 0)
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            OutputStream out = s.getOutputStream();
            // request[1] is the path in a line such as GET /id/name HTTP/1.1; an unknown id makes
            // resolve return null.
            String target = request.length > 1 ? resolve(request[1]) : null;
            if (target == null) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
            for (String name : FORWARDED) {
                String value = headers.get(name.toLowerCase());
                if (value != null)
                    connection.setRequestProperty(name, value);
            }
            int code = connection.getResponseCode();
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(code).append(' ')
                    .append(connection.getResponseMessage()).append("\r\n");
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                String name = header.getKey();
                // Only type, length and range headers are relayed, each with its first value,
                // which keeps partial responses to Range requests usable by the player.
                if (name != null && (name.equalsIgnoreCase("Content-Type") || name.equalsIgnoreCase("Content-Length")
                        || name.equalsIgnoreCase("Content-Range") || name.equalsIgnoreCase("Accept-Ranges")))
                    head.append(name).append(": ").append(header.getValue().get(0)).append("\r\n");
            }
            // One request per connection; the socket closes once the body is copied.
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            // For status 400 and up, the upstream error body is relayed instead; the stream may be
            // null, in which case only the head is sent.
            try (InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (in != null) {
                    byte[] buffer = new byte[16384];
                    // Copies in 16 KB chunks until the end of the stream.
                    for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
                        out.write(buffer, 0, n);
                }
            }
            out.flush();
        } catch (IOException e) {
            Log.w(TAG, "Request failed", e);
        }
    }

    /**
     * /id/name is the source itself; /id/other/path is resolved against the source.
     */
    private String resolve(String path) {
        // A limit of 3 keeps everything after the id in one part: /ab12/seg/1.ts splits into an
        // empty string, ab12 and seg/1.ts.
        String[] parts = path.split("/", 3);
        String source = parts.length > 1 ? sources.get(parts[1]) : null;
        if (source == null)
            return null;
        // Decoded because onStartCommand encoded the name into the local address.
        String rest = parts.length > 2 ? Uri.decode(parts[2]) : "";
        String name = Uri.parse(source).getLastPathSegment();
        // An empty rest, or the source's own file name, maps straight to the source, since the
        // local address carries that name.
        if (rest.isEmpty() || rest.equals(name))
            return source;
        return URI.create(source).resolve(rest).toString();
    }
}
