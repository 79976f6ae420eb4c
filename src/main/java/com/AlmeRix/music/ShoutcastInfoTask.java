/*
 * Fetches a live stream's Shoutcast status on the AsyncTask worker thread. It resolves "/7.html"
 * on the stream's host, reads the body as ISO-8859-1 with 10-second connect and read timeouts, and
 * parses its status line. Cancelling stops the read early, and whatever arrived is still parsed.
 * Any IOException or RuntimeException, including a NumberFormatException from parse, gives null.
 */
package com.AlmeRix.music;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks a live stream's Shoutcast server for its 7.html status page, whose one line reads
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    public ShoutcastInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // the servers answer 7.html to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // The cancel check ends the loop before the whole body is read.
                while ((n = in.read(buffer)) > 0 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
                // ISO-8859-1 maps every byte to one char, so decoding never fails.
                return parse(new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1));
            } finally {
                // Releases the connection on success and on failure alike.
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * The status line without its HTML, or null when it has fewer than seven fields.
     */
    static TrackMetadata parse(String html) {
        // Tags are stripped first; the limit of 7 keeps commas in the song title, for example
        // "5,1,9,100,4,128,A, B" gives the title "A, B".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackMetadata metadata = new TrackMetadata();
        // A non-numeric field throws NumberFormatException, which doInBackground turns into null.
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.status = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
