/*
 * Gathers the machinery the Robolectric tests share: a one-time start of the stub media server on
 * port 8765, main-looper idling, and hand-built AudioCacheService and AudioService instances
 * registered with the shadow application so the app's bindService calls reach them.
 * runStartedServices then drains the intents the app started, sending actions to those
 * long-running instances and running each IntentService inline. So startServices must come before
 * it, and stopServices last, which destroys and forgets the instances kept by class name.
 */
package com.mivorio.dev417767.app825811;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.MediaServer;

/**
 * The stubs/ media server on the port the track arrays name, and a pump for the services the
 * app starts, shared by the tests.
 */
final class TestSupport {
    /**
     * Set even when the port was already bound, so later test classes in the same JVM do not try
     * again.
     */
    private static boolean started;
    /**
     * The long-running services, which get the intents started for them.
     */
    private static final Map<String, Service> running = new HashMap<>();

    private TestSupport() {
    }

    static synchronized void startServer() {
        if (!started) {
            try {
                MediaServer.start(Paths.get("stubs/media"), 8765);
            } catch (BindException alreadyRunning) {
                // README's start command may have it running already.
            } catch (IOException e) {
                // Any other failure to start is rethrown unchecked, so the calling @BeforeClass
                // fails.
                throw new IllegalStateException(e);
            }
            started = true;
        }
    }

    static void idle() {
        // Runs every task already posted to the main looper, which is where local broadcasts and
        // AsyncTask results are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates the app's long-running services and binds them as the system would. Robolectric's
     * media player stands in for the device's: every source plays for 30 s.
     */
    static AudioService startServices() {
        Application app = RuntimeEnvironment.getApplication();
        // The second argument, 0, is the preparation delay, so prepare completes without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Clearing first drops instances from an earlier call that stopServices did not end.
        running.clear();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        running.put(AudioCacheService.class.getName(), cache);
        // cache.onBind(null) is the binder handed to the app when it binds with this intent; one
        // instance is made, so every bind shares its state.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        running.put(AudioService.class.getName(), audio);
        // Registrations are looked up by the whole intent, so AudioService gets one entry per
        // action the app binds with.
        for (String action : new String[]{"START", "PLAY"}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.mivorio.dev417767.app825811.audio.action." + action, null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), audio.onBind(null));
        }
        // Lets anything the two services posted while being created run before a test uses them.
        idle();
        return audio;
    }

    static AudioCacheService cache() {
        // Null before startServices or after stopServices.
        return (AudioCacheService) running.get(AudioCacheService.class.getName());
    }

    /**
     * Ends the long-running services; the broadcast manager outlives a test, so nothing of one
     * test may stay registered with it.
     */
    static void stopServices() {
        for (Service service : running.values()) {
            // Called directly, since these instances were never started through the system.
            service.onDestroy();
        }
        running.clear();
    }

    /**
     * Runs each IntentService the app started, in order, on this thread, delivering the
     * broadcasts in between; the long-running services get theirs.
     */
    static void runStartedServices() throws Exception {
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        // onHandleIntent is protected, so it is reached by reflection from outside the service
        // classes.
        handle.setAccessible(true);
        while (true) {
            // Idling before each take delivers the broadcasts the previous service sent, and those
            // may start further services that the loop then picks up.
            idle();
            // Takes and removes the next recorded start; null ends the loop once nothing is
            // queued.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (running.containsKey(service.getName())) {
                // Robolectric lists binds here too; the app starts these services with actions.
                if (intent.getAction() != null) {
                    // Delivered to the existing instance with flags 0 and startId 1; bind records
                    // carry no action and are skipped.
                    running.get(service.getName()).onStartCommand(intent, 0, 1);
                }
            } else if (IntentService.class.isAssignableFrom(service)) {
                // Each IntentService intent gets a fresh instance, created and handled at once on
                // this thread; started classes that are neither kind are dropped.
                handle.invoke(Robolectric.buildService(service.asSubclass(IntentService.class), intent).create().get(), intent);
            }
        }
    }

}
