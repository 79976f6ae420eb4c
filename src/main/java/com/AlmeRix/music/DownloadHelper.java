/*
 * Downloads one HTTP resource into a file in a single blocking call. download checks the status
 * and MIME type before any file is opened, tells the listener the expected length, then copies in
 * 8 KB reads, reporting every step and letting the listener stop the copy. Only a full copy that
 * was not stopped leaves the file on disk.
 */
package com.AlmeRix.music;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP.
 */
public final class DownloadHelper {

    /**
     * getStepSize is read again after every report, so a listener may change the step
     * mid-download; setTotalBytes gets -1 when the server sends no length.
     */
    public interface ProgressListener {
        /** Bytes between two progress reports. */
        int getStepSize();

        /** Returns true to stop the download. */
        boolean onProgress(long numBytes);

        void setTotalBytes(long bytes);
    }

    private DownloadHelper() {
    }

    /**
     * Downloads fromUrl into file, sending acceptHeader and refusing a response whose MIME type is
     * in unacceptableMimeTypes. Progress is reported every step; when the listener answers true
     * the download stops; a stopped or incomplete download leaves no file.
     */
    public static void download(String fromUrl, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUrl).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Asking for the code sends the request, so the Accept header has to be set before it;
            // any code but 200, other 2xx codes included, ends the call before a file is opened.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + fromUrl);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are cut off first, so "text/html; charset=utf-8" is compared as
                // "text/html", ignoring case.
                String mimeType = contentType.split(";")[0].trim();
                for (String refused : unacceptableMimeTypes) {
                    if (refused.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable MIME type " + mimeType + " for " + fromUrl);
                    }
                }
            }
            // -1 when the length is unknown, which turns off the completeness check below.
            long length = connection.getContentLengthLong();
            if (listener != null) {
                listener.setTotalBytes(length);
            }
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            boolean stopped = false;
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                // Without a listener the threshold is Long.MAX_VALUE, so no report ever falls due.
                long nextReport = listener != null ? listener.getStepSize() : Long.MAX_VALUE;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    total += n;
                    if (listener != null && total >= nextReport) {
                        // The next threshold counts from the bytes actually written: with a step
                        // of 65536 and a report at 65540 bytes, the next is due at 131076.
                        nextReport = total + listener.getStepSize();
                        if (listener.onProgress(total)) {
                            stopped = true;
                            break;
                        }
                    }
                }
                // A short copy such as 900 of 1000 bytes throws here, and as complete stays false
                // the file is deleted.
                if (!stopped && length >= 0 && total != length) {
                    throw new IOException("Got " + total + " of " + length + " bytes of " + fromUrl);
                }
                // A last report with the full count lets the listener see the end and still refuse
                // the file, which then is deleted.
                if (!stopped && listener != null && listener.onProgress(total)) {
                    stopped = true;
                }
                complete = !stopped;
            } finally {
                out.close();
                in.close();
                // a stopped or broken transfer leaves no partial file to be taken for the track
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            // Runs even when the status or MIME check throws.
            connection.disconnect();
        }
    }
}
