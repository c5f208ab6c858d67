/*
 * Robolectric tests for AudioCacheService against a local TestServer. The tests cover downloading,
 * cancelling, deleting, saving and loading cache maps, and switching between named caches.
 * Broadcasts are collected by action suffix. AsyncTasks run inline on the calling thread. drain
 * hands work the app was asked to start to TestServer.runStartedServices, so each assertion sees
 * the finished state.
 */
package com.caldedex.gamgam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;
    private List<Intent> broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private String url;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        url = server.url("song.mp3");
        // Records broadcasts whose action is the prefix plus one of the four names, in the order
        // they are sent.
        broadcasts = TestServer.listen(app, "com.caldedex.gamgam.AudioCache.broadcast.", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED");
        // Makes AsyncTask work run synchronously where it is executed, so results exist before
        // drain returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Every test starts on the cache named "a"; drain lets the switch finish before the test
        // body runs.
        service.setCurrentCache("a");
        drain();
    }

    @After
    public void tearDown() {
        server.stop();
        // putCacheMap is static, so clearing each name used here keeps one test's entries from
        // reaching the next.
        for (String name : new String[] {"a", "b", "other"})
            AudioCacheService.putCacheMap(name, null);
    }

    private void drain() throws Exception {
        TestServer.runStartedServices(app);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        // The greedy pattern keeps only the last segment:
        // "com.caldedex.gamgam.AudioCache.broadcast.SAVED" gives "SAVED".
        for (Intent intent : broadcasts) actions.add(intent.getAction().replaceAll(".*\\.", ""));
        return actions;
    }

    private void download() throws Exception {
        // Sends the download request as the system would, with start id 1, then runs the work it
        // starts.
        service.onStartCommand(new Intent("com.caldedex.gamgam.AudioCache.action.DOWNLOAD").putExtra("com.caldedex.gamgam.extra.FROM_URI", url), 0, 1);
        drain();
    }

    /**
     * Reads a saved cache map straight from the app's file, independent of the service's in-memory
     * state.
     */
    private AudioCacheMap readFile(String name) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        try (InputStream in = app.openFileInput(name)) {
            map.readFrom(in);
        }
        return map;
    }

    @Test
    public void downloadCachesTheFileEndsTheForegroundAndSavesTheMap() throws Exception {
        download();
        assertEquals(CacheItem.State.DOWNLOADED, service.getItem(url).state);
        File file = new File(service.getFilePath(url));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(TestServer.SONG, Files.readAllBytes(file.toPath()));
        // The map is saved only after the download broadcast, so these two must arrive in this
        // order.
        assertEquals(List.of("DOWNLOADED", "SAVED"), actions());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(readFile("a").isCached(url));
    }

    @Test
    public void aCachedUrlAnswersFromTheCacheWithNoNotificationLeftUp() throws Exception {
        download();
        download();
        assertEquals("ALREADY_IN_CACHE", actions().get(actions().size() - 1));
        // The second request must not hit the server: one request in total.
        assertEquals(1, server.requests.get());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelDownloadEndsInCancelled() throws Exception {
        String slow = server.url("slow.mp3");
        service.startDownload(slow);
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // onHandleIntent blocks on the slow response, so it runs on its own thread while the test
        // cancels.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Waits until the server has the request, so the cancel lands mid-transfer and not before
        // it starts.
        assertTrue(server.requested.await(10, TimeUnit.SECONDS));
        service.cancelDownload(slow);
        // Delivers the cancel request to the same downloader instance while it is still busy, with
        // start id 2.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Only after the cancel is the server let go, so the transfer can observe the stop.
        server.release.countDown();
        worker.join(10_000);
        drain();
        assertEquals(CacheItem.State.CANCELLED, service.getItem(slow).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteCacheRemovesTheFile() throws Exception {
        download();
        String path = service.getFilePath(url);
        assertTrue(service.deleteCache(url));
        drain();
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        assertEquals("DELETED", actions().get(actions().size() - 1));
    }

    @Test
    public void aSavedCacheLoadsBackInANewService() throws Exception {
        service.setItemFlag(url, true);
        service.onStartCommand(new Intent("com.caldedex.gamgam.AudioCache.action.SAVE_CACHE"), 0, 1);
        drain();
        controller.destroy();
        drain();
        // Drops the in-memory map so the second service can only find the entry by reading the
        // saved file.
        AudioCacheService.putCacheMap("a", null);
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.setCurrentCache("a");
        second.onStartCommand(new Intent("com.caldedex.gamgam.AudioCache.action.LOAD_CACHE"), 0, 1);
        drain();
        assertTrue(second.isCached(url));
    }

    @Test
    public void switchingCachesSavesTheOldMapAndSwitchingBackRestoresIt() throws Exception {
        service.setItemStatus(url, CacheItem.State.READY);
        // Switching away must write the old map to file "a" and leave the new current map empty of
        // the entry.
        service.setCurrentCache("b");
        drain();
        assertFalse(service.hasItem(url));
        assertTrue(readFile("a").hasItem(url));
        service.setCurrentCache("a");
        assertTrue(service.hasItem(url));
    }

    @Test
    public void theFirstCacheNameKeepsTheEntriesCollectedBeforeIt() throws Exception {
        // This service never had a cache name, so entries added before the first setCurrentCache
        // must carry over to "b".
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.setItemStatus(url, CacheItem.State.READY);
        fresh.setCurrentCache("b");
        drain();
        assertTrue(fresh.hasItem(url));
    }

    @Test
    public void requestLoadMergesAnotherFileAndRemembersAMissingOne() throws Exception {
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setFileName(url, "x.mp3");
        other.setDownloaded(url, true);
        try (OutputStream out = app.openFileOutput("other", 0)) {
            other.writeTo(out);
        }
        service.requestLoad("other");
        drain();
        assertTrue(service.isCached(url));
        // A merged file is removed once read, so the same data is not merged twice.
        assertFalse(app.getFileStreamPath("other").exists());

        service.requestLoad("missing");
        drain();
        assertTrue(AudioCacheService.isNotFound(app, "missing"));
        // A name already known to be missing starts no service, checked by the empty start queue.
        service.requestLoad("missing");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileReachesItThroughTheUpdater() throws Exception {
        service.startDownload(url);
        Intent request = shadowOf(app).getNextStartedService();
        // The switch happens after the request is queued for "a" and before the downloader runs,
        // so the result must go to file "a".
        service.setCurrentCache("b");
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(request);
        drain();
        assertFalse(service.isCached(url));
        assertTrue(readFile("a").isCached(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aBoundClientHearsStatusChanges() {
        // The binder hands back the service itself, reached here through the AudioCacheApi type.
        @SuppressWarnings("unchecked")
        AudioCacheApi api = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        List<CacheItem.State> heard = new ArrayList<>();
        api.setStatusListener((key, state) -> heard.add(state));
        api.setItemStatus(url, CacheItem.State.QUEUED);
        // The listener hears the change synchronously, once, with the new state.
        assertEquals(List.of(CacheItem.State.QUEUED), heard);
    }
}
