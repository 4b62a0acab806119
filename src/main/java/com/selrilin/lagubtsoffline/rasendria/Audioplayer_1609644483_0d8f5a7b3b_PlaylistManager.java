/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a saved file through a
 * Playlist.PlaylistLoader, rejects it if it is older than a maximum age, and keeps it in the
 * static loadedPlaylist. An expand builds a new playlist from four string-array resources on top
 * of that loaded one, and can then save it. Each step records a PlaylistStatus both in a volatile
 * field and in private shared preferences, so other components can poll it through readStatus. A
 * cancel intent is handled in onStartCommand and marks any loader or expander in progress as
 * cancelled.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager extends IntentService {
	/**
	 * Loader used by the latest load or save. It is kept in a volatile field so that
	 * onStartCommand and onDestroy, which run on the main thread, can mark it cancelled while the
	 * worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Set by a cancel intent on the main thread, then checked by load and expand on the worker
	 * thread after their work.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	//currently loaded playlist held in memory
	private static Playlist loadedPlaylist;

	/*status of currently loaded playlist
	* we persist it in shared preferences so other components can read it
	* */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/*
	** Prefix values for PlaylistManager action and broadcast values
	*/
	private static final String action="com.selrilin.lagubtsoffline.rasendria.Audioplayer_1609644483_0d8f5a7b3b.PlaylistManager";

	/**
	 * Every action and broadcast name is built from this prefix with a trailing dot, for example
	 * prefix + "action.LOAD".
	 */
	public static String getActionPrefix() {
		return action+".";
	}
	/**
	 * Actions
	 */
	private static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";
	/*
	* Broadcasts
	*/
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = getActionPrefix()+"broadcast.ERROR";

	/**
	 * Preferences file that holds the "STATUS" key written by setStatus and read by readStatus.
	 */
	private static final String PREFS_NAME="com.selrilin.lagubtsoffline.rasendria.Audioplayer_1609644483_0d8f5a7b3b.PlaylistManager";
	/*
	* Expected extras passed to the service
	*/
	public static final String EXTRA_FILENAME="com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.FILENAME"; //name of file where playlist is saved
	public static final String EXTRA_FILES_RES_ID="com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID="com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID="com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID="com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING="com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A long value. Zero or less turns the age check off. If the extra is absent, a load uses
	 * 86400000 ms, which is 24 hours.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS="com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.MAX_AGE_MILLISECS";
	//passed in broadcasts
	public static final String EXTRA_STATUS="com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID="com.selrilin.lagubtsoffline.rasendria.PlaylistManager.extra.PLAYLIST_ID";

	public Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager() {
		super("Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager");
	}
	/**
	 * Creates an intent that starts this service to load the playlist saved in the given file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit component with no data URI, so the intent can only start this service.
		Intent loadIntent=new Intent(ACTION_LOAD,null,context,Audioplayer_1609644483_0d8f5a7b3b_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		//no maximum age for the saved playlist
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
		return loadIntent;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * An ongoing save is left to finish. A pending or running load is marked cancelled, and so is
	 * a pending or running expansion, so the worker thread sees this when its work returns.
	 */
	@Override
	public void onDestroy() {
		//let save actions complete, cancel load actions
		if (status!=PlaylistStatus.SAVING) {
			if (playlistStore!=null) {
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					playlistStore.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (playlistBuilder!=null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time, and dispatches on the intent's
	 * action.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			String filename;
			Playlist newPlaylist;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename_lcl = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is missing. createLoadIntent
				// passes 0, which turns the age check off.
				long maxAgeMillisecs=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename_lcl!=null && !"".equals(filename_lcl)) {
					final Playlist loadedPlaylist_lcl = loadPlaylist(filename_lcl, maxAgeMillisecs);
					// A successful load is still discarded if a cancel arrived in the meantime,
					// either through the flag or through the loader or expander state. In that
					// case the status becomes CANCELLED_LOADING.
					if (!cancelled && (playlistStore==null || !playlistStore.isCancelled()) && (playlistBuilder==null || !playlistBuilder.isCancelled())) {
						if (loadedPlaylist_lcl != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only when the load succeeded and was
							// not cancelled.
							loadedPlaylist = loadedPlaylist_lcl;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename_lcl);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						} else {
							//send status up so other components know why nothing was loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here was set by loadPlaylist, typically STALE, NOT_FOUND
							// or ERROR_LOADING, so receivers can tell why nothing was loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename_lcl);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						//send status up so other components know what is going on
						sendErrorBroadcast(filename_lcl, null);
					}
				} else {
					// The filename was null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					//send filename so other components know what is going on
					sendErrorBroadcast(filename_lcl, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				if (loadedPlaylist!=null) {
					int filesId=0,titlesId=0, descsId=0, trackTypesId=0;
					boolean saveAfterExpanding;
					String[] files, titles, descriptions, trackTypes;
					// The id is captured before the work starts, so error broadcasts name the
					// original playlist even after loadedPlaylist changes.
					final String playlistId=loadedPlaylist.id;
					// All four resource IDs are required. A missing extra reads as 0, which is not
					// a valid resource, and getStringArray then throws
					// Resources.NotFoundException, which is not caught here.
					filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test. If the flag is set,
					// savePlaylist then rejects it with ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null,loadedPlaylist.id);
						newPlaylist = null;
						return;
					} else {

						if (loadedPlaylist!=null) {
							final Resources r = getResources();
							if (r != null) {
								// The builder starts from the loaded playlist's id and title. The
								// lines below assign its other metadata, and extras refers to the
								// same object as the loaded playlist's.
								playlistBuilder=new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);

								if (playlistBuilder!=null) {
									files = r.getStringArray(filesId);
									titles = r.getStringArray(titlesId);
									descriptions = r.getStringArray(descsId);
									trackTypes = r.getStringArray(trackTypesId);
									playlistBuilder.subtitle=loadedPlaylist.subtitle;
									playlistBuilder.icon=loadedPlaylist.icon;
									playlistBuilder.description=loadedPlaylist.description;
									playlistBuilder.extras=loadedPlaylist.extras;

									// The arrays are passed in the order files, titles,
									// descriptions, track types.
									newPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
								} else {
									newPlaylist=null;
								}

							} else {
								newPlaylist=null;
							}
						} else {
							newPlaylist=null;
						}
					}
					// A cancel that arrives during building wins over any result, so a built
					// playlist is thrown away.
					if ((playlistBuilder!=null && playlistBuilder.isCancelled())) {
						//send status up so other components know what is going on
						//send id of the playlist
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (newPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);
						// The expanded playlist is registered with AudioService and then replaces
						// loadedPlaylist, so later expand or save requests work on it.
						AudioService.registerExpandedPlaylist(newPlaylist);

						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// Saving changes the status again, to SAVING and then SAVED or
							// ERROR_SAVING, which replaces EXPANDED.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						//failed to expand
						//send status up so other components know what is going on
						//send id of the playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {

					// Nothing was loaded, so the error broadcast carries neither a filename nor an
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the last load, expand or setLoadedPlaylist left in the static
				// field.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before the worker queue, so a cancel takes
	 * effect while an earlier request is still running. The cancel intent is still passed to super
	 * and queued, and onHandleIntent then does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore!=null) {
					playlistStore.loadState= Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistBuilder!=null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING. Otherwise the playlist is
	 * wrapped in a new loader and saved, followed by a SAVED or ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist==null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);

			if (playlistStore == null) {
				return;
			} else {
				try {
					playlistStore.save(this,filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}

		}
	}

	/**
	 * Returns a playlist only if the load was neither cancelled nor failed and the file is not
	 * stale. Otherwise it returns null, and the status it set explains why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist returnPlaylist=null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore!=null) {
			try {
				// The time is taken before reading, so the time spent loading does not count
				// toward the file's age.
				final long mtime_start = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!(playlistStore.isCancelled() || playlistStore.isFailed())) {
					//check the cached playlist isn't too old
					final long cacheAge = mtime_start - playlistStore.timestampMillis;
					// For example, with a max age of 86400000 and a timestamp 90000000 ms before
					// the start, the age of 90000000 exceeds the limit, so the status is STALE. A
					// negative age, meaning a timestamp in the future, is also stale.
					if (maxAgeMillisecs > 0 && (cacheAge < 0 || cacheAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						returnPlaylist=null;
					} else {
						returnPlaylist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.registerLoadedPlaylist(returnPlaylist);
					}
				} else if (playlistStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return returnPlaylist;
	}

	private void sendSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which failure or cancellation happened.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId!=null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	//helper method for other components to read loadedPlaylist
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	//helper method for other components to set the loaded playlist
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist=playlist;
	}

	/**
	 * Reads the status from shared preferences, so any component with a context can check it
	 * without a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	private void writeStatusPref(String paramName, PlaylistStatus playlistStatus) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs!=null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(paramName, playlistStatus.name());
				// commit writes synchronously, so a component reading the status after a following
				// broadcast sees the new value.
				prefsEditor.commit();
			}
		}
	}
	/**
	 * Returns UNKNOWN if the key has never been written.
	 */
	static PlaylistStatus readStatus (ContextWrapper wrapper) {
		PlaylistStatus fieldVal=PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs!=null) {
			if (prefs.contains("STATUS")) {
				fieldVal=PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return fieldVal;
	}
	/**
	 * Each status change goes both to the field, which the broadcasts use, and to preferences,
	 * which other components read.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status=newStatus;
		writeStatusPref("STATUS", status);
	}

}
