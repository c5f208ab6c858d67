/*
 * Tests FileDownloader against the local TestServer by calling its handlers directly and recording
 * the local broadcasts it sends under PREFIX. Each test gets a new server and a newly created
 * service, and tearDown stops the server, which also releases any response still waiting.
 * actions() drains the main looper before reading, then strips the prefix to leave the bare action
 * names the assertions compare. The cases cover a normal download, a folder target, a 404 and a
 * refused MIME type, cancelling, a cancel for another URI, and an existing file that is kept.
 */
package com.caldedex.gamgam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Must match the prefix FileDownloader puts before each broadcast action, or listen registers
     * for actions that never arrive and every list stays empty.
     */
    static final String PREFIX = "com.caldedex.gamgam.FileDownloader.broadcast.";

    private TestServer server;
    private List<Intent> broadcasts;
    private final Context app = RuntimeEnvironment.getApplication();
    private FileDownloader service;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        broadcasts = TestServer.listen(app, PREFIX, "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR");
        // Created but not started: tests call onHandleIntent on their own thread, or
        // onStartCommand to queue work on the service's looper.
        service = Robolectric.buildService(FileDownloader.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent request(String name, String toPath) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra("com.caldedex.gamgam.extra.FROM_URI", server.url(name));
        intent.putExtra("com.caldedex.gamgam.extra.TO_PATH", toPath);
        return intent;
    }

    private List<String> actions() {
        // LocalBroadcastManager delivers through the main looper, so without idling first the list
        // can lack broadcasts sent during the call.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) actions.add(intent.getAction().substring(PREFIX.length()));
        return actions;
    }

    private File dir() {
        File dir = new File(app.getFilesDir(), "dl");
        // Created on every call so targets inside it can be written; tests compare its listing,
        // which must be empty after a failed or cancelled download.
        dir.mkdirs();
        return dir;
    }

    @Test
    public void downloadBroadcastsProgressAndSavesTheServedBytes() throws Exception {
        File to = new File(dir(), "a.mp3");
        service.onHandleIntent(request("song.mp3", to.getPath()));
        // Exactly one PROGRESS for the 300000-byte file, and its TOTAL_BYTES extra is the length
        // the server declared.
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        assertEquals((long) TestServer.SONG.length, broadcasts.get(1).getLongExtra("com.caldedex.gamgam.extra.TOTAL_BYTES", 0));
        // The DOWNLOADED broadcast names the written file by its absolute path.
        assertEquals(to.getAbsolutePath(), broadcasts.get(2).getStringExtra("com.caldedex.gamgam.extra.TO_PATH"));
        assertArrayEquals(TestServer.SONG, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void aFolderTargetGetsTheFileNameOfTheUri() {
        // Passing the existing dl folder as TO_PATH makes the service append the URI's last
        // segment, song.mp3.
        service.onHandleIntent(request("song.mp3", dir().getPath()));
        assertTrue(new File(dir(), "song.mp3").isFile());
    }

    @Test
    public void anErrorStatusOrAnUnacceptableTypeEndsInErrorWithNoFile() {
        Intent notFound = request("missing.mp3", new File(dir(), "missing.mp3").getPath());
        service.onHandleIntent(notFound);
        Intent html = request("page.mp3", new File(dir(), "page.mp3").getPath());
        // The served page is typed "text/html; charset=utf-8", so the service is expected to
        // reject it against the listed text/html despite the charset parameter.
        html.putStringArrayListExtra("com.caldedex.gamgam.extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of("text/html")));
        service.onHandleIntent(html);
        // Each request yields DOWNLOADING then ERROR, the first message names the 404 status, and
        // neither leaves a file behind.
        assertEquals(List.of("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), actions());
        assertTrue(broadcasts.get(1).getStringExtra("com.caldedex.gamgam.extra.ERROR_MESSAGE").contains("404"));
        assertEquals(0, dir().list().length);
    }

    @Test
    public void cancelForTheRunningUriEndsInCancelled() throws Exception {
        File to = new File(dir(), "slow.mp3");
        // The download runs on its own thread because the server holds slow.mp3 back until
        // release, and the test has to send the cancel in between.
        Thread worker = new Thread(() -> service.onHandleIntent(request("slow.mp3", to.getPath())));
        worker.start();
        // Waits until the first megabyte is flushed, so the cancel arrives while the download is
        // running rather than before it starts.
        assertTrue(server.requested.await(10, TimeUnit.SECONDS));
        Intent cancel = new Intent("com.caldedex.gamgam.FileDownloader.action.CANCEL");
        cancel.putExtra("com.caldedex.gamgam.extra.FROM_URI", server.url("slow.mp3"));
        // Delivered through onStartCommand on the test thread while the worker thread is still
        // inside onHandleIntent for the same FROM_URI.
        service.onStartCommand(cancel, 0, 2);
        // Only now does the server send the rest, letting the worker finish so join returns.
        server.release.countDown();
        worker.join(10_000);
        // CANCELLED is expected right after DOWNLOADING and as the last action, with no DOWNLOADED
        // and the partial file removed.
        assertEquals("CANCELLED", actions().get(1));
        assertEquals("CANCELLED", actions().get(actions().size() - 1));
        assertFalse(actions().contains("DOWNLOADED"));
        assertEquals(0, dir().list().length);
    }

    @Test
    public void aCancelForAnotherUriIsNoRequest() {
        Intent cancel = new Intent("com.caldedex.gamgam.FileDownloader.action.CANCEL");
        cancel.putExtra("com.caldedex.gamgam.extra.FROM_URI", server.url("other.mp3"));
        service.onStartCommand(cancel, 0, 1);
        // mServiceLooper is IntentService's private looper; idling it runs whatever onStartCommand
        // handed to the service, so nothing is left pending when the empty list is checked.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        assertEquals(List.of(), actions());
    }

    @Test
    public void anExistingFileIsNotFetchedAgainWithoutOverwrite() throws Exception {
        File to = new File(dir(), "kept.mp3");
        Files.write(to.toPath(), new byte[] {1});
        Intent intent = request("song.mp3", to.getPath());
        // With OVERWRITE false and the target present, the only broadcast is DOWNLOADED, the
        // server counts no request, and the one-byte file stays as it was.
        intent.putExtra("com.caldedex.gamgam.extra.OVERWRITE", false);
        service.onHandleIntent(intent);
        assertEquals(List.of("DOWNLOADED"), actions());
        assertEquals(0, server.requests.get());
        assertEquals(1, to.length());
    }
}
