package com.mivorio.dev417767.app825811;

import java.io.IOException;
import java.net.BindException;
import java.nio.file.Paths;

import stubs.MediaServer;

/**
 * The stubs/ media server on the port the track arrays name, shared by the tests.
 */
final class TestMedia {
    private static boolean started;

    private TestMedia() {
    }

    static synchronized void startServer() {
        if (!started) {
            try {
                MediaServer.start(Paths.get("stubs/media"), 8765);
            } catch (BindException alreadyRunning) {
                // README's start command may have it running already.
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            started = true;
        }
    }
}
