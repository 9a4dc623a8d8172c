package com.mivorio.dev417767.app825811;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP GET for the app's downloads, playlist feeds and stream status pages.
 */
final class FileFetcher {
    private FileFetcher() {
    }

    /**
     * Opens a GET with the given Accept header; a status outside 2xx throws.
     */
    static HttpURLConnection open(String url, String acceptHeader) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection;
    }
}
