/*
 * Gives the tests three shared fixtures. listen registers a receiver on LocalBroadcastManager and
 * returns the live list it appends to, so callers read it after idling the main looper.
 * runStartedServices takes each started service intent in turn, builds that IntentService and
 * calls its protected onHandleIntent through reflection, idling between runs so new broadcasts and
 * newly started services are seen. An instance owns a JDK HttpServer on a free port: requests
 * counts every request, requested opens once slow.mp3's first megabyte is flushed, and release
 * lets that response go on.
 */
package com.caldedex.gamgam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test helpers: the app's broadcasts, the services it started, and a local HTTP server on
 * 127.0.0.1 for the download tests: missing.mp3 answers 404, page.mp3 an
 * HTML page, slow.mp3 four megabytes of which the last three wait for release, and any other name
 * the bytes of SONG.
 */
final class TestServer {
    /**
     * Static so tests can compare against it by class; each constructor refills it with the
     * pattern i mod 256 as a signed byte, so bytes read back can be checked exactly.
     */
    static final byte[] SONG = new byte[300_000];

    final AtomicInteger requests = new AtomicInteger();
    final CountDownLatch requested = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;

    TestServer() throws IOException {
        for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) i;
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 uses the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Counted before any branch, so a test can prove that no request was made at all.
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.endsWith("missing.mp3")) {
                    // A length of -1 means the response has no body.
                    exchange.sendResponseHeaders(404, -1);
                } else if (path.endsWith("page.mp3")) {
                    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                    exchange.sendResponseHeaders(200, 4);
                    out.write("<p/>".getBytes());
                } else if (path.endsWith("slow.mp3")) {
                    // Declares 4 << 20 = 4,194,304 bytes, sends and flushes 1 << 20 = 1,048,576 of
                    // them, and after release sends the other 3 << 20 = 3,145,728.
                    exchange.sendResponseHeaders(200, 4 << 20);
                    out.write(new byte[1 << 20]);
                    out.flush();
                    requested.countDown();
                    // Bounded at ten seconds, so a test that never releases still ends; the
                    // remaining bytes are written afterwards either way.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(new byte[3 << 20]);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    exchange.sendResponseHeaders(200, SONG.length);
                    out.write(SONG);
                }
            } catch (IOException | InterruptedException clientGone) {
            }
        });
        server.start();
    }

    /** The app's local broadcasts of the named actions, as they are delivered. */
    static List<Intent> listen(Context context, String prefix, String... actions) {
        List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(prefix + action);
        // An intent matches a filter only if each of its categories is in the filter, so
        // CATEGORY_DEFAULT is added to keep broadcasts that carry it from being missed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    /** Delivers the broadcasts, and runs each service the app started as Android would, until none is left. */
    static void runStartedServices(Application app) throws Exception {
        // onHandleIntent is protected in IntentService, so it is looked up on that class and
        // opened for reflection once, then invoked on each concrete service.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Each pass takes the next started service, runs it to the end on the test thread, then
        // idles, so services and broadcasts started by that work are handled before the loop
        // checks for more.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle())
            handle.invoke(Robolectric.buildService(Class.forName(next.getComponent().getClassName()).asSubclass(IntentService.class), next).create().get(), next);
    }

    String url(String name) {
        // getAddress returns the port the system chose in the constructor.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    void stop() {
        // Releasing first frees any slow.mp3 handler still waiting, so stop(0) does not leave it
        // blocked for up to ten seconds.
        release.countDown();
        server.stop(0);
    }
}
