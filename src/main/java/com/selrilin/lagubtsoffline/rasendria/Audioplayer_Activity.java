/*
 * Binds AudioCacheService and makes CACHE_FILE its current cache, then listens for the playlist
 * manager's broadcasts: a missing playlist triggers an expand-and-save from resource arrays, and a
 * loaded or expanded one replaces the grid's tracks. A tap hands the track to a DownloadListener
 * that forwards its result to Audioplayer_Activity_TrackLoadListener, while a long press reads
 * tags on a single background thread behind progress dialog 3 and fills info dialog 2. The static
 * helpers give the separate listener classes access to the player, status line and info state, and
 * are called from the main thread.
 */
package com.selrilin.lagubtsoffline.rasendria;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The player screen and the app's launcher. It lists the bundled playlist in a grid: the playlist
 * is loaded from its file, or built from the resources and saved on the first launch. A tap
 * downloads the track into the audio cache and plays it; a long press shows the track's tags.
 */
public class Audioplayer_Activity extends Activity {

    /**
     * Both names are files in the app's private files directory, one holding the saved playlist
     * and one the audio cache map.
     */
    private static final String PLAYLIST_FILE = "audioplayer_playlist";
    private static final String CACHE_FILE = "audioplayer_cache";
    /**
     * Actions and broadcasts of the playlist manager are built by appending suffixes such as
     * "action.EXPAND" or "broadcast.PLAYLIST_LOADED" to this prefix.
     */
    private static final String PLAYLIST_PREFIX = Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.getActionPrefix();

    /**
     * The track info that dialog 2 shows, filled in by the track-info callbacks.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    /**
     * onCreateDialog builds dialog 2 only while this is true.
     */
    boolean trackInfoReady;
    /**
     * Cleared before each tap; if the error callback sets it, loadTrack shows it in the status
     * line.
     */
    String trackErrorMessage;

