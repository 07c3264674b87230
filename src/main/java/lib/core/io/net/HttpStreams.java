/*
 * Requests the URL with 15-second connect and read timeouts and loops over redirect responses,
 * resolving each Location against the current URL. It returns a buffered body stream for the first
 * response that is neither a redirect nor an error. Error statuses end the loop with an exception.
 */
package lib.core.io.net;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens an http(s) URL for reading through HttpURLConnection, following redirects, also from
 * http to https and back, which HttpURLConnection does not do on its own.
 */
public class HttpStreams {

    private static final int MAX_REDIRECTS = 5;
    private static final int TIMEOUT = 15000;

    public static BufferedInputStream open(URL url) throws IOException {
        // i runs from 0 to 5, which makes six requests, so up to five redirects are followed; a
        // sixth redirect leaves the loop and throws.
        for (int i = 0; i <= MAX_REDIRECTS; i++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // HttpURLConnection follows same-protocol redirects itself, so only cross-protocol
            // ones reach the status check below.
            connection.setInstanceFollowRedirects(true);

            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null)
                    throw new IOException("Redirect without location: " + url);
                // A relative Location such as /feed resolves against the current URL.
                url = new URL(url, location);
                continue;
            }
            // 404 and 410 are reported as FileNotFoundException, distinct from the plain
            // IOException thrown for other codes of 400 and up.
            if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE) {
                connection.disconnect();
                throw new FileNotFoundException(url.toString());
            }
            if (code >= 400) {
                connection.disconnect();
                throw new IOException("HTTP " + code + ": " + url);
            }
            return new BufferedInputStream(connection.getInputStream());
        }
        throw new IOException("Too many redirects: " + url);
    }
}
