/*
 * Simulates, for Robolectric runs, what the app's screens need from Android: one service instance
 * per class, bindService answered by AudioService's binder, and started intents delivered to their
 * services. run() drains the main looper and the queue of started services in turns, since
 * handling one intent can start another or post work. runUntil() repeats that while background
 * threads finish. startStreamServer() is static and also called by tests that build no Host, so
 * the server starts at most once per JVM and is then reused.
 */
package com.ixlevan.jabarradios;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What Android does around the app, for runs under Robolectric: the app's services run (a bind
 * reaches a real AudioService; each started intent goes to its service, an IntentService handling
 * it at once), MediaPlayer plays any source (a minute long), and the stand-in stream server
 * (stubs/StreamServer.java) answers on localhost:8800, where the stations' arrays point: the first
 * Host starts it, once for the test JVM, and it ends with the JVM.
 */
final class Host {
    /**
     * Fixed, because the station arrays and the tests name localhost:8800 directly.
     */
    private static final int STREAM_SERVER_PORT = 8800;
    /**
     * Set only after the server answers, so a failed start leaves it null and a later call tries
     * again.
     */
    private static Process streamServer;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name. Each service is created once and reused, so its state carries over
     * between delivered intents.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Incremented for each onStartCommand, so every start gets a new id.
     */
    private int startId;
    final AudioService audioService;

    Host() {
        startStreamServer();
        // Set before AudioService exists, so every source the app plays gets a 60000 ms duration
        // with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audioService = (AudioService) service(AudioService.class.getName());
        // Binding to AudioService then yields the binder of this same instance, the one tests read
        // through audioService.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
    }

    /** Runs the main looper and the started services until neither has work left. */
    void run() {
        ShadowLooper.idleMainLooper();
        // A delivered intent may start further services, so the loop polls again until
        // Robolectric's queue of started services is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            deliver(intent);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Runs as run() does until done holds, waiting for background work (AsyncTasks) up to 20 s. */
    void runUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        // run() comes first and after each check, so work an AsyncTask posts back to the main
        // looper is handled before done is tested again. The 20 ms sleep gives background threads
        // time to finish.
        for (run(); !done.getAsBoolean(); run()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    private Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                // Built through Robolectric with create(), so onCreate runs before the first
                // intent is delivered.
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, service);
        }
        return service;
    }

    private void deliver(Intent intent) {
        Service service = service(intent.getComponent().getClassName());
        if (service instanceof IntentService) {
            try {
                // onHandleIntent is protected in IntentService, hence the reflection. Calling it
                // here does the work at once on the test thread instead of a worker thread.
                Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(service, intent);
            } catch (InvocationTargetException e) {
                // Unwraps the service's own exception, so the test sees its original type and
                // message.
                throw new RuntimeException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        } else {
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /**
     * Starts the stand-in stream server unless it runs or one already answers on its port; a
     * shutdown hook ends it, and waits for it to end, when the test JVM ends.
     */
    static synchronized void startStreamServer() {
        // A server already on the port, from an earlier run or another JVM, is reused rather than
        // started twice.
        if (streamServer != null || streamServerAnswers()) {
            return;
        }
        try {
            // Runs the single-file source with this JVM's java binary, from a path relative to the
            // working directory. Output is discarded, so a full pipe cannot block the server.
            Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "stubs/StreamServer.java", String.valueOf(STREAM_SERVER_PORT))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Registered before the wait below, so the process is still ended if startup then
            // fails.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                server.destroy();
                try {
                    server.waitFor();
                } catch (InterruptedException e) {
                    server.destroyForcibly();
                }
            }));
            // Polls every 100 ms for up to 60 s, and fails early if the process has already
            // exited.
            long deadline = System.currentTimeMillis() + 60000;
            while (!streamServerAnswers()) {
                if (!server.isAlive() || System.currentTimeMillis() > deadline) {
                    throw new IOException("the stand-in stream server did not start");
                }
                Thread.sleep(100);
            }
            streamServer = server;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean streamServerAnswers() {
        try (Socket socket = new Socket()) {
            // One-second connect timeout. Any IOException, whether refused or timed out, counts as
            // not answering.
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), STREAM_SERVER_PORT), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
