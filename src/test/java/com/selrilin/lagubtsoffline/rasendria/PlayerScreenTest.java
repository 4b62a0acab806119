/*
 * Robolectric tests of the player screen, each launched through a fresh Host that tearDown stops.
 * They check the listed titles on a first and a second launch, the grid's column count on a larger
 * screen, and tapping a track to download, play and replay it from the cache. They also check the
 * track-info dialog shown on a long press. Most tests save a two-track playlist file before
 * launching. The first test shows that an existing file makes the screen load it instead of asking
 * the manager to expand the bundled one.
 */
package com.selrilin.lagubtsoffline.rasendria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    private final Host host = new Host();
    private String root;

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * True when any intent recorded in host.handed carries the manager's EXPAND action, built as
     * getActionPrefix() plus "action.EXPAND", the same form PlaylistManagerTest uses.
     */
    private boolean expandHanded() {
        return host.handed.stream().anyMatch(intent -> (Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(intent.getAction()));
    }

    @Test
    public void firstLaunchBuildsAndSavesThePlaylistThatTheSecondLoads() {
        ActivityController<? extends Activity> launched = host.launch();
        Activity first = launched.get();
        String[] titles = first.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(Arrays.asList(titles), Host.listed(first));
        assertEquals(first.getString(R.string.playlist_title), first.getTitle());
        // No saved file exists on a first launch, so the screen lists the bundled titles and asks
        // the manager to expand them.
        assertTrue(expandHanded());
        // The second launch depends on this file, so the test waits for the save before destroying
        // the first activity.
        host.waitFor(() -> first.getFileStreamPath("audioplayer_playlist").exists());
        launched.pause().stop().destroy();

        // Emptied so that the check below sees only what the second launch hands on, which must be
        // no EXPAND now that the file exists.
        host.handed.clear();
        Activity second = host.launch().get();
        assertEquals(Arrays.asList(titles), Host.listed(second));
        assertFalse(expandHanded());
    }

    private static int columns(Activity screen) {
        // The casts hold only while R.id.tracks is a RecyclerView laid out by a GridLayoutManager,
        // and the span count is the screen's column count.
        return ((GridLayoutManager) ((RecyclerView) screen.findViewById(R.id.tracks)).getLayoutManager()).getSpanCount();
    }

    @Test
    public void gridHasMoreColumnsOnALargeScreen() {
        int phone = columns(host.launch().get());
        // The qualifiers apply to activities launched after this call, so only the second launch
        // sees an extra-large landscape screen; the test asks only for more columns, not a fixed
        // number.
        RuntimeEnvironment.setQualifiers("xlarge-land");
        assertTrue(columns(host.launch().get()) > phone);
    }

    /** Launches the screen on a playlist of two served tracks, the second of them missing. */
    private Activity launchOnServedTracks() throws Exception {
        // The returned root prefixes both track paths; only "/audio/one.mp3" is expected to be
        // served, since the second track must fail with a 404.
        root = host.serve(0);
        Playlist playlist = new Playlist("served", "Served");
        playlist.tracks.add(new AudioItem(root + "/audio/one.mp3", "One", "first", "audio"));
        playlist.tracks.add(new AudioItem(root + "/missing.mp3", "Missing", "second", "audio"));
        // Saved under the file name the screen reads at launch, so it lists these two tracks
        // instead of the bundled ones.
        new Playlist.PlaylistLoader(playlist).save(host.app, "audioplayer_playlist");
        return host.launch().get();
    }

    private static TextView status(Activity screen) {
        return screen.findViewById(R.id.status);
    }

    private static ViewGroup grid(Activity screen) {
        return screen.findViewById(R.id.tracks);
    }

    @Test
    public void tapDownloadsAndPlaysThenPlaysFromTheCache() throws Exception {
        Activity screen = launchOnServedTracks();
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = root + "/audio/one.mp3";
        grid(screen).getChildAt(0).performClick();
        // ShadowMediaPlayer needs media info registered for a data source before it can play it;
        // here that is the cached file, with a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getPath(uri)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        host.waitFor(() -> status(screen).getText().toString().equals("Playing One"));
        assertTrue(cache.isDownloaded(uri));

        // Cleared so that the next wait cannot pass on the text left by the first play.
        status(screen).setText("");
        grid(screen).getChildAt(0).performClick();
        host.waitFor(() -> status(screen).getText().toString().equals("Playing One"));
        // A count of 1 proves the second play came from the cache and not from another request to
        // the server.
        assertEquals(1, Collections.frequency(host.requests, "/audio/one.mp3"));

        grid(screen).getChildAt(1).performClick();
        host.waitFor(() -> status(screen).getText().toString().contains("404"));
    }

    @Test
    public void longPressShowsTheTrackInfo() throws Exception {
        Activity screen = launchOnServedTracks();
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = root + "/audio/one.mp3";
        // Downloaded directly through the service, so the cached file exists before metadata is
        // registered on its path.
        cache.download(uri);
        host.waitFor(() -> cache.isDownloaded(uri));
        String path = cache.getPath(uri);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        grid(screen).getChildAt(0).performLongClick();
        // The progress dialog shows at once on a long press and is replaced by an AlertDialog once
        // the info has been read.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        // The title comes from the playlist, and artist, album and year come from the metadata
        // registered above. Comment is empty because none was registered, and Path shows the
        // track's URI, not its cache path.
        assertEquals("Title: One\nArtist: Artist\nAlbum: Album\nYear: 1999\nComment: \nPath: " + uri,
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        grid(screen).getChildAt(1).performLongClick();
        // The previous AlertDialog is still the latest, so the wait is for the message of the
        // missing track. That track was never downloaded, and each metadata field is empty.
        host.waitFor(() -> shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("Title: Missing"));
        assertEquals("Title: Missing\nArtist: \nAlbum: \nYear: \nComment: \nPath: " + root + "/missing.mp3",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // Makes the retriever throw for the cached file, so the next long press must end in the
        // unable_to_get_track_info toast instead of a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
        grid(screen).getChildAt(0).performLongClick();
        host.waitFor(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }
}
