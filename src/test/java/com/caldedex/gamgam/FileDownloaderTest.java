package com.caldedex.gamgam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    static final String PREFIX = "com.caldedex.gamgam.FileDownloader.broadcast.";
    static final byte[] SONG = new byte[300_000];

    private HttpServer server;
    private String base;
    private final AtomicInteger requests = new AtomicInteger();
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    private final Context app = RuntimeEnvironment.getApplication();
    private FileDownloader service;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) i;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("missing.mp3")) {
                exchange.sendResponseHeaders(404, -1);
            } else if (path.endsWith("page.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, 4);
                exchange.getResponseBody().write("<p/>".getBytes());
            } else if (path.endsWith("slow.mp3")) {
                // Four megabytes, the last three sent only once the test releases them.
                exchange.sendResponseHeaders(200, 4 << 20);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(new byte[1 << 20]);
                    out.flush();
                    requested.countDown();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(new byte[3 << 20]);
                } catch (Exception clientGone) {
                }
            } else {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, SONG.length);
                exchange.getResponseBody().write(SONG);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"})
            filter.addAction(PREFIX + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        service = Robolectric.buildService(FileDownloader.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent request(String name, String toPath) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra("com.caldedex.gamgam.extra.FROM_URI", base + name);
        intent.putExtra("com.caldedex.gamgam.extra.TO_PATH", toPath);
        return intent;
    }

    private List<String> actions() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) actions.add(intent.getAction().substring(PREFIX.length()));
        return actions;
    }

    private File dir() {
        File dir = new File(app.getFilesDir(), "dl");
        dir.mkdirs();
        return dir;
    }

    @Test
    public void downloadBroadcastsProgressAndSavesTheServedBytes() throws Exception {
        File to = new File(dir(), "a.mp3");
        service.onHandleIntent(request("song.mp3", to.getPath()));
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        assertEquals((long) SONG.length, broadcasts.get(1).getLongExtra("com.caldedex.gamgam.extra.TOTAL_BYTES", 0));
        assertEquals(to.getAbsolutePath(), broadcasts.get(2).getStringExtra("com.caldedex.gamgam.extra.TO_PATH"));
        assertArrayEquals(SONG, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void aFolderTargetGetsTheFileNameOfTheUri() {
        service.onHandleIntent(request("song.mp3", dir().getPath()));
        assertTrue(new File(dir(), "song.mp3").isFile());
    }

    @Test
    public void anErrorStatusOrAnUnacceptableTypeEndsInErrorWithNoFile() {
        Intent notFound = request("missing.mp3", new File(dir(), "missing.mp3").getPath());
        service.onHandleIntent(notFound);
        Intent html = request("page.mp3", new File(dir(), "page.mp3").getPath());
        html.putStringArrayListExtra("com.caldedex.gamgam.extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of("text/html")));
        service.onHandleIntent(html);
        assertEquals(List.of("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), actions());
        assertTrue(broadcasts.get(1).getStringExtra("com.caldedex.gamgam.extra.ERROR_MESSAGE").contains("404"));
        assertEquals(0, dir().list().length);
    }

    @Test
    public void cancelForTheRunningUriEndsInCancelled() throws Exception {
        File to = new File(dir(), "slow.mp3");
        Thread worker = new Thread(() -> service.onHandleIntent(request("slow.mp3", to.getPath())));
        worker.start();
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        Intent cancel = new Intent("com.caldedex.gamgam.FileDownloader.action.CANCEL");
        cancel.putExtra("com.caldedex.gamgam.extra.FROM_URI", base + "slow.mp3");
        service.onStartCommand(cancel, 0, 2);
        release.countDown();
        worker.join(10_000);
        assertEquals("CANCELLED", actions().get(1));
        assertEquals("CANCELLED", actions().get(actions().size() - 1));
        assertFalse(actions().contains("DOWNLOADED"));
        assertEquals(0, dir().list().length);
    }

    @Test
    public void anExistingFileIsNotFetchedAgainWithoutOverwrite() throws Exception {
        File to = new File(dir(), "kept.mp3");
        Files.write(to.toPath(), new byte[] {1});
        Intent intent = request("song.mp3", to.getPath());
        intent.putExtra("com.caldedex.gamgam.extra.OVERWRITE", false);
        service.onHandleIntent(intent);
        assertEquals(List.of("DOWNLOADED"), actions());
        assertEquals(0, requests.get());
        assertEquals(1, to.length());
    }
}
