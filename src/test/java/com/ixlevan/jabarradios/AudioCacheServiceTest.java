/*
 * Drives AudioCacheService under Robolectric against a local HTTP server, checking downloads,
 * deletes, cache saving and loading through the files written and the local broadcasts sent. The
 * service hands work to other services by intent. Each test takes that intent with lastStarted,
 * calls the worker's onHandleIntent on the test thread, and then lets idle run what the work
 * posted to the main looper. Broadcast action suffixes land in broadcasts in arrival order, so
 * each test checks both which events came and in what order.
 */
package com.ixlevan.jabarradios;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Only the bytes are compared, so the content need not be a playable WAV.
     */
    private static final byte[] SOUND = "RIFF-not-really-a-wav".getBytes();

    private HttpServer server;
    private String uri;
    private final List<String> broadcasts = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 means its default; binding
        // to loopback keeps the server local.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/files/track1.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // The declared length matches the body, so the download reads exactly these bytes.
            exchange.sendResponseHeaders(200, SOUND.length);
            exchange.getResponseBody().write(SOUND);
            exchange.close();
        });
        server.start();
        // The last path segment, track1.wav, is the file name the cache is expected to use.
        uri = "http://localhost:" + server.getAddress().getPort() + "/files/track1.wav";
        IntentFilter filter = new IntentFilter("com.ixlevan.jabarradios.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.ixlevan.jabarradios.AudioCache.broadcast.DELETED");
        filter.addAction("com.ixlevan.jabarradios.AudioCache.broadcast.SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The greedy pattern drops everything up to the last dot, so
                // "...AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED".
                broadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
        // FileDeleteTask's work runs at once, its result on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void downloadsIntoTheCacheDirectoryThenDeletes() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();

        controller.withIntent(new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD")
                .putExtra("com.ixlevan.jabarradios.extra.FROM_URI", uri)).startCommand(0, 1);
        // The service's worker thread would run this.
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(lastStarted(FileDownloader.class));
        // Runs what the download posted to the main looper, which delivers the DOWNLOADED
        // broadcast before the checks.
        idle();

        File file = new File(service.getFilePath(uri));
        // getFilePath maps the uri to its last path segment inside the cache directory.
        assertEquals(new File(service.getCacheDirectory(), "track1.wav"), file);
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
        assertTrue(service.isFileCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        // A file already in the cache starts no download, and the notification stays down.
        controller.withIntent(new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD")
                .putExtra("com.ixlevan.jabarradios.extra.FROM_URI", uri)).startCommand(0, 2);
        assertTrue(Shadows.shadowOf(service).isForegroundStopped());

        controller.withIntent(new Intent("com.ixlevan.jabarradios.AudioCache.action.DELETE")
                .putExtra("com.ixlevan.jabarradios.extra.FROM_URI", uri)).startCommand(0, 3);
        // The delete work has already run through the overridden executor; idle delivers its
        // result and the DELETED broadcast.
        idle();

        assertFalse(file.exists());
        assertFalse(service.isFileCached(uri));
        assertEquals(List.of("DOWNLOADED", "DELETED"), broadcasts);

        // A delete whose result comes after the service has ended is still done and told.
        controller.withIntent(new Intent("com.ixlevan.jabarradios.AudioCache.action.DOWNLOAD")
                .putExtra("com.ixlevan.jabarradios.extra.FROM_URI", uri)).startCommand(0, 4);
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(lastStarted(FileDownloader.class));
        idle();
        // This is called straight on the instance and followed by destroy before idle, so the
        // delete's result is handled only after the service has been destroyed.
        service.onStartCommand(new Intent("com.ixlevan.jabarradios.AudioCache.action.DELETE")
                .putExtra("com.ixlevan.jabarradios.extra.FROM_URI", uri), 0, 5);
        controller.destroy();
        idle();
        assertFalse(file.exists());
        assertEquals(List.of("DOWNLOADED", "DELETED", "DOWNLOADED", "DELETED"), broadcasts);
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavedIsSavedNextTime() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        // The key names the file the cache map is saved under in app file storage.
        service.saveCacheKey("station_cache");
        controller.withIntent(new Intent("com.ixlevan.jabarradios.AudioCache.action.SAVE_CACHE")).startCommand(0, 1);
        // The intent is taken before the change below, so the saver runs with a change made
        // between the request and the save.
        Intent save = lastStarted(AudioCacheSaver.class);
        Thread.sleep(5);
        service.setStatus(uri, CacheItem.CacheState.QUEUED);
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(save);
        idle();
        // Exactly one SAVED broadcast so far.
        assertEquals(List.of("SAVED"), broadcasts);

        controller.withIntent(new Intent("com.ixlevan.jabarradios.AudioCache.action.SAVE_CACHE")
                .putExtra("com.ixlevan.jabarradios.extra.ONLY_IF_CHANGED", true)).startCommand(0, 2);
        // lastStarted drained the queue earlier, so a non-null intent means this request started a
        // new saver, with the change still counting as unsaved.
        assertNotNull(lastStarted(AudioCacheSaver.class));
    }

    @Test
    public void savedCacheMapIsLoadedByANewServiceInstance() {
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        first.get().saveCacheKey("station_cache");
        first.get().setDownloaded(uri, true);
        first.get().setStatus(uri, CacheItem.CacheState.DOWNLOADED);
        first.withIntent(new Intent("com.ixlevan.jabarradios.AudioCache.action.SAVE_CACHE")).startCommand(0, 1);
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(lastStarted(AudioCacheSaver.class));
        idle();
        assertEquals(List.of("SAVED"), broadcasts);
        assertTrue(app.getFileStreamPath("station_cache").exists());
        first.destroy();
        // A new process starts with no cache maps in memory.
        AudioCacheService.registerCache("station_cache", null);

        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.saveCacheKey("station_cache");
        // Before the loader runs, the new instance knows nothing of the saved uri.
        assertFalse(second.isFileCached(uri));
        // The earlier drain leaves only intents started since then, so this is the loader the
        // second instance requested.
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(lastStarted(AudioCacheLoader.class));
        idle();

        assertTrue(second.isFileCached(uri));
        // The loaded item keeps the state it was saved with.
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getItem(uri).state);
    }

    /** The last intent that started a service of that class. */
    private Intent lastStarted(Class<?> serviceClass) {
        // getNextStartedService pops each intent, so this drains the whole queue and returns the
        // last match, or null when there is none.
        Intent intent = null;
        for (Intent started; (started = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            if (serviceClass.getName().equals(started.getComponent().getClassName()))
                intent = started;
        }
        return intent;
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as AsyncTask results and local broadcast
        // delivery.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
