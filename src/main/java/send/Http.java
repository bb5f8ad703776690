/*
 * A blocking JSON POST helper. Every failure comes back as null: a null URL, a malformed URL, an
 * I/O error or a non-2xx status. Callers therefore treat null as "not sent".
 */
package send;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class Http {
    private Http() {
    }

    /** POSTs body as JSON to url; the reply body on a 2xx status, else null. */
    public static String post(String url, json.JsonObject body) {
        if (url == null) return null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Each timeout is 5000 ms, so a dead server can hold the calling thread about 5 s for
            // the connect and again for the read.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            final int status = connection.getResponseCode();
            // Any other status returns before the body is read. A 204 reads an empty stream and
            // returns "", not null.
            if (status < 200 || status > 299) return null;
            final ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(reply);
            }
            return reply.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            return null;
        } finally {
            // disconnect runs on every path once a connection exists, including the early return
            // for a bad status.
            if (connection != null) connection.disconnect();
        }
    }
}