    /**
     * Built by updateTrackInfoText and read when dialog 2 is created.
     */
    private String trackInfoText;
    /**
     * One thread, so tag reads run one at a time in request order; it is shut down in onDestroy.
     */
    private final ExecutorService trackInfoExecutor = Executors.newSingleThreadExecutor();
    /**
     * Kept so a newer long press or onDestroy can cancel the read still running.
     */
    private Future<?> trackInfoRequest;
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private TextView status;
    private MediaPlayer player;
    /**
     * Null until the binding connects and again after the service disconnects.
     */
    private AudioCacheService cacheService;
    /**
     * Non-null only while a download for a tap is pending; a new tap stops it first.
     */
    private DownloadListener downloadListener;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast is unchecked because the binder's generic type is erased at run time.
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            cacheService.setCurrentFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only three actions, so the other branch handles both
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED.
            if ((PLAYLIST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // First launch: build the bundled playlist from the resources and save it.
                Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.setLoadedPlaylist(
                        new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
                // The four resource arrays are passed to the manager, which is asked to save the
                // expanded playlist to PLAYLIST_FILE; its result comes back as PLAYLIST_EXPANDED.
                startService(new Intent(PLAYLIST_PREFIX + "action.EXPAND", null, Audioplayer_Activity.this,
                        Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.class)
                        .putExtra(Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                        .putExtra(Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                        .putExtra(Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                        .putExtra(Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                        .putExtra(Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
                        .putExtra(Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE));
            } else {
                // Clearing first makes the grid show exactly the newly loaded playlist rather than
                // appending to the old one.
                tracks.clear();
                tracks.addAll(Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.getLoadedPlaylist().tracks);
                adapter.notifyDataSetChanged();
                setTitle(AudioService.getPlaylist().title);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        status = findViewById(R.id.status);
        RecyclerView grid = findViewById(R.id.tracks);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter);

        // Binding is asynchronous; cacheService is set only once onServiceConnected runs.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter(PLAYLIST_PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PLAYLIST_PREFIX + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(PLAYLIST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is started so its result broadcast cannot be
        // missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // A load is started only when the manager reports none loading or expanding, so a new
        // instance does not queue a second one.
        if (!Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.isLoadingOrExpanding(this)) {
            startService(Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        }
    }

    @Override
    protected void onDestroy() {
        // A running load or expansion is cancelled, since this screen will no longer receive its
        // result.
        if (Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.isLoadingOrExpanding(this)) {
            startService(new Intent(PLAYLIST_PREFIX + "action.CANCEL", null, this,
                    Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.class));
        }
        unbindService(cacheConnection);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Stopping unregisters the listener's receiver, so no callback reaches this destroyed
        // screen.
        if (downloadListener != null) downloadListener.stop();
        cancelTrackInfoRequest(this);
        trackInfoExecutor.shutdown();
        // Frees the native player resources; without this, playback would continue after the
        // screen is gone.
        if (player != null) player.release();
        super.onDestroy();
    }

    /**
     * A tap: the track is downloaded into the cache, or found there, and played.
     */
    private void loadTrack(AudioItem item) {
        // The inner wrapper clears downloadListener before forwarding, so the field is null once a
        // load has finished.
        final DownloadListener.TrackLoadCallback loaded = new Audioplayer_Activity_TrackLoadListener(this, item);
        // Stops the previous track's listener, so an earlier tap can no longer start playback.
        if (downloadListener != null) downloadListener.stop();
        trackErrorMessage = null;
        downloadListener = new DownloadListener(this, item.path, new DownloadListener.TrackLoadCallback() {
            @Override
            public void onTrackLoaded(LoadedTrack track) {
                downloadListener = null;
                loaded.onTrackLoaded(track);
            }

            @Override
            public void onTrackError(String message, int code) {
                downloadListener = null;
                loaded.onTrackError(message, code);
                // Shown only when the error callback set a message for this load.
                if (trackErrorMessage != null) status.setText(trackErrorMessage);
            }
        });
        // When the service refuses the download, onTrackError(-1) fires inside this call, before
        // it returns.
        downloadListener.download(cacheService);
    }

    /**
     * A long press: the tags of a downloaded track are read off the main thread; a track that is
     * not downloaded shows its title and path only.
     */
    private void showTrackInfo(AudioItem item) {
        // Only the newest long press may fill the dialog, so an older read is cancelled first.
        cancelTrackInfoRequest(this);
        showDialog(3);
        if (!cacheService.isDownloaded(item.path)) {
            // With no local file there are no tags to read, so the title and path are filled in
            // from a posted task that runs after the progress dialog is shown.
            status.post(new Audioplayer_Activity_TrackInfoUpdater(this, item));
            return;
        }
        final String path = cacheService.getPath(item.path);
        final TrackInfoCallback callback = new Audioplayer_Activity_TrackInfoListener(this, item);
        trackInfoRequest = trackInfoExecutor.submit(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                // Null when the file has none of the three tags, e.g. an untagged recording.
                TrackInfo info = artist == null && album == null && year == null ? null : new TrackInfo(artist, album, year);
                // Handed to the UI thread because the callback updates views and dialogs.
                runOnUiThread(() -> callback.onTrackInfo(info));
            } catch (RuntimeException e) {
                // setDataSource and extractMetadata report unreadable files with runtime
                // exceptions, which are turned into the failure notifier on the UI thread.
                runOnUiThread(new Audioplayer_Activity_TrackInfoFailureNotifier(this));
            } finally {
                try {
                    // Runs on success and failure alike; release is declared to throw IOException,
                    // so it is caught here.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Activity caches a dialog per id after its first creation, so dialog 2 shows stale text
        // unless resetTrackInfoDialog removes it; with no info ready the default returns null and
        // nothing is shown.
        if (id == 2 && trackInfoReady) {
            return new AlertDialog.Builder(this)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Plays the track's local file and says so in the status line.
     */
    static void handleLoadedTrack(Audioplayer_Activity screen, AudioItem item, LoadedTrack track) {
        // Only one player exists at a time; the old one is released before a new track plays.
        if (screen.player != null) screen.player.release();
        screen.player = new MediaPlayer();
        try {
            screen.player.setDataSource(track.path);
            // prepare blocks until the local file is ready to play.
            screen.player.prepare();
            screen.player.start();
            screen.status.setText(screen.getString(R.string.status_playing, item.title));
        } catch (IOException e) {
            // A file that cannot be opened or prepared leaves its error message in the status
            // line.
            screen.status.setText(e.getMessage());
        }
    }

    /**
     * Cancels a pending track-info request.
     */
    static void cancelTrackInfoRequest(Audioplayer_Activity screen) {
        if (screen.trackInfoRequest != null) {
            // cancel(true) interrupts the worker thread; clearing the field makes a second call a
            // no-op.
            screen.trackInfoRequest.cancel(true);
            screen.trackInfoRequest = null;
        }
    }

    /**
     * Makes the text of the info dialog from the info fields.
     */
    static void updateTrackInfoText(Audioplayer_Activity screen) {
        // The six arguments fill R.string.track_info in this order: title, artist, album, year,
        // comment, path.
        screen.trackInfoText = screen.getString(R.string.track_info, screen.infoTitle, screen.infoArtist,
                screen.infoAlbum, screen.infoYear, screen.infoComment, screen.infoPath);
    }

    /**
     * Removes the info dialog so that it is built again with the new text.
     */
    static void resetTrackInfoDialog(Audioplayer_Activity screen) {
        screen.removeDialog(2);
    }

    private class TrackHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView description;

        TrackHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
        }
    }

    private class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            holder.description.setText(item.description);
            // Each bind sets new listeners capturing this position's item, so recycled holders
            // never act on a previous track.
            holder.itemView.setOnClickListener(view -> loadTrack(item));
            holder.itemView.setOnLongClickListener(view -> {
                showTrackInfo(item);
                // Returning true consumes the long press, so no click (and no download) follows
                // it.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
