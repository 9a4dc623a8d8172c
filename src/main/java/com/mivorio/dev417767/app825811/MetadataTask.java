/*
 * Fetches the status page at /7.html on a stream's own scheme and authority, and turns its text
 * into a ShoutcastInfo with ShoutcastInfo.parse. doInBackground records the stream and a failure
 * code in fields. onPostExecute then reads those fields. On failure it first calls onError with
 * that code, then passes the empty info. The listener's onMetadataLoaded is therefore called once
 * per run, whether the fetch worked or not.
 */
package com.mivorio.dev417767.app825811;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Reads a live stream's SHOUTcast status page, /7.html on the stream's server. A failure is
 * reported with its code, then as the empty info.
 */
class MetadataTask extends TrackInfoTask<String, ShoutcastInfo> {
    interface Listener {
        void onMetadataLoaded(ShoutcastInfo info);

        /**
         * code -1: the page is not a status page; -2: the server could not be reached; -3: the
         * server has no status page.
         */
        void onError(String streamUri, int code);
    }

    static final int NOT_A_STATUS_PAGE = -1;
    static final int UNREACHABLE = -2;
    static final int NO_STATUS_PAGE = -3;

    private final Listener listener;
    /**
     * Both are written by doInBackground and read by onPostExecute; error stays 0 after a
     * successful parse.
     */
    private String streamUri;
    private int error;

    MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        streamUri = uris[0];
        Uri stream = Uri.parse(streamUri);
        try {
            // Only the scheme and encoded authority (host and port) of the stream are kept, so
            // every stream on the same server shares one status page whatever its path.
            HttpURLConnection connection = FileFetcher.open(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html", "text/html");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // The size check runs before each write, so the page stops growing after it
                // reaches 65536 bytes, at most 1023 bytes past it, since each read adds up to
                // 1024.
                for (int n; (n = in.read(buffer)) > 0 && page.size() < 65536; ) {
                    page.write(buffer, 0, n);
                }
                ShoutcastInfo info = ShoutcastInfo.parse(page.toString("UTF-8"));
                // A page that parse() rejects returns null with NOT_A_STATUS_PAGE; a parsed page
                // clears any earlier code to 0.
                error = info == null ? NOT_A_STATUS_PAGE : 0;
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (FileNotFoundException e) {
            error = NO_STATUS_PAGE;
        } catch (IOException e) {
            error = UNREACHABLE;
        }
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // A null info means doInBackground set error, so onError always comes before
        // onMetadataLoaded receives the empty info.
        if (info == null) {
            listener.onError(streamUri, error);
            info = ShoutcastInfo.empty();
        }
        listener.onMetadataLoaded(info);
    }
}
