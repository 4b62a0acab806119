/*
 * Robolectric tests of AudioCacheService run against Host, which serves audio over local HTTP and
 * hands started intents to one service instance per class. Each test drives the service through
 * its methods or through onStartCommand intents, then polls with waitFor until a broadcast or a
 * state appears. Broadcasts accumulate in the shadow application, so a test clears them before
 * waiting again for an action it has already seen. Cache files are chosen with setCurrentFile, and
 * putCacheMap(name, null) drops a file's in-process registration, so the next use reads it from
 * disk.
 */
package com.selrilin.lagubtsoffline.rasendria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PREFIX = "com.selrilin.lagubtsoffline.rasendria.";
    /**
     * Action prefix of the cache's broadcasts; tests append names such as SAVED or ERROR.
     */
    private static final String CACHE = PREFIX + "AudioCache.broadcast.";

    private final Host host = new Host();
    private AudioCacheService service;
    private String root;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port. Every test URI is built on root, as in root +
        // "/audio/one.mp3".
        root = host.serve(0);
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Requires the download to be accepted, steps Host until the URI counts as downloaded, and
     * returns its local path.
     */
    private String downloaded(String uri) {
        assertTrue(service.download(uri));
        host.waitFor(() -> service.isDownloaded(uri));
        return service.getPath(uri);
    }

    private void assertHoldsServedAudio(String uri) throws Exception {
        // Cutting root off the URI leaves the server path, such as /audio/one.mp3, so the bytes
        // Host served for it are compared with the local file.
        assertArrayEquals(Host.audio(uri.substring(root.length())), Files.readAllBytes(new File(service.getPath(uri)).toPath()));
    }

    @Test
    public void downloadsTwoTracksThenSavesTheCache() throws Exception {
        service.setCurrentFile("cache");
        String one = root + "/audio/one.mp3";
        String two = root + "/audio/two.mp3";
        assertTrue(service.download(one));
        assertTrue(service.download(two));
        // Only SAVED is awaited. The asserts that follow require both earlier broadcasts, both
        // files and a stopped foreground by then.
        host.waitFor(() -> host.broadcast(CACHE + "SAVED"));

        assertTrue(host.broadcast(CACHE + "DOWNLOADING"));
        assertTrue(host.broadcast(CACHE + "DOWNLOADED"));
        assertTrue(service.isDownloaded(one) && service.isDownloaded(two));
        assertHoldsServedAudio(one);
        assertHoldsServedAudio(two);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(service.getFileStreamPath("cache").exists());

        // a track already cached leaves the foreground again, and its READY mark is saved
        shadowOf(host.app).clearBroadcastIntents();
        assertTrue(service.download(one));
        host.step();
        assertTrue(host.broadcast(CACHE + "ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());
        host.waitFor(() -> host.broadcast(CACHE + "SAVED"));
        // An empty URI is refused at once.
        assertFalse(service.download(""));
    }

    @Test
    public void downloadActionWithAutoplaySendsThePlayIntent() {
        String uri = root + "/audio/play.mp3";
        Intent play = new Intent("test.PLAY");
        // The PendingIntent is a broadcast, so the autoplay launch shows up as a test.PLAY
        // broadcast that Host can wait for.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.DOWNLOAD")
                .putExtra(PREFIX + "extra.FROM_URI", uri)
                .putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT",
                        PendingIntent.getBroadcast(host.app, 0, play, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        host.waitFor(() -> host.broadcast("test.PLAY"));
        assertTrue(new File(service.getPath(uri)).exists());
    }

    @Test
    public void refusedAndMissingDownloadsEndInError() {
        // A text/html reply and a 404 must both end in ERROR with no local file. Clearing
        // broadcasts each round keeps the second URI from passing on the first one's ERROR.
        for (String uri : new String[]{root + "/page.html", root + "/missing.mp3"}) {
            shadowOf(host.app).clearBroadcastIntents();
            assertTrue(service.download(uri));
            host.waitFor(() -> host.broadcast(CACHE + "ERROR"));
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getPath(uri)).exists());
        }
    }

    @Test
    public void cancelStopsARunningDownloadAfterItsProgressShows() {
        // Host sends /slow/ bodies as 400 writes spaced 50 ms apart, so the download is still
        // running when its notification first shows progress.
        String uri = root + "/slow/long.mp3";
        service.download(uri);
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        host.waitFor(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        service.cancelDownload(uri);
        host.waitFor(() -> service.getItem(uri).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void deleteRemovesADownloadedFile() {
        String uri = root + "/audio/delete.mp3";
        String path = downloaded(uri);
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.DELETE").putExtra(PREFIX + "extra.FROM_URI", uri), 0, 2);
        host.waitFor(() -> host.broadcast(CACHE + "DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(uri));
        // Delete removes the file but keeps the item, now READY. deleteCache on a URI that was
        // never downloaded returns false.
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        assertFalse(service.deleteCache(root + "/audio/never.mp3"));
    }

    @Test
    public void savedCacheLoadsIntoANewInstance() throws Exception {
        service.setCurrentFile("saved");
        String uri = root + "/audio/kept.mp3";
        downloaded(uri);
        host.waitFor(() -> host.broadcast(CACHE + "SAVED"));
        shadowOf(host.app).clearBroadcastIntents();
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE"), 0, 2);
        // Gives the save a moment to start before the status change below.
        Thread.sleep(2);
        // a change made while that save runs is still to be saved after it
        service.setStatus(uri, CacheItem.Status.READY);
        host.waitFor(() -> host.broadcast(CACHE + "SAVED"));
        shadowOf(host.app).clearBroadcastIntents();
        // An only-if-changed save still broadcasts SAVED, which shows the change made during the
        // earlier save was kept as unsaved.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 3);
        host.waitFor(() -> host.broadcast(CACHE + "SAVED"));

        // a new process: nothing is registered, and the file is read again
        AudioCacheService.putCacheMap("saved", null);
        // A new Host builds a second service instance, since each Host keeps its own instances.
        AudioCacheService fresh = new Host().service(AudioCacheService.class);
        fresh.setCurrentFile("saved");
        host.waitFor(() -> host.broadcast(CACHE + "LOADED"));
        assertTrue(fresh.isDownloaded(uri));

        // Loading a file that was never written ends in ERROR.
        fresh.onStartCommand(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "absent"), 0, 1);
        host.waitFor(() -> host.broadcast(CACHE + "ERROR"));
    }

    @Test
    public void switchingFilesSavesTheOldAndMergesItBack() {
        String uri = root + "/audio/in-a.mp3";
        downloaded(uri);
        // the first file chosen keeps what was downloaded before it
        service.setCurrentFile("a");
        assertTrue(service.isDownloaded(uri));
        // No file named a exists yet, and the test waits for the ERROR that follows, while the
        // earlier download stays in the map.
        host.waitFor(() -> host.broadcast(CACHE + "ERROR"));
        shadowOf(host.app).clearBroadcastIntents();
        service.setCurrentFile("b");
        // Switching to b writes a to disk, and b likewise has no file yet.
        host.waitFor(() -> service.getFileStreamPath("a").exists() && host.broadcast(CACHE + "ERROR"));
        assertFalse(service.isCached(uri));

        service.queueMerge("a");
        // Merging a brings its entry into the current map and removes the a file.
        host.waitFor(() -> !service.getFileStreamPath("a").exists());
        assertTrue(service.isDownloaded(uri));
        service.queueMerge("a");
        // With a gone, a second merge starts no service.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void downloadForAnOldFileIsRecordedInIt() {
        service.setCurrentFile("old");
        String uri = root + "/audio/late.mp3";
        assertTrue(service.download(uri));
        // The download finishes after the switch, and it is recorded in old, not in new.
        service.setCurrentFile("new");
        host.waitFor(() -> host.broadcast(PREFIX + "AudioCacheUpdater.broadcast.SAVED"));
        assertFalse(service.isCached(uri));

        AudioCacheService.putCacheMap("old", null);
        service.setCurrentFile("old");
        host.waitFor(() -> service.isDownloaded(uri));
        assertTrue(new File(service.getPath(uri)).exists());
    }

    @Test
    public void aFullMapDeletesTheLeastRecentlyUsedFile() {
        // A map with room for two entries, so the third download pushes out the least recently
        // used one, the first.
        AudioCacheService.putCacheMap("small", new AudioCacheMap(2, null));
        service.setCurrentFile("small");
        String first = downloaded(root + "/audio/1.mp3");
        downloaded(root + "/audio/2.mp3");
        downloaded(root + "/audio/3.mp3");
        host.waitFor(() -> host.broadcast(CACHE + "DELETED"));
        assertFalse(new File(first).exists());
        assertTrue(service.isDownloaded(root + "/audio/3.mp3"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void bindingHandsOutTheService() {
        // onBind returns a LocalBinder that holds this same instance.
        assertSame(service, ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService());
    }
}
