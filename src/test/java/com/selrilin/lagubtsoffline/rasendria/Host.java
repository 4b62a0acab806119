package com.selrilin.lagubtsoffline.rasendria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the system's part for the app under Robolectric: hands each started intent to the service
 * it names (one instance per service class), binds services, runs the main looper, and serves
 * audio over HTTP on 127.0.0.1.
 */
final class Host {

    /**
     * Every service, binding and broadcast below goes through this one application object.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, keyed by class name and created on first use.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Goes up by one for each intent handed on, so every onStartCommand gets a new id, starting at
     * 1.
     */
    private int startId;
    /** The services that are bound; Robolectric lists a binding among the started intents. */
    private final Set<String> bound = new HashSet<>();
    /** Every intent handed to a service, in order. */
    final List<Intent> handed = new ArrayList<>();
    private HttpServer server;
    /** The paths that the server was asked for, in order. */
    final List<String> requests = new ArrayList<>();

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // Only the first call creates a service; later calls return that same instance, so tests
        // and started intents reach one object.
        return (T) services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create()).get();
    }

    <T extends Service> T bind(Class<T> type) {
        T service = service(type);
        bound.add(type.getName());
        // The binder is fetched once here, and every later bindService for this component receives
        // it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(null));
        return service;
    }

    /** Hands the started intents to their services, then runs what the main looper holds. */
    void step() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric records a binding as an actionless start, so such an intent to a bound
            // service is skipped. Any other actionless start to that service is skipped too.
            if (intent.getAction() == null && bound.contains(intent.getComponent().getClassName())) continue;
            handed.add(intent);
            try {
                // Starting an intent for a service that was never used creates the service here.
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // Runs work posted to the main thread after the intents are handed on, such as broadcasts
        // sent from worker threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the launcher activity as the system would and waits until it lists its tracks. */
    ActivityController<? extends Activity> launch() {
        // Bound before the activity starts so that its bindService finds the instance.
        bind(AudioCacheService.class);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(Class.forName(
                    launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
            // setup() runs through resume, but the track list fills later, so the launch waits for
            // it.
            waitFor(() -> !listed(screen.get()).isEmpty());
            return screen;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The titles of the tracks that the screen shows. */
    static List<String> listed(Activity screen) {
        ViewGroup grid = screen.findViewById(R.id.tracks);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Every child of the grid must hold a TextView with id title.
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    void waitFor(BooleanSupplier done) {
        // The 20-second limit is checked only between steps, so a step that blocks is never cut
        // short.
        long end = System.currentTimeMillis() + 20000;
        // step() runs before the first check, so pending intents are handed on even when done is
        // already true.
        for (step(); !done.getAsBoolean(); step()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                // Gives the download and server threads time to run between steps.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The last broadcast of that action, or null. */
    Intent last(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // The list is in send order, so the last match is the latest.
            if (intent.getAction().equals(action)) last = intent;
        }
        return last;
    }

    boolean broadcast(String action) {
        return last(action) != null;
    }

    /**
     * Serves "audio" bytes as audio/mpeg under /audio/NAME, a page under /page.html, audio that
     * comes slowly under /slow/NAME, and 404 elsewhere. Returns the server's root URL.
     */
    String serve(int port) throws IOException {
        // Port 0 asks the system for a free port. The returned URL carries the port that was
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // A thread per exchange, so one slow response does not hold up the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            synchronized (requests) {
                requests.add(path);
            }
            boolean slow = path.startsWith("/slow/");
            if (path.startsWith("/audio/") || slow) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            } else if (path.equals("/page.html")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html");
            } else {
                // -1 means no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // Length 0 means the body length is unknown, so the body is sent chunked.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // A slow path sends 400 copies, 50 ms apart, about 20 s in all, as long as
                // waitFor's limit. Other paths send one copy.
                for (int i = slow ? 400 : 1; i > 0; i--) {
                    out.write(audio(path));
                    out.flush();
                    if (slow) Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static byte[] audio(String path) {
        // For "/audio/one.mp3" the line is 24 characters, so the body is 48,000 bytes.
        return ("audio of " + path + "\n").repeat(2000).getBytes();
    }

    void stop() {
        // Returns at once and does nothing when serve was never called.
        if (server != null) server.stop(0);
    }
}
