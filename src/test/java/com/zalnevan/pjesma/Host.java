package com.zalnevan.pjesma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Android's part, played under Robolectric: runs each service the app starts or binds as Android
 * would (one instance a class; an IntentService is destroyed once it stopped itself after its
 * last start), gives the media player the served tracks' media info (each lasts one second), and
 * serves stubs/audio over HTTP on loopback (a name ending in .html answers as a page).
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private int startId;
    private HttpServer server;

    Host() {
        PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache(AudioplayerActivity.CACHE_FILENAME, null);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class, cache);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
    }

    /**
     * Starts the HTTP server and gives its address.
     */
    String serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            File file = new File("stubs/audio", exchange.getRequestURI().getPath());
            if (file.isFile() || file.getName().endsWith(".html")) {
                byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : "<html></html>".getBytes();
                exchange.getResponseHeaders().set("Content-Type", file.isFile() ? "audio/x-wav" : "text/html");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /**
     * Ends the services and the server, as Android ends them with the app's process, so that no
     * receiver outlives the test (LocalBroadcastManager's instance does).
     */
    void stop() {
        services.values().forEach(ServiceController::destroy);
        if (server != null) server.stop(0);
    }

    /**
     * Stops the running service of that class, as Android does when its process ends.
     */
    void destroy(Class<?> serviceClass) {
        services.remove(serviceClass).destroy();
    }

    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<?> controller = services.get(serviceClass);
        return controller != null ? serviceClass.cast(controller.get()) : null;
    }

    /**
     * Runs the main looper and the started services until the condition holds; fails after 10 s.
     */
    void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!step(condition)) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("not reached in 10 s");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private boolean step(BooleanSupplier condition) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric lists the intent that binds AudioCacheService too; it has no action.
            boolean bind = intent.getAction() == null
                    && intent.getComponent().getClassName().equals(AudioCacheService.class.getName());
            if (!bind) start(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
        services.entrySet().removeIf(entry -> {
            Service service = entry.getValue().get();
            boolean stopped = service instanceof IntentService
                    && shadowOf(service).getStopSelfId() == lastStartIds.get(entry.getKey());
            if (stopped) entry.getValue().destroy();
            return stopped;
        });
        return condition.getAsBoolean();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void start(Intent intent) {
        try {
            Class serviceClass = Class.forName(intent.getComponent().getClassName());
            ServiceController<?> controller = services.computeIfAbsent(serviceClass,
                    key -> Robolectric.buildService(serviceClass, intent).create());
            controller.withIntent(intent).startCommand(0, ++startId);
            lastStartIds.put(serviceClass, startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
