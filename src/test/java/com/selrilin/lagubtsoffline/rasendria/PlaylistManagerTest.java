/*
 * Robolectric tests of the playlist manager service, driven by action intents. Each command is
 * started with an intent named by the manager's prefix plus "action.", and the test waits for the
 * local broadcast named by the prefix plus "broadcast.", reading its EXTRA_STATUS. setUp installs
 * a bundled playlist whose metadata must survive expand, save and load. Two tests read the
 * service's looper reflectively and pause it, so commands queue in a chosen order before any runs.
 * The last tests repeat expand and cancel for four manager classes and map stored status strings
 * to the three status checks.
 */
package com.selrilin.lagubtsoffline.rasendria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final Class<Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager> MANAGER = Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.class;
    /**
     * Action intents and broadcasts share the prefix and differ only in the part after it.
     */
    private static final String ACTION = Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.getActionPrefix() + "action.";
    private static final String BROADCAST = Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.getActionPrefix() + "broadcast.";

    private final Host host = new Host();

    @Before
    public void setUp() {
        // Each metadata field is set so that assertBundled can see any of them lost by expanding,
        // saving or loading.
        Playlist playlist = new Playlist("bundled", "Bundled");
        playlist.subtitle = "sub";
        playlist.icon = "icon";
        playlist.description = "desc";
        playlist.extras = "extras";
        Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.setLoadedPlaylist(playlist);
    }

    private Intent intent(String action, String filename) {
        // An explicit intent to the manager class; the filename extra may be null, as the CANCEL
        // intent passes.
        return new Intent(ACTION + action, null, host.app, MANAGER)
                .putExtra(Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.EXTRA_FILENAME, filename);
    }

    /** Starts the intent and waits for the broadcast; returns the status it carries. */
    private String send(Intent intent, String broadcast) {
        // Clears earlier broadcasts so that one with the same name from a previous send cannot
        // satisfy the wait at once or be read by last().
        shadowOf(host.app).clearBroadcastIntents();
        host.app.startService(intent);
        host.waitFor(() -> host.broadcast(BROADCAST + broadcast));
        return host.last(BROADCAST + broadcast).getStringExtra(Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.EXTRA_STATUS);
    }

    /** Names the bundled track arrays as the ones to expand with; every copy reads the same extras. */
    private static Intent withTrackArrays(Intent expand) {
        // Each extra is the resource id of a string array; EXPAND builds one track per entry of
        // the files array.
        return expand
                .putExtra(Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    private void expandAndSave(String filename) {
        // With EXTRA_SAVE_AFTER_EXPANDING the expand also writes the file, so this waits for
        // PLAYLIST_SAVED. The first test also finds PLAYLIST_EXPANDED among the broadcasts.
        send(withTrackArrays(intent("EXPAND", filename))
                .putExtra(Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true), "PLAYLIST_SAVED");
    }

    private void assertBundled(Playlist playlist) {
        String[] files = host.app.getResources().getStringArray(R.array.playlist_files);
        String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
        // Tracks must match the files and titles arrays index by index, and the id, title and
        // metadata from setUp must be unchanged.
        assertEquals(files.length, playlist.tracks.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], playlist.tracks.get(i).path);
            assertEquals(titles[i], playlist.tracks.get(i).title);
        }
        assertEquals("bundled", playlist.id);
        assertEquals("Bundled", playlist.title);
        // Joined into one string so that a single failure message shows all four fields.
        assertEquals("sub icon desc extras", playlist.subtitle + " " + playlist.icon + " " + playlist.description + " " + playlist.extras);
    }

    @Test
    public void expandBuildsTheTracksAndSavesThem() {
        expandAndSave("list.json");
        assertTrue(host.broadcast(BROADCAST + "PLAYLIST_EXPANDED"));
        assertBundled(Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.getLoadedPlaylist());
        assertTrue(host.app.getFileStreamPath("list.json").exists());

        // With no loaded playlist there is nothing to fill, so EXPAND ends in an ERROR broadcast
        // with status ERROR_EXPANDING.
        Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.setLoadedPlaylist(null);
        assertEquals("ERROR_EXPANDING", send(intent("EXPAND", "list.json"), "ERROR"));
    }

    @Test
    public void loadReadsTheSavedFileUnlessItIsMissingOrTooOld() throws Exception {
        expandAndSave("list.json");
        Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.setLoadedPlaylist(null);
        send(Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.createLoadIntent(host.app, "list.json"), "PLAYLIST_LOADED");
        assertBundled(Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.getLoadedPlaylist());
        // Loading hands the same playlist object to AudioService and stores the FRESH status.
        assertSame(Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.getLoadedPlaylist(), AudioService.getPlaylist());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.readStatus(host.app));

        // Sleeps 5 ms so the file is older than the 1 ms maximum age given next: an age of at
        // least 5 ms is greater than 1 ms, which gives STALE.
        Thread.sleep(5);
        assertEquals("STALE", send(intent("LOAD", "list.json")
                .putExtra(Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L), "PLAYLIST_NOT_LOADED"));
        // A missing file is reported as PLAYLIST_NOT_LOADED with NOT_FOUND, while an empty
        // filename fails as an ERROR with ERROR_LOADING.
        assertEquals("NOT_FOUND", send(intent("LOAD", "missing.json"), "PLAYLIST_NOT_LOADED"));
        assertEquals("ERROR_LOADING", send(intent("LOAD", ""), "ERROR"));
    }

    @Test
    public void saveWritesTheLoadedPlaylistToAnotherFile() {
        expandAndSave("list.json");
        // SAVE writes the playlist now loaded, so loading the copy must give the bundled content
        // again; an empty name gives ERROR_SAVING.
        send(intent("SAVE", "copy.json"), "PLAYLIST_SAVED");
        send(Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.createLoadIntent(host.app, "copy.json"), "PLAYLIST_LOADED");
        assertBundled(Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.getLoadedPlaylist());

        assertEquals("ERROR_SAVING", send(intent("SAVE", ""), "ERROR"));
    }

    @Test
    public void cancelBeforeAQueuedLoadRunsDropsIt() {
        expandAndSave("list.json");
        Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager manager = host.service(MANAGER);
        // mServiceLooper is read reflectively. Pausing it keeps each command started below queued,
        // so both are queued before either runs.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        shadowOf(worker).pause();
        shadowOf(host.app).clearBroadcastIntents();
        // onStartCommand is called directly with start ids 100 and 101. The CANCEL queued after
        // the LOAD must still drop it: the result is CANCELLED_LOADING and no PLAYLIST_LOADED.
        manager.onStartCommand(Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.createLoadIntent(host.app, "list.json"), 0, 100);
        manager.onStartCommand(intent("CANCEL", null), 0, 101);
        shadowOf(worker).unPause();
        host.waitFor(() -> host.broadcast(BROADCAST + "ERROR"));
        assertEquals("CANCELLED_LOADING", host.last(BROADCAST + "ERROR").getStringExtra(Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.EXTRA_STATUS));
        assertFalse(host.broadcast(BROADCAST + "PLAYLIST_LOADED"));
    }

    @Test
    public void everyCopyRegistersWhatItExpandedAndEndsACancelledExpandOnce() {
        // Each row pairs a manager class with the static method that sets its playlist. The first
        // class calls it setLoadedPlaylist and the other three setCurrentPlaylist.
        Object[][] copies = {
                {MANAGER, "setLoadedPlaylist"},
                {Audioplayer_1609642712_6cd2688173_PlaylistManager.class, "setCurrentPlaylist"},
                {Audioplayer_1602085358_0e8f90f7a2_PlaylistManager.class, "setCurrentPlaylist"},
                {Audioplayer_Service_PlaylistManager.class, "setCurrentPlaylist"}};
        for (Object[] copy : copies) {
            Class<? extends Service> type = ((Class<?>) copy[0]).asSubclass(Service.class);
            // Read reflectively because the classes share no type; each one's intents and
            // broadcasts use its own prefix.
            String prefix = ReflectionHelpers.callStaticMethod(type, "getActionPrefix");
            ReflectionHelpers.callStaticMethod(type, (String) copy[1], ClassParameter.from(Playlist.class, new Playlist("bundled", "Bundled")));
            Intent expand = withTrackArrays(new Intent(prefix + "action.EXPAND", null, host.app, type));
            host.app.startService(expand);
            host.waitFor(() -> host.broadcast(prefix + "broadcast.PLAYLIST_EXPANDED"));
            // Each class must hand AudioService the three tracks built from the bundled arrays,
            // with the prefix naming the class on failure.
            assertEquals(prefix, 3, AudioService.getPlaylist().tracks.size());

            Service manager = host.service(type);
            Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
            shadowOf(worker).pause();
            shadowOf(host.app).clearBroadcastIntents();
            // Here the CANCEL is queued before the EXPAND. The expand must still end cancelled,
            // with exactly one ERROR broadcast and no second one for the cancel itself.
            manager.onStartCommand(new Intent(prefix + "action.CANCEL", null, host.app, type), 0, 100);
            manager.onStartCommand(expand, 0, 101);
            shadowOf(worker).idle();
            // Running the main looper delivers the broadcasts, since LocalBroadcastManager in this
            // build posts each send to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            List<String> errors = new ArrayList<>();
            for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
                if (sent.getAction().equals(prefix + "broadcast.ERROR")) {
                    errors.add(sent.getStringExtra(Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.EXTRA_STATUS));
                }
            }
            assertEquals(prefix, List.of("CANCELLED_EXPANDING"), errors);
            // The status is kept in shared preferences named by the prefix without its last
            // character. statusChecksReadTheStoredStatus uses that name for the first class.
            assertEquals(prefix, "CANCELLED_EXPANDING", host.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null));
        }
    }

    @Test
    public void statusChecksReadTheStoredStatus() {
        // Each row holds a stored status and then t or f for isLoadingOrExpanding, isExpanding and
        // isSavingOrExpanding. For example, "SAVING fft" means only saving-or-expanding holds, and
        // "EXPANDED fff" means none does.
        String[] expected = {"LOADING tff", "EXPANDING ttt", "SAVING fft", "EXPANDED fff"};
        for (String row : expected) {
            String[] parts = row.split(" ");
            host.app.getSharedPreferences("com.selrilin.lagubtsoffline.rasendria.Audioplayer_1609644483_0d8f5a7b3b.PlaylistManager", 0)
                    .edit().putString("STATUS", parts[0]).commit();
            // The actual row is built in the same form as the expected one, so a failure shows all
            // three flags together.
            assertEquals(row, parts[0] + " "
                    + (Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.isLoadingOrExpanding(host.app) ? "t" : "f")
                    + (Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.isExpanding(host.app) ? "t" : "f")
                    + (Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.isSavingOrExpanding(host.app) ? "t" : "f"));
        }
    }
}
