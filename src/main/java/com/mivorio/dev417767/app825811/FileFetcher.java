/*
 * Wraps HttpURLConnection GETs with fixed timeouts and a status check, and downloads a response
 * body to a file with progress reports and cancelling. fetch calls open, checks the content type,
 * streams the bytes into a .part file beside dest, and renames that into place only when the
 * transfer ends without a cancel.
 */
package com.mivorio.dev417767.app825811;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP GET for the app's downloads, playlist feeds and stream status pages.
 */
final class FileFetcher {
    interface ProgressListener {
        /**
         * How many bytes to read between progress reports.
         */
        int getBufferSize();

        /**
         * Returns true to cancel the fetch.
         */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    /**
     * Downloads url into dest. A response of a refused MIME type throws. The bytes go to a
     * temporary file that replaces dest only when complete, so a cancelled or failed fetch leaves
     * nothing behind; a cancel returns null.
     */
    static File fetch(String url, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes,
                      ProgressListener listener) throws IOException {
        HttpURLConnection connection = open(url, acceptHeader);
        // The part file is deleted in finally on every path; after a successful rename it no
        // longer exists, so the delete does nothing.
        File part = new File(dest.getPath() + ".part");
        try {
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Refused content type " + type + " for " + url);
            }
            // The listener receives -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLengthLong());
            long total = 0;
            long reported = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // The loop ends when read returns 0 or -1, or when the last report asked to
                // cancel.
                for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    total += n;
                    // Reports are counted in bytes read since the last one: with a size of 20000
                    // and full 8192-byte reads, they come at 24576, 49152 and so on.
                    if (total - reported >= listener.getBufferSize()) {
                        reported = total;
                        cancelled = listener.onProgress(total);
                    }
                }
            }
            // A final report with the full total is always made unless already cancelled, and it
            // can still cancel; the downloaded bytes are then discarded.
            if (cancelled || listener.onProgress(total)) {
                return null;
            }
            if (!part.renameTo(dest)) {
                throw new IOException("Unable to write " + dest);
            }
            return dest;
        } finally {
            part.delete();
            connection.disconnect();
        }
    }

    /**
     * Opens a GET with the given Accept header; a status outside 2xx throws
     * FileNotFoundException.
     */
    static HttpURLConnection open(String url, String acceptHeader) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting waits up to 15 s and each read up to 30 s.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        // getResponseCode sends the request and waits for the status line.
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            // The connection is closed before throwing, so a caller owns it only when open
            // returns.
            connection.disconnect();
            throw new FileNotFoundException("HTTP " + code + " for " + url);
        }
        return connection;
    }
}
