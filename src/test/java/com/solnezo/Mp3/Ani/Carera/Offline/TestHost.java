package com.solnezo.Mp3.Ani.Carera.Offline;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part in the tests: a small HTTP server on 127.0.0.1, the services that the app
 * starts, and the local broadcasts it sends.
 */
final class TestHost {
    /**
     * The app's package with a trailing dot. It starts both the class names and the action
     * strings.
     */
    static final String PREFIX = "com.solnezo.Mp3.Ani.Carera.Offline.";
    /** Every local broadcast seen, in order. */
    final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    /**
     * Static, so one instance of each service class is shared by every TestHost. Each constructor
     * clears it.
     */
    private static final Map<Class<?>, Service> RUNNING = new HashMap<>();
    /**
     * Never reset, so start ids keep rising across all services and tests.
     */
    private static int startId;
    private final Context context = RuntimeEnvironment.getApplication();

    TestHost(String... actions) {
        // The manager is a process-wide singleton: a new one for each test's application, so that
        // receivers of an earlier test's services hear nothing.
        try {
            // Looked up by its field name. If that field is renamed, every test fails here with an
            // AssertionError.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        RUNNING.clear();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(PREFIX + action);
        }
        // Lets broadcasts that carry the default category match. Broadcasts with no category match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Serves /song.mp3 (audio, 20 KB), /page (HTML) and /slow (audio, sent over about a second). */
    static HttpServer startServer() throws IOException {
        // Port 0 lets the system pick a free port. url() reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> send(exchange, "audio/mpeg", 20000, 0));
        server.createContext("/page", exchange -> send(exchange, "text/html", 100, 0));
        // 40000 bytes in 20 chunks, with a 50 ms pause after each, take about 1 s to send.
        server.createContext("/slow", exchange -> send(exchange, "audio/mpeg", 40000, 50));
        server.start();
        return server;
    }

    /** Has the server answer a path with a fixed body, of the given type when it is not null. */
    static void serve(HttpServer server, String path, String type, String body) {
        // HttpServer throws IllegalArgumentException if a path is given a second context, so each
        // path can be served only once per server.
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes();
            if (type != null) {
                exchange.getResponseHeaders().add("Content-Type", type);
            }
            // The body length is known in advance, so it is sent as the Content-Length.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The Accept header of the last request the server answered. */
    static volatile String lastAccept;

    private static void send(com.sun.net.httpserver.HttpExchange exchange, String type, int size, int pauseMillis) throws IOException {
        // Recorded before answering, so it is already set by the time the client has the response.
        lastAccept = exchange.getRequestHeaders().getFirst("Accept");
        exchange.getResponseHeaders().add("Content-Type", type);
        // The body goes out in 20 equal chunks of size / 20 bytes, for example 20000 gives 1000
        // bytes each and 100 gives 5 bytes each. The sizes used are multiples of 20, so the chunks
        // add up to the announced length.
        exchange.sendResponseHeaders(200, size);
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] chunk = new byte[size / 20];
            for (int i = 0; i < 20; i++) {
                out.write(chunk);
                out.flush();
                Thread.sleep(pauseMillis);
            }
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set. The response body is still closed by the try block.
            Thread.currentThread().interrupt();
        }
    }

    /** Starts the services that the app asked for, as the device would, until none is left. */
    static void runStartedServices() {
        Intent intent;
        // Each start is taken off the queue. Services started while this loop runs are picked up
        // in the same loop.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            start(intent);
        }
    }

    /** Delivers a start to the running instance of its service, created when none runs, as the device does. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T start(Intent intent) {
        try {
            // The intent must name its component. Without one, getComponent() is null and this
            // line throws.
            T service = running((Class<T>) Class.forName(intent.getComponent().getClassName()));
            service.onStartCommand(intent, 0, ++startId);
            return service;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Service> T running(Class<T> type) {
        T service = (T) RUNNING.get(type);
        // A service that stopped itself is replaced by a new instance, as the device creates one
        // on the next start.
        if (service == null || shadowOf(service).isStoppedBySelf()) {
            service = Robolectric.buildService(type).create().get();
            RUNNING.put(type, service);
        }
        return service;
    }

    /** Makes the app's binds to this service reach its running instance. */
    static <T extends Service> T bind(Class<T> type) {
        T service = running(type);
        // Every bind of this component now gets this instance's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), type), service.onBind(new Intent()));
        return service;
    }

    /** Runs the main looper and the started services until a broadcast with this action has come, or fails after 10 s. */
    Intent await(String action) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            settle(10);
            // Searches every broadcast seen so far, so an earlier broadcast with the same action
            // still counts. Tests clear the list between waits.
            for (Intent intent : broadcasts) {
                if ((PREFIX + action).equals(intent.getAction())) {
                    return intent;
                }
            }
        }
        // fail throws, so the return below is never reached.
        fail("no broadcast " + action + " in " + broadcasts);
        return null;
    }

    /** Runs the main looper and the started services for a while: as long in real time as on the looper's clock. */
    static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Runs at least millis / 5 steps, and keeps going until the real time has passed as well.
        // For example, settle(20) runs at least 4 steps and moves the looper at least 20 ms.
        for (long step = 0; step < millis || System.currentTimeMillis() < end; step += 5) {
            // The main looper's clock moves with the time that passes here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            runStartedServices();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    boolean saw(String action) {
        // Runs only the tasks already due, without moving the clock and without starting queued
        // services.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent : broadcasts) {
            if ((PREFIX + action).equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
