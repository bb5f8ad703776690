/*
 * Fires tracking pings to ad URLs, putting the URL-encoded media URL in place of the [ASSETURI]
 * placeholder.
 */
package com.tp.adx.sdk.tracking;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Sends tracking GETs one at a time, in call order, on a shared background thread. */
public class InnerTrackNotification {

    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    public static void sendVideoProgressNotification(String url, String mediaUrl) {
        // Null or empty URLs are dropped before anything is queued.
        if (url == null || url.isEmpty()) {
            return;
        }
        EXECUTOR.execute(() -> {
            // Any IOException ends the ping silently, with no retry; this includes an unsupported
            // encoding, a bad URL or a 5 second timeout.
            try {
                // URLEncoder turns a media name such as a b.mp4 into a+b.mp4; a null media URL
                // gives an empty substitution.
                String asset = URLEncoder.encode(mediaUrl == null ? "" : mediaUrl, "UTF-8");
                HttpURLConnection connection = (HttpURLConnection) new URL(url.replace("[ASSETURI]", asset)).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                // Reads and discards the body until read returns -1; the try closes the stream
                // even when reading fails.
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    while (in.read(buffer) != -1) {
                    }
                }
            } catch (IOException ignored) {
            }
        });
    }
}
