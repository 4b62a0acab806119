/*
 * Background service that loads a playlist file, expands the current playlist with tracks read
 * from string-array resources, and saves a playlist, reporting each outcome as a local broadcast.
 * onHandleIntent handles LOAD, EXPAND and SAVE one at a time on the worker thread. CANCEL is acted
 * on in onStartCommand, which sets volatile flags and states that the worker checks between steps.
 * Every status change goes through setStatus, which also writes it to shared preferences so the
 * static status helpers can read it from any context. The last loaded or expanded playlist is kept
 * in a static field shared with callers.
 */
package com.selrilin.lagubtsoffline.rasendria;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_Service_PlaylistManager extends IntentService
{
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Last status set by setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast send its
     * name, so it must be set before they run.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared in this class, so once set it makes
     * later LOAD and EXPAND work in the same instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the current load or save, replaced at each one and read from the main thread by
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a service instance; set by the two success broadcasts and
     * setCurrentPlaylist, read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_Service_PlaylistManager()
    {
        super("Audioplayer_1602085036_9eca0993a5_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix()
    {
        return "com.selrilin.lagubtsoffline.rasendria.Audioplayer_1602085036_9eca0993a5.PlaylistManager.";
    }

    /**
     * These checks read the stored status rather than an instance field, so they report the last
     * stored value even when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return loadStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus savedStatus = loadStatus(contextwrapper);
        return savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus savedStatus = loadStatus(contextwrapper);
        return savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets MAX_AGE to 0, which turns off the age check in loadPlaylist because that check applies
     * only to a positive max age; a LOAD intent without the extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.selrilin.lagubtsoffline.rasendria.Audioplayer_1602085036_9eca0993a5.PlaylistManager.action.LOAD", null, context, Audioplayer_Service_PlaylistManager.class);
        intent.putExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored string that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.selrilin.lagubtsoffline.rasendria.Audioplayer_1602085036_9eca0993a5.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
        {
            result = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Makes the playlist the shared current playlist before sending, so receivers calling
     * getCurrentPlaylist see it.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.selrilin.lagubtsoffline.rasendria.Audioplayer_1602085036_9eca0993a5.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        currentPlaylist = playlist;
        intent.putExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status name, so callers set the failure status first; a null filename or
     * id is left out of the extras.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.selrilin.lagubtsoffline.rasendria.Audioplayer_1602085036_9eca0993a5.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction("com.selrilin.lagubtsoffline.rasendria.Audioplayer_1602085036_9eca0993a5.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory("android.intent.category.DEFAULT");
        currentPlaylist = playlist;
        intent.putExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.selrilin.lagubtsoffline.rasendria.Audioplayer_1602085036_9eca0993a5.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only on a fresh load. Otherwise it returns null with status STALE,
     * NOT_FOUND or ERROR_LOADING, or with LOADING left in place when the loader was cancelled.
     * startMillis is taken before load, so the reading time is not counted in the age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                long startMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // With maxAgeMillis = 86400000 (one day), a file stamped 25 hours ago gives an age of
                    // 90000000 and is rejected as STALE.
                    long age = startMillis - loader.timestampMillis;
                    // a positive max age rejects files that are too old or dated in the future
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // FRESH is set only after getPlaylist returns; if a cancelled loader skips
                    // this block, the result is null and the status stays LOADING.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.registerLoadedPlaylist(playlist);
                } else if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A null result with status STALE, NOT_FOUND or ERROR_LOADING is reported by
                // onHandleIntent as PLAYLIST_NOT_LOADED.
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist and a null or empty filename with ERROR_SAVING and an error
     * broadcast, the same outcome as an IOException; on success it ends at SAVED and broadcasts
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, so a cancel now targets this save; onDestroy
            // leaves it running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a loadStatus call right after sees the new value.
     */
    private void saveStatusPref(String key, PlaylistStatus value)
    {
        SharedPreferences sharedpreferences = getSharedPreferences("com.selrilin.lagubtsoffline.rasendria.Audioplayer_1602085036_9eca0993a5.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the in-memory status and the stored copy in step; every status change in this class
     * goes through here.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatusPref("STATUS", newStatus);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any broadcast; the service always runs onCreate before
        // onHandleIntent.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // a running load is stopped, a running save is left to finish
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
        {
            loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.selrilin.lagubtsoffline.rasendria.Audioplayer_1602085036_9eca0993a5.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.FILENAME");
                // An intent with no MAX_AGE extra gets 86400000 ms, which is 24 hours.
                long maxAgeMillis = intent.getLongExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING, before any loader
                // is made.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // The cancel checks run after loadPlaylist, so a cancel that arrives during the
                // load overrides its result, even a successful one; the expander check also
                // catches an earlier cancelled expand.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        broadcastPlaylistLoaded(playlist, filename);
                        return;
                    }
                } else
                {
                    // A null playlist that was not cancelled is reported with its status, for
                    // example STALE for a file older than the max age or NOT_FOUND for a missing
                    // file.
                    Intent intent1 = new Intent();
                    intent1.setAction("com.selrilin.lagubtsoffline.rasendria.Audioplayer_1602085036_9eca0993a5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    intent1.putExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.STATUS", status.name());
                    intent1.putExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(intent1);
                    return;
                }
                return;
            }
            if ("com.selrilin.lagubtsoffline.rasendria.Audioplayer_1602085036_9eca0993a5.PlaylistManager.action.EXPAND".equals(action))
            {
                // EXPAND works on the shared current playlist, so a LOAD or setCurrentPlaylist
                // must come first; without one it fails with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Each resource id defaults to 0 when its extra is absent; the four arrays are
                // passed to addTracks together.
                int filesId = intent.getIntExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesId = intent.getIntExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsId = intent.getIntExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesId = intent.getIntExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding;
                // An empty filename turns saving off. A null filename still reads the flag, and
                // the save then fails in savePlaylist with ERROR_SAVING.
                if ("".equals(filename))
                {
                    saveAfterExpanding = false;
                } else
                {
                    saveAfterExpanding = intent.getBooleanExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                Playlist expanded;
                // A cancel that arrived before this point skips building the expanded playlist.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expanded = null;
                    return;
                } else
                {
                    if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                expander.subtitle = playlist.subtitle;
                                expander.icon = playlist.icon;
                                expander.description = playlist.description;
                                expander.extras = playlist.extras;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else
                            {
                                expanded = null;
                            }
                        } else
                        {
                            expanded = null;
                        }
                    } else
                    {
                        expanded = null;
                    }
                }
                // A cancel during the build is checked only after build returns, and the built
                // playlist is then dropped.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null)
                {
                    // With saveAfterExpanding, savePlaylist then moves the stored status on to
                    // SAVED or ERROR_SAVING, so EXPANDED is not the final status.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.registerExpandedPlaylist(expanded);
                    if (expanded != null)
                    {
                        broadcastPlaylistExpanded(expanded);
                    }
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expanded, filename);
                    }
                    return;
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            }
            if ("com.selrilin.lagubtsoffline.rasendria.Audioplayer_1602085036_9eca0993a5.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVE stores the shared current playlist; a null playlist or a missing filename
                // ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
                return;
            }
            // The cancel work already happened in onStartCommand; when this intent reaches the
            // queue it does nothing.
            if ("com.selrilin.lagubtsoffline.rasendria.Audioplayer_1602085036_9eca0993a5.PlaylistManager.action.CANCEL".equals(action))
            {
                return;
            }
        }
    }

    /**
     * Runs on the main thread while onHandleIntent runs on the worker thread, so a cancel reaches
     * work already in progress through the volatile fields. It marks the loader cancelled, cancels
     * the expander and stops the service, which leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // cancel requests are handled here, before they reach the work queue
        if (intent != null && "com.selrilin.lagubtsoffline.rasendria.Audioplayer_1602085036_9eca0993a5.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
