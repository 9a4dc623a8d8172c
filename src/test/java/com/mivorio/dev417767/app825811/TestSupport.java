package com.mivorio.dev417767.app825811;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.nio.file.Paths;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.MediaServer;

/**
 * The stubs/ media server on the port the track arrays name, and a pump for the services the
 * app starts, shared by the tests.
 */
final class TestSupport {
    private static boolean started;

    private TestSupport() {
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

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs each IntentService the app started, in order, on this thread, delivering the
     * broadcasts in between; other services are left to the test.
     */
    static void runStartedServices() throws Exception {
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        while (true) {
            idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service)) {
                handle.invoke(Robolectric.buildService(service.asSubclass(IntentService.class), intent).create().get(), intent);
            }
        }
    }

}
