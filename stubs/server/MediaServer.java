// Stand-in for the outside media hosts: a small HTTP server for the files of one folder.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the outside media hosts the app talks to (podcast feeds, remote audio files, an
 * internet-radio stream and its SHOUTcast status page): serves the files of one folder over HTTP.
 * Start it with: java stubs/server/MediaServer.java [folder] [port] (defaults stubs/media and 8765).
 */
public final class MediaServer {
    private MediaServer() {
    }

    public static HttpServer start(final Path folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> serve(folder, exchange));
        server.start();
        return server;
    }

    private static void serve(Path folder, HttpExchange exchange) throws IOException {
        // Request method, query and headers are ignored: any path naming a file gets the whole
        // file with status 200, so a Range request gets no partial answer as media hosts commonly
        // give.
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
        if (!Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", contentType(file.toString()));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (name.endsWith(".xml")) {
            return "application/rss+xml";
        }
        return "text/html";
    }

    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args.length > 0 ? args[0] : "stubs/media");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        start(folder, port);
        System.out.println("Serving " + folder.toAbsolutePath() + " on http://localhost:" + port + "/");
    }
}
