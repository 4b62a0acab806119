/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action string. Each step records a status in a volatile field
 * and in private shared preferences, so other components can poll progress through the static
 * readStatus helpers. Results go out as local broadcasts carrying filename, playlist id or status
 * extras. A loaded or expanded playlist is kept in a static field that a later EXPAND or SAVE uses
 * as input, so those actions need a prior LOAD, EXPAND or setCurrentPlaylist. A CANCEL is
 * intercepted in onStartCommand, before queuing, to flag the running loader or expander.
 */
package com.selrilin.lagubtsoffline.rasendria;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1609642712_6cd2688173_PlaylistManager extends IntentService
{
  /**
   * Set on the main thread by a CANCEL in onStartCommand and read on the worker thread after each
   * load or expand step, hence volatile; nothing here sets it back to false.
   */
  private volatile boolean cancelled;
  /**
   * Latest value passed to setStatus; broadcastError and the not-loaded broadcast copy its name
   * into the STATUS extra, so it must be set before they run.
   */
  private volatile PlaylistStatus status;

  private LocalBroadcastManager broadcastManager;
  /**
   * Replaced by each load and save; onStartCommand and onDestroy read it from the main thread to
   * mark the job in progress as cancelled.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Holds the expander of the latest EXPAND in this instance, and later LOAD intents also check it
   * for cancellation.
   */
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Static, so it outlives one service instance: a successful LOAD or EXPAND stores its result
   * here, and EXPAND and SAVE read it as input.
   */
  private static Playlist currentPlaylist;

  public Audioplayer_1609642712_6cd2688173_PlaylistManager()
  {
    super("Audioplayer_1609642712_6cd2688173_PlaylistManager");
    // Only the field starts as UNKNOWN; the persisted status keeps its last value until the first
    // setStatus.
    this.status = PlaylistStatus.UNKNOWN;
  }

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.selrilin.lagubtsoffline.rasendria.Audioplayer_1609642712_6cd2688173.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1609642712_6cd2688173_PlaylistManager.class);
    localIntent.putExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.FILENAME", paramString);
    // A max age of 0 turns off the age check in loadPlaylist, so a playlist requested through this
    // helper loads however old it is; a LOAD intent without this extra falls back to 86400000 ms.
    localIntent.putExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns the loaded playlist, or null after a failed, cancelled, missing or too old load; every
   * null case except cancellation sets a matching status for the caller's broadcast.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
      try
      {
        // Time is taken before loading, so the age compares the saved timestamp with when the
        // request started, not with when slow I/O finished.
        long startMillis = System.currentTimeMillis();
        this.loader.load(this, filename);
        if (this.loader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if ((this.loader.isCancelled()) || (this.loader.isFailed()))
          return playlist;
        // Example: start 10,000 and saved 4,000 give age 6,000, accepted under a max age of
        // 86,400,000; saved 12,000 gives age -2,000, which is rejected as STALE whenever the max
        // age is positive.
        long age = startMillis - this.loader.timestampMillis;
        // A positive max age rejects playlists saved too long ago (or in the future)
        if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
        {
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // The playlist is registered with AudioService before onHandleIntent stores it and
          // broadcasts PLAYLIST_LOADED.
          AudioService.registerLoadedPlaylist(playlist);
        }
        else
        {
          setStatus(PlaylistStatus.STALE);
        }
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return playlist;
  }

  /**
   * Reads the same preferences file and key that saveStatus writes, so any context can poll
   * progress, giving UNKNOWN when nothing is stored; valueOf accepts only exact constant names,
   * which is what saveStatus stores.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.selrilin.lagubtsoffline.rasendria.Audioplayer_1609642712_6cd2688173.PlaylistManager", Context.MODE_PRIVATE);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  public static String getActionPrefix()
  {
    // Action and broadcast strings in this class start with this prefix; the extra keys use a
    // different prefix and do not match it.
    return "com.selrilin.lagubtsoffline.rasendria.Audioplayer_1609642712_6cd2688173.PlaylistManager.";
  }

  /**
   * Lets other code supply the playlist that a later EXPAND or SAVE works on without a LOAD.
   */
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  /**
   * A null playlist or a null or empty filename falls through to ERROR_SAVING with an error
   * broadcast, and so does an IOException; success sets SAVED and broadcasts PLAYLIST_SAVED with
   * the filename.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    try
    {
      if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
      {
        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field, so a CANCEL in onStartCommand marks this saving loader
        // cancelled too, while onDestroy leaves it alone because the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(paramPlaylist);
        if (this.loader == null)
          return;
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        return;
      }
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
      return;
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * Field first, then preferences: broadcastError reads the field, and pollers read the
   * preferences.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    saveStatus("STATUS", paramPlaylistStatus);
  }

  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.selrilin.lagubtsoffline.rasendria.Audioplayer_1609642712_6cd2688173.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * commit writes synchronously on the calling thread, so the status is stored before this method
   * returns and before any broadcast that follows.
   */
  private void saveStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.selrilin.lagubtsoffline.rasendria.Audioplayer_1609642712_6cd2688173.PlaylistManager", Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor == null)
        return;
      localEditor.putString(paramString, paramPlaylistStatus.name());
      localEditor.commit();
    }
  }

  /**
   * Sends the ERROR broadcast with the current status name and adds filename and playlist id only
   * when non-null; some callers pass both as null, so receivers must treat both as optional.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.selrilin.lagubtsoffline.rasendria.Audioplayer_1609642712_6cd2688173.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      localIntent.putExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      localIntent.putExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * These helpers read the persisted status rather than the field, so they work without a service
   * instance and may report a value left by an earlier run.
   */
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // onCreate runs before any intent is handled, so every broadcast can rely on this manager
    // being set.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A pending or running loader is marked cancelled unless a save is in progress, which lets the
    // save finish; a live expander is cancelled in every case.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
    {
      this.loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    // A null intent is ignored without touching the status.
    if (paramIntent == null)
      return;
    String action = paramIntent.getAction();
    if ("com.selrilin.lagubtsoffline.rasendria.Audioplayer_1609642712_6cd2688173.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is stored before the extras are checked, so pollers see the request even if it
      // fails at once.
      setStatus(PlaylistStatus.LOADING);
      String filename = paramIntent.getStringExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.FILENAME");
      long maxAgeMillis = paramIntent.getLongExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      // Cancellation is checked after loading, so a playlist that did load is still dropped and
      // reported as CANCELLED_LOADING in an ERROR broadcast.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // The STATUS extra carries what loadPlaylist left, such as NOT_FOUND, STALE or
      // ERROR_LOADING, so receivers can tell why nothing loaded.
      if (playlist == null)
      {
        Intent localIntent3 = new Intent();
        localIntent3.setAction("com.selrilin.lagubtsoffline.rasendria.Audioplayer_1609642712_6cd2688173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        localIntent3.addCategory("android.intent.category.DEFAULT");
        localIntent3.putExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.STATUS", this.status.name());
        localIntent3.putExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(localIntent3);
        return;
      }
      if (playlist != null)
      {
        Intent localIntent1 = new Intent();
        localIntent1.setAction("com.selrilin.lagubtsoffline.rasendria.Audioplayer_1609642712_6cd2688173.PlaylistManager.broadcast.PLAYLIST_LOADED");
        localIntent1.addCategory("android.intent.category.DEFAULT");
        // currentPlaylist is updated before the broadcast, so a receiver calling
        // getCurrentPlaylist sees the new playlist.
        currentPlaylist = playlist;
        localIntent1.putExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.FILENAME", filename);
        localIntent1.putExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcastManager.sendBroadcast(localIntent1);
        return;
      }
    }
    else
    {
      if ("com.selrilin.lagubtsoffline.rasendria.Audioplayer_1609642712_6cd2688173.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // With no current playlist the request ends at once as ERROR_EXPANDING.
        Playlist playlist = currentPlaylist;
        if (playlist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = playlist.id;
        // Each extra names a string array resource; a missing extra gives 0.
        int filesId = paramIntent.getIntExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesId = paramIntent.getIntExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsId = paramIntent.getIntExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesId = paramIntent.getIntExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = paramIntent.getStringExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding = false;
        // Saving is considered only when the filename is not empty; a null filename still reads
        // the flag, and savePlaylist then ends in ERROR_SAVING.
        if (!"".equals(filename))
          saveAfterExpanding = paramIntent.getBooleanExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        Playlist expanded = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else if (playlist != null)
        {
          Resources localResources = getResources();
          expanded = null;
          if (localResources != null)
          {
            // The expander starts from the source playlist's id and title and copies its other
            // metadata before the resource tracks are added and a new playlist is built.
            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            expanded = null;
            if (this.expander != null)
            {
              String[] files = localResources.getStringArray(filesId);
              String[] titles = localResources.getStringArray(titlesId);
              String[] descriptions = localResources.getStringArray(descriptionsId);
              String[] trackTypes = localResources.getStringArray(trackTypesId);
              Playlist.PlaylistExpander localPlaylistExpander = this.expander;
              localPlaylistExpander.subtitle = playlist.subtitle;
              localPlaylistExpander.icon = playlist.icon;
              localPlaylistExpander.description = playlist.description;
              localPlaylistExpander.extras = playlist.extras;
              expanded = localPlaylistExpander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // A CANCEL that arrives on the main thread while tracks are being built is caught here,
        // after build returns.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expanded == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        // EXPANDED is stored and the playlist registered before the broadcast; currentPlaylist
        // then becomes the expanded playlist, so a later SAVE writes it.
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.registerExpandedPlaylist(expanded);
        if (expanded != null)
        {
          Intent localIntent2 = new Intent();
          localIntent2.setAction("com.selrilin.lagubtsoffline.rasendria.Audioplayer_1609642712_6cd2688173.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          localIntent2.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = expanded;
          localIntent2.putExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          this.broadcastManager.sendBroadcast(localIntent2);
        }
        // The save runs after the EXPANDED broadcast, moving the status on to SAVING and then
        // SAVED or ERROR_SAVING.
        if (saveAfterExpanding)
          savePlaylist(expanded, filename);
      }
      else if ("com.selrilin.lagubtsoffline.rasendria.Audioplayer_1609642712_6cd2688173.PlaylistManager.action.SAVE".equals(action))
      {
        // Saves whatever currentPlaylist holds; with no playlist or no filename the result is
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String filename = paramIntent.getStringExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, filename);
      }
      else
      {
        "com.selrilin.lagubtsoffline.rasendria.Audioplayer_1609642712_6cd2688173.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches the
    // job in progress instead of waiting behind it.
    if ((paramIntent != null) && ("com.selrilin.lagubtsoffline.rasendria.Audioplayer_1609642712_6cd2688173.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // stopSelf asks for the service to stop; the CANCEL intent is still handed to the superclass
      // below.
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
