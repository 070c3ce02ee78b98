/*
 * Runs the stub HTTP backend the tests talk to, and keeps the main looper turning until the app's
 * Volley requests are answered. start creates the server once and publishes its address in the
 * byapps.server system property. launch builds MainActivity while the backend is held. settle
 * advances the looper clock, then waits on the pending map, which a listener on the app's request
 * queue fills and empties.
 */
package com.daldaro.realcoco;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.BackendStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * The backend stand-in for tests and the start: one per sandbox on a free port, ServerConfig pointed
 * at it (call start() before the app's classes first read ServerConfig).
 */
final class TestBackend {
    static HttpServer server;
    static String url;

    static synchronized String start() throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port, which is then read back from the bound
            // address.
            server = BackendStub.start(0, Paths.get("stubs/data"));
            url = "http://127.0.0.1:" + server.getAddress().getPort();
            System.setProperty("byapps.server", url);
        }
        return url;
    }

    /** Launches MainActivity as a phone would: the device has an ANDROID_ID, the screen is drawn before answers arrive. */
    static ActivityController<MainActivity> launch() throws Exception {
        start();
        // The listener must be on the queue before setup, so that requests sent while the activity
        // is created are counted.
        watchRequests();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Holding the backend during setup keeps replies back until the activity is built. The
        // finally block releases it even if setup throws, so later tests are not left held.
        BackendStub.hold = true;
        ActivityController<MainActivity> controller;
        try {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
        } finally {
            BackendStub.hold = false;
        }
        settle(3000);
        return controller;
    }

    /** Runs the main looper and its clock for millis, then the looper alone while the app's requests are unanswered (20 s at most). */
    static void settle(int millis) throws InterruptedException {
        watchRequests();
        // Each 50 ms of looper time is paired with 20 ms of real sleep, so the server and network
        // threads can reply. For example, 1500 ms makes 30 steps and about 0.6 s of wall time.
        for (int t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        long deadline = System.currentTimeMillis() + 20000;
        // Only requests sent under the current Application keep the loop going, so leftovers from
        // an earlier test never delay this one. idle delivers the replies posted to the main
        // thread.
        while (pending.containsValue(RuntimeEnvironment.getApplication()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * The queue that already carries the listener, so the listener is added once per queue.
     */
    private static RequestQueue watched;
    /** The app's unanswered requests, each with the test (its Application) that sent it. */
    private static final Map<Request<?>, Application> pending = new ConcurrentHashMap<>();

    private static void watchRequests() {
        RequestQueue queue = RequestManager.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue();
        if (queue == watched) return;
        watched = queue;
        queue.addRequestEventListener(new RequestQueue.RequestEventListener() {
            @Override
            public void onRequestEvent(Request<?> request, int event) {
                // The Application is read when the request is queued. Queued and finished events
                // may come on different threads, so the map is a concurrent one.
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) pending.put(request, RuntimeEnvironment.getApplication());
                else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) pending.remove(request);
            }
        });
    }
}
