/*
 * An IntentService that loads, expands and saves playlists, running one queued intent at a time on
 * its worker thread, while a CANCEL intent is intercepted earlier in onStartCommand. Every stage
 * change goes through setStatus, which keeps the status field and a private SharedPreferences
 * entry in step, so other components can query progress through the static readStatus helpers
 * without a service instance. The static currentPlaylist carries data between actions: LOAD sets
 * it, EXPAND reads it as a skeleton and replaces it with the expanded result, and SAVE writes it
 * out. Results reach listeners as local broadcasts built from the action prefix, with a status
 * extra on failures.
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

public class Audioplayer_1602085358_0e8f90f7a2_PlaylistManager extends IntentService
{
  /**
   * The trailing dot lets action and broadcast names be appended directly, and the preferences
   * file name is this prefix with that dot removed.
   */
  public static String getActionPrefix()
  {
    return "com.selrilin.lagubtsoffline.rasendria.Audioplayer_1602085358_0e8f90f7a2.PlaylistManager.";
  }

  /**
   * Volatile because it is written on the worker thread and read in onDestroy on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so the playlist outlives any single service instance; it stays null until a LOAD
   * succeeds or setCurrentPlaylist is called.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Set on the main thread by onStartCommand when CANCEL arrives, and polled by the LOAD and
   * EXPAND handlers on the worker thread.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Holds the most recent job so that CANCEL and onDestroy can reach it from another thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;

  public Audioplayer_1602085358_0e8f90f7a2_PlaylistManager()
  {
    super("Audioplayer_1602085358_0e8f90f7a2_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
   * this extra falls back to one day.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.selrilin.lagubtsoffline.rasendria.Audioplayer_1602085358_0e8f90f7a2.PlaylistManager.action.LOAD", null, context, Audioplayer_1602085358_0e8f90f7a2_PlaylistManager.class);
    intent.putExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Reads the persisted status, so the answer reflects the last setStatus call even after the
   * service has stopped.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    if (readStatus(context) == PlaylistStatus.EXPANDING)
      return true;
    return false;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus stat = readStatus(context);
    return (stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns null on cancel, failure, staleness or I/O error; the status is set for each of these
   * except cancel.
   */
  private Playlist loadPlaylist(String filename, long newer_maxage)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
      try
      {
        // The time is taken before loading, so the age is measured from when the load started.
        long now_mill = System.currentTimeMillis();
        this.loader.load(this, filename);
        // A cancelled load returns null without touching the status; onHandleIntent then sees
        // isCancelled and records CANCEL_LOADING itself.
        if (this.loader.isCancelled())
          return playlist;
        if (this.loader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          return playlist;
        }
        // Example: with a max age of 86400000 and a file timestamp two days old, the age is
        // 172800000, which is over the limit, so the result is STALE. A negative age, meaning a
        // future timestamp, is also stale, and a max age of 0 skips the check.
        long age = now_mill - this.loader.timestampMillis;
        if ((newer_maxage > 0L) && ((age < 0L) || (age > newer_maxage)))
        {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }
        playlist = this.loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told about the playlist before the caller stores it as current.
        AudioService.registerLoadedPlaylist(playlist);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
        return null;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        return null;
      }
    return null;
  }

  static PlaylistStatus readStatus(ContextWrapper context)
  {
    // When the key is absent the result is UNKNOWN, and valueOf throws IllegalArgumentException if
    // the stored text is not a constant name.
    PlaylistStatus stat = PlaylistStatus.UNKNOWN;
    // the preferences file is named after the action prefix without its trailing dot
    SharedPreferences sharedPreferences = context.getSharedPreferences(getActionPrefix().substring(0, -1 + getActionPrefix().length()), Context.MODE_PRIVATE);
    
    if (sharedPreferences != null)
      if (sharedPreferences.contains("STATUS"))
        stat = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    
    return stat;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void putPreference(String key, PlaylistStatus status)
  {
    // Uses the same file name as readStatus, so writes here are what readStatus sees.
    SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, -1 + getActionPrefix().length()), Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously, so a readStatus that follows sees the new value at once.
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlist_id)
  {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // The current status name lets receivers of the single ERROR broadcast tell apart which stage
    // failed and why.
    intent.putExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.FILENAME", filename);
    if (playlist_id != null)
      intent.putExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    // The field and the stored preference must change together; status is only ever assigned here.
    this.status = newStatus;
    putPreference("STATUS", newStatus);
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
	    // A null playlist, or a null or empty filename, skips the save and goes straight to
	    // ERROR_SAVING with an ERROR broadcast; an IOException reaches the same path.
	    if (playlist != null && filename != null && filename.equals("") == false)
	    {
	      setStatus(PlaylistStatus.SAVING);
	      // This replaces the loader field with a saving loader; onDestroy leaves it alone while
	      // the status is SAVING.
	      this.loader = new Playlist.PlaylistLoader(playlist);
	      if (this.loader == null)
	        return;
	      try
	      {
	        this.loader.save(this, filename);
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

  public void onCreate()
  {
    super.onCreate();
    // Every broadcast uses this manager, and onCreate runs before any intent is handled.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  public void onDestroy()
  {
    // A save in progress is not interrupted. A running load is stopped by setting its state
    // directly, and a running expansion through cancel().
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
    {
      this.loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
    {
      this.expander.cancel();
    }
    
    super.onDestroy();
    
  }

  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      
      if ((getActionPrefix() + "action.LOAD").equals(action))
      {
        // LOADING is recorded before validation, so readers see it at once; a null or empty
        // filename then turns it into ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        
        String filename = intent.getStringExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.FILENAME");
        // Without this extra a cached file older than one day is treated as stale.
        long newer_maxage = intent.getLongExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        
        if ((filename == null) || (filename.equals("")))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        
        Playlist new_playlist = loadPlaylist(filename, newer_maxage);
        // Cancellation from any of the three sources overrides whatever status loadPlaylist set
        // and is reported through the ERROR broadcast.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          
          return;
        }
        if (new_playlist != null)
        {
          if (new_playlist != null)
          {
            Intent intent2 = new Intent();
            intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            intent2.addCategory("android.intent.category.DEFAULT");
            
            // The current playlist is stored before the broadcast, so a receiver that calls
            // getCurrentPlaylist sees the new one.
            currentPlaylist = new_playlist;
            intent2.putExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.FILENAME", filename);
            intent2.putExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.PLAYLIST_ID", new_playlist.id);
            this.broadcastManager.sendBroadcast(intent2);
          }
          return;
        }
        Intent intent2 = new Intent();
        intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent2.addCategory("android.intent.category.DEFAULT");
        // The status here is the one loadPlaylist left behind, such as NOT_FOUND, STALE or
        // ERROR_LOADING.
        intent2.putExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.STATUS", this.status.name());
        intent2.putExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent2);
      }
      else if ((getActionPrefix() + "action.EXPAND").equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        
        Playlist expanded = null;
        
        // Expansion needs a previously loaded skeleton; without one the ERROR broadcast carries no
        // filename and no playlist id.
        Playlist playlist_skeleton = currentPlaylist;
        String playlist_id = null;
        if (playlist_skeleton != null)
        {
          playlist_id = playlist_skeleton.id;
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlist_id);
          return;
        }
        
        // These four ids name string-array resources whose contents are handed together to
        // addTracks.
        int files_res_id = intent.getIntExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.FILES_RES_ID", 0);
        int titles_res_id = intent.getIntExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.TITLES_RES_ID", 0);
        int desc_res_id = intent.getIntExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int type_res_id = intent.getIntExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.FILENAME");
        boolean save_after_expanding = intent.getBooleanExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        boolean check_save_after_expanding = true;
        
        // Saving happens only when the extra is true and the filename is not empty. A null
        // filename still passes this test, and savePlaylist then rejects it with ERROR_SAVING.
        if (("".equals(filename)) || (save_after_expanding != true))
        {
          check_save_after_expanding = false;
        }
        
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist_skeleton.id);
          return;
        }
        else if (playlist_skeleton != null)
        {
          Resources res = getResources();
          if (res != null)
          {
            this.expander = new Playlist.PlaylistExpander(playlist_skeleton.id, playlist_skeleton.title);
            if (this.expander != null)
            {
              String[] files = res.getStringArray(files_res_id);
              String[] titles = res.getStringArray(titles_res_id);
              String[] descriptions = res.getStringArray(desc_res_id);
              String[] track_types = res.getStringArray(type_res_id);
              
              // The skeleton's id, title, subtitle, icon, description and extras are copied over,
              // so the expanded playlist keeps its identity and adds only tracks.
              this.expander.subtitle = playlist_skeleton.subtitle;
              this.expander.icon = playlist_skeleton.icon;
              this.expander.description = playlist_skeleton.description;
              this.expander.extras = playlist_skeleton.extras;
              expanded = this.expander.addTracks(files, titles, descriptions, track_types).build();
            }
          }
        }
        // This catches a cancel that arrived while addTracks or build was running.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist_id);
          
          return;
        }
        if (expanded != null)
        {
          // If the save that follows fails, the status ends as ERROR_SAVING even though the
          // EXPANDED broadcast has already gone out.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.registerExpandedPlaylist(expanded);
          if (expanded != null)
          {
            Intent intent2 = new Intent();
            intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intent2.addCategory("android.intent.category.DEFAULT");
            
            currentPlaylist = expanded;
            intent2.putExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            this.broadcastManager.sendBroadcast(intent2);
          }
          
          if (check_save_after_expanding)
          {
            savePlaylist(expanded, filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlist_id);
        }
      }
      else if ((getActionPrefix() + "action.SAVE").equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // SAVE writes whatever playlist LOAD or EXPAND last stored; if that is null, savePlaylist
        // reports ERROR_SAVING.
        Playlist plist = currentPlaylist;
        String filename = intent.getStringExtra("com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.FILENAME");
        savePlaylist(plist, filename);
      }
      // cancellation is handled in onStartCommand
      else if ((getActionPrefix() + "action.CANCEL").equals(action))
        return;
    }
    
  }

  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so CANCEL takes effect while the
    // worker is still busy. The intent is still passed to super, and onHandleIntent ignores it.
    if ((intent != null) && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
      {
        this.loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (this.expander != null)
      {
        this.expander.cancel();
      }
      
      stopSelf();
    }
    
    return super.onStartCommand(intent, flags, startId);
  }
}
