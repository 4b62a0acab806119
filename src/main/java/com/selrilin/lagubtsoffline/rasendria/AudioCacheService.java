/*
 * Runs as an Android service that keeps a map from source URIs to downloaded audio files, starts
 * downloads through FileDownloader and stores the map through separate loader, saver and updater
 * services. download() marks a URI QUEUED, starts the downloader, records the URI as pending and
 * holds a foreground notification. FileDownloaderReceiver then updates the current map from the
 * downloader's broadcasts and re-sends them as AudioCache broadcasts over LocalBroadcastManager.
 * When the count of active requests falls to zero, it saves the map if a status changed since the
 * last save. Maps are kept in a static registry keyed by cache file name. setCurrentFile,
 * selectCache and queueMerge switch or merge the active map there. onCreate must run first, since
 * it sets broadcastManager and registers all four receivers.
 */
package com.selrilin.lagubtsoffline.rasendria;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Set in onCreate and used for every outgoing and incoming broadcast, so all events stay
     * inside this process; nothing here may send before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file that currentMap belongs to, empty until a file is chosen. download()
     * and cancelDownload() tag each request with it, so receivers can tell whether a result
     * belongs to the active cache.
     */
    private String currentFileName = "";
    /**
     * Blocks loadFile from starting a second load of the same name. It is cleared when the loader
     * reports LOADED for the current file, or CANCELLED, FILE_NOT_FOUND or ERROR for this name.
     */
    private String loadingFileName;
    /**
     * Blocks startSaver from starting a second save of the same name. Saver broadcasts are acted
     * on only when they name this file, and each outcome resets it to empty.
     */
    private String savingFileName;
    /**
     * A cache file to load once the running save ends. The saver receiver passes it to loadFile
     * after SAVED, CANCELLED or ERROR and then empties it.
     */
    private String pendingFileName = "";
    /**
     * URIs whose download is in flight. It is null rather than empty when nothing is pending: each
     * removal site nulls it once it empties, and isPending treats null as not pending.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Counts the foreground requests made by download(). Every finish path that finds its URI
     * pending lowers it, as does an early return of download(), and it is clamped at zero.
     * Reaching zero is what triggers the save and stopForeground.
     */
    private int activeDownloads;
    /**
     * Called after the STATUS_CHANGE broadcast for each status change, when it is non-null.
     */
    private StatusListener externalListener;
    /**
     * Built once and reused, so the foreground notification and the progress updates share one
     * builder. Text set by one caller stays until another caller replaces it.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * lastChange and lastSaved are wall-clock times in milliseconds. hasChanges() only compares
     * them; a finished save sets lastSaved to the time it started, so only a save started after
     * the last status change clears the dirty state.
     */
    private long lastChange;
    private long lastSaved;
    /**
     * Time taken when startSaver launches a save; the SAVED handler copies it into lastSaved.
     */
    private long saveStarted;
    /**
     * Static, so registered maps outlive a single service instance. Keys are cache file names. A
     * null map passed to putCacheMap removes the entry instead of storing it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates.
     */
    static int cacheSize() {
        return 1024;
    }

    private void startForegroundNotification(Notification notification) {
        // download() lowers this again when it returns early because the file is already cached
        // or the network is unavailable.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Undoes one startForegroundNotification. At zero it saves a changed map and removes the
     * notification. The clamp means an extra decrement leaves 0, not -1, so the next start brings
     * the count back to 1. The receivers repeat this same sequence inline.
     */
    private void stopForegroundNotification() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Keeps only the last path segment: "/a/b/song.mp3" gives "song.mp3". A backslash is tried
     * only when there is no slash. A path with no separator comes back unchanged, a trailing
     * separator gives "", and null gives "".
     */
    private static String fileNameOf(String path) {
        if (path == null) return "";
        int p = path.lastIndexOf('/');
        if (p < 0) p = path.lastIndexOf('\\');
        if (p >= 0) path = path.substring(p + 1);
        return path;
    }

    /**
     * Creates the registry on first use and ignores a null or empty name.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) return;
        if (cacheMap != null) {
            cacheMaps.put(filename, cacheMap);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, or when nothing has been registered yet.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0) return null;
        return cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * Sets a "notfound_<name>" flag in the private "AudioCacheService" preferences file.
     * queueMerge reads that flag and stops requesting a merge of that file. apply() writes the
     * flag in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sp == null) return;
        SharedPreferences.Editor ed = sp.edit();
        if (ed != null) {
            ed.putBoolean("notfound_" + filename, true);
            ed.apply();
        }
    }

    /**
     * The saver gets only the file name in its intent, so the map is first registered under that
     * same name. The save is started as a foreground service.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null) return;
        // A second request for the file already being saved is dropped, not queued. A change made
        // after saveStarted keeps lastChange above the lastSaved that this save will set, so the
        // next saveIfChanged saves again.
        if (filename.equals(savingFileName)) return;

        Intent i = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, cacheMap);
        i.putExtra("com.selrilin.lagubtsoffline.rasendria.extra.FILENAME", filename);
        savingFileName = filename;
        saveStarted = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, i);
    }

    /**
     * Given to every map this service creates or adopts. It turns the map's delete results into
     * DELETED broadcasts, or ERROR broadcasts with the unable_to_delete_file message.
     */
    private AudioCacheMap.DeleteListener fileDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String sourceUri, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(sourceUri, filePath);
            } else {
                broadcastError(sourceUri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * statusListener is declared below and is still null when this initializer runs, so onCreate
     * attaches it.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(cacheSize(), fileDeleteListener);

    /**
     * Every status change on a map with this listener goes through here.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String sourceUri, CacheItem.Status requestStatus) {
            // Stamping the time here is what makes hasChanges() true, so any status change on the
            // current map counts as unsaved.
            lastChange = System.currentTimeMillis();
            Intent i = new Intent();
            i.setAction("com.selrilin.lagubtsoffline.rasendria.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.selrilin.lagubtsoffline.rasendria.extra.STATUS", requestStatus.name());
            i.putExtra("com.selrilin.lagubtsoffline.rasendria.extra.FILE", sourceUri);
            broadcastManager.sendBroadcast(i);
            if (externalListener != null) {
                externalListener.onStatusChanged(sourceUri, requestStatus);
            }
        }
    };

    /**
     * Makes cacheFileName the active cache. If no map is registered under that name, a new empty
     * map is registered and a load from disk is started. Otherwise the registered map is reused.
     * Either way, when replaceNew is set, entries from the previous map are added into it first.
     */
    private void selectCache(String cacheFileName, boolean replaceNew) {
        AudioCacheMap check = getCacheMap(cacheFileName);

        // No map is registered yet, so a new one stands in while the file loads. With replaceNew,
        // the previous entries are copied into it so items are kept during the load.
        if (check == null) {
            AudioCacheMap previous = currentMap;
            currentMap = new AudioCacheMap(cacheSize(), fileDeleteListener);
            if (replaceNew && previous != null) {
                currentMap.add(previous);
            }
            currentMap.statusListener = statusListener;
            putCacheMap(cacheFileName, currentMap);
            // loadFile does nothing if this name is already loading. When the loader reports
            // LOADED for the current file, this method runs again and takes the else branch.
            loadFile(cacheFileName);
        } else {
            // A registered map may lack this service's listeners, so both are set before it
            // becomes current.
            check.deleteListener = fileDeleteListener;
            check.statusListener = statusListener;
            if (replaceNew && currentMap != null && check != currentMap) {
                check.add(currentMap);
            }
            currentMap = check;
        }
        currentFileName = cacheFileName;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private boolean mergeCache(String cacheFileName) {
        if (cacheFileName == null || cacheFileName.length() <= 0) return false;
        if (cacheFileName.equals(currentFileName)) return false;

        AudioCacheMap check = getCacheMap(cacheFileName);
        if (check != null) {
            AudioCacheMap map = check;

            if (map != null) {
                map.deleteListener = fileDeleteListener;
                map.statusListener = statusListener;
                // The loaded map absorbs the current entries and takes the current map's place,
                // instead of the reverse.
                if (map != currentMap && currentMap != null) {
                    map.add(currentMap);
                }
                currentMap = map;
                // The merged map is registered under the active name, so a later save of
                // currentFileName writes the merged content.
                putCacheMap(currentFileName, currentMap);
            }

            // getFileStreamPath resolves the name inside the app's private files directory, the
            // same place openFileOutput would write it.
            File file = getFileStreamPath(cacheFileName);
            String fileName = file.getAbsolutePath();
            if (file.exists()) {
                // The delete runs asynchronously and its result is ignored; the merge counts as
                // done either way.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {

                    }
                }).execute(fileName);
            }
            // Flagged so that queueMerge never asks for this name again.
            markNotFound(this, cacheFileName);
            // The merged name leaves the registry; the merged map stays reachable under
            // currentFileName.
            if (cacheFileName != null && cacheFileName.length() > 0 && cacheMaps != null) {
                cacheMaps.remove(cacheFileName);
            }
            return true;
        }
        return false;
    }

    /**
     * Saves under currentFileName. If no file has been chosen yet, startSaver returns early on the
     * empty name and nothing is written.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaver(currentFileName, currentMap);
        }
    }

    /**
     * Tells listeners that a request was answered from a file already on disk, with no download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.selrilin.lagubtsoffline.rasendria.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.selrilin.lagubtsoffline.rasendria.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.selrilin.lagubtsoffline.rasendria.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Receives the FileDownloader broadcasts. An event is handled for the current map only when it
     * was requested under the active cache file, or when its URI is already a key in currentMap.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.selrilin.lagubtsoffline.rasendria.extra.AUDIO_CACHE_FILENAME");
            // False when the request carried no cache file name or a different one, such as a
            // download started before a cache switch.
            boolean current = cacheFileName != null && cacheFileName.equals(currentFileName);

            if ("com.selrilin.lagubtsoffline.rasendria.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.selrilin.lagubtsoffline.rasendria.extra.FROM_URI");
                // An empty URI or an unrelated request is ignored.
                if (fromUri != null && fromUri.length() > 0 && (current || currentMap.containsKey(fromUri))) {
                    //noinspection UnnecessaryLocalVariable
                    String toPath = intent.getStringExtra("com.selrilin.lagubtsoffline.rasendria.extra.TO_PATH");
                    currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // The URI is recorded as pending here too, so the finish handlers below treat
                    // it as pending.
                    addPending(fromUri);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.selrilin.lagubtsoffline.rasendria.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.selrilin.lagubtsoffline.rasendria.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.selrilin.lagubtsoffline.rasendria.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            // Two parts: update the current map if the URI belongs to it, and, if the request was
            // made under another cache file, pass the result to AudioCacheUpdater so that file's
            // stored map records it as well.
            if ("com.selrilin.lagubtsoffline.rasendria.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.selrilin.lagubtsoffline.rasendria.extra.FROM_URI");
                boolean pending;
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || currentMap.containsKey(fromUri)) {
                        String toPath = intent.getStringExtra("com.selrilin.lagubtsoffline.rasendria.extra.TO_PATH");
                        // Both calls go through the map. The status change reaches statusListener,
                        // which marks the map dirty for the save that may follow.
                        currentMap.setCached(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // The requester's PendingIntent is fired so playback can start. A
                        // cancelled intent is ignored.
                        if (intent.getBooleanExtra("com.selrilin.lagubtsoffline.rasendria.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.selrilin.lagubtsoffline.rasendria.extra.AUTOPLAY_INTENT");
                            if (playIntent != null)
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                        }

                        // Read before the removal below, because removing the URI would make
                        // isPending false.
                        pending = current || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Only requests counted as pending release foreground, and this repeats
                        // the stopForegroundNotification sequence. For example, with two downloads
                        // running, the first DOWNLOADED brings the count to 1 and the second
                        // brings it to 0, which saves and removes the notification.
                        if (pending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Reached for requests tagged with another non-empty cache file name. The
                    // checks below also require a URI and a target path.
                    if (!current) {
                        String toPath = intent.getStringExtra("com.selrilin.lagubtsoffline.rasendria.extra.TO_PATH");
                        if (cacheFileName != null && cacheFileName.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            Intent serviceIntent = new Intent("com.selrilin.lagubtsoffline.rasendria.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // Copies all of the downloader's extras, including AUTOPLAY and
                                // AUTOPLAY_INTENT. The explicit extras below then set the
                                // updater's own keys.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.selrilin.lagubtsoffline.rasendria.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            serviceIntent.putExtra("com.selrilin.lagubtsoffline.rasendria.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.selrilin.lagubtsoffline.rasendria.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }

            // Progress changes only the notification, not the map. Missing byte counts default to
            // 0.
            if ("com.selrilin.lagubtsoffline.rasendria.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.selrilin.lagubtsoffline.rasendria.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || currentMap.containsKey(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.selrilin.lagubtsoffline.rasendria.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.selrilin.lagubtsoffline.rasendria.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.selrilin.lagubtsoffline.rasendria.extra.TO_PATH");
                    // Only the file's last path segment is shown in the notification text.
                    String fileName = toPath != null ? fileNameOf(toPath) : "";
                    Notification nc = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as the foreground notification, so the existing
                    // notification is updated in place.
                    notificationManager.notify(R.id.audio_download_notification, nc);
                }
            }

            // The status becomes CANCELLED, and a pending request releases its share of the
            // foreground count, exactly as DOWNLOADED does.
            if ("com.selrilin.lagubtsoffline.rasendria.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.selrilin.lagubtsoffline.rasendria.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || currentMap.containsKey(fromUri))) {
                    currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    boolean pending = current || isPending(fromUri);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // The status becomes ERROR. The error is broadcast with the downloader's message when
            // there is one, and otherwise as a generic error.
            if ("com.selrilin.lagubtsoffline.rasendria.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.selrilin.lagubtsoffline.rasendria.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || currentMap.containsKey(fromUri))) {
                    currentMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.selrilin.lagubtsoffline.rasendria.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastError(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    boolean pending = current || isPending(fromUri);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * For example, a save started at 1200 with the last change at 1000 sets lastSaved to 1200 and
     * gives false. A change at 1300 during that save still gives true.
     */
    private boolean hasChanges() {
        return lastChange > lastSaved;
    }

    /**
     * Uses channel "audio_cache", which onCreate creates on Android O and later. setOnlyAlertOnce
     * keeps the frequent progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves currentMap under the given name even when that name differs from currentFileName.
     * setCurrentFile relies on this to store the outgoing map before switching.
     */
    private void saveCache(String cacheFileName) {
        startSaver(cacheFileName, currentMap);
    }

    /**
     * Creates the set on first use. Adding a URI that is already in the set changes nothing.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Asks AudioCacheLoader to read the named file. The result comes back to
     * AudioCacheLoaderReceiver as LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
     */
    void loadFile(String cacheFileName) {
        if (cacheFileName == null || cacheFileName.length() <= 0) return;
        if (cacheFileName.equals(loadingFileName)) return;

        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("com.selrilin.lagubtsoffline.rasendria.extra.FILENAME", cacheFileName);
        loadingFileName = cacheFileName;
        startService(i);
        // A load started here satisfies any queued request for the same name.
        if (cacheFileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * These listener calls go to the current map and do nothing once onDestroy has cleared it.
     */
    @Override
    public void setProgress(String sourceUri, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(sourceUri, progress);
        }
    }

    @Override
    public void setStatus(String sourceUri, int progress, CacheItem.Status requestStatus) {
        if (currentMap != null) {
            currentMap.setStatus(sourceUri, progress, requestStatus);
        }
    }

    @Override
    public void setStatus(String sourceUri, CacheItem.Status requestStatus) {
        if (currentMap != null) {
            currentMap.setStatus(sourceUri, requestStatus);
        }
    }

    public void setCached(String sourceUri, boolean cached) {
        if (currentMap != null) {
            currentMap.setCached(sourceUri, cached);
        }
    }

    /**
     * Handles results from AudioCacheLoader. Loads started by queueMerge carry MERGE_AND_DELETE
     * and take the merge path. Plain loads are adopted only when they are for the file that is
     * still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selrilin.lagubtsoffline.rasendria.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.selrilin.lagubtsoffline.rasendria.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // A merge that finds no registered map returns false, and nothing is stamped
                    // or broadcast.
                    if (intent.getBooleanExtra("com.selrilin.lagubtsoffline.rasendria.extra.MERGE_AND_DELETE", false)) {
                        if (mergeCache(fileName)) {
                            lastChange = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        if (fileName.equals(currentFileName)) {
                            // selectCache looks the name up in the registry. A registered map gets
                            // the current entries added and becomes current.
                            selectCache(fileName, true);
                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            // The adopted or merged contents count as unsaved until the next save.
                            lastChange = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
                return;
            }
            // A cancellation is reported only for the load this service is waiting on.
            if ("com.selrilin.lagubtsoffline.rasendria.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.selrilin.lagubtsoffline.rasendria.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }
            if ("com.selrilin.lagubtsoffline.rasendria.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.selrilin.lagubtsoffline.rasendria.extra.FILENAME");
                // A missing merge source is flagged so queueMerge skips it next time; a missing
                // active file is reported as an error.
                if (intent.getBooleanExtra("com.selrilin.lagubtsoffline.rasendria.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }
            // Errors in merge loads are dropped silently.
            if ("com.selrilin.lagubtsoffline.rasendria.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.selrilin.lagubtsoffline.rasendria.extra.FILENAME");
                if (!intent.getBooleanExtra("com.selrilin.lagubtsoffline.rasendria.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * A null name throws on length(), and an empty name does nothing. If no file was chosen yet,
     * the current entries are carried into the new cache. Otherwise the outgoing map is saved
     * under its own name first and the switch happens without merging. For example, going from "a"
     * to "b" saves the map as "a", then registers or loads "b".
     */
    public void setCurrentFile(String cacheFileName) {
        if (cacheFileName.length() > 0) {
            if (currentMap != null) {
                if (cacheFileName.equals(currentFileName)) {
                    return;
                }

                // Entries gathered before any file was chosen are kept by merging them into the
                // first cache selected.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectCache(cacheFileName, true);
                    return;
                }
                putCacheMap(currentFileName, currentMap);
                saveCache(currentFileName);
            }
            selectCache(cacheFileName, false);
        }
    }

    /**
     * Asks the loader to read another cache file for merging; the merge itself happens when LOADED
     * arrives. A null name throws. Names flagged not found and the current name are skipped.
     */
    public void queueMerge(String cacheFileName) {
        if (cacheFileName.length() > 0) {
            boolean notFound = false;
            if (cacheFileName.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sp != null) {
                    notFound = sp.getBoolean("notfound_" + cacheFileName, false);
                }
            }
            if (!notFound && !cacheFileName.equals(currentFileName)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.selrilin.lagubtsoffline.rasendria.extra.FILENAME", cacheFileName);
                i.putExtra("com.selrilin.lagubtsoffline.rasendria.extra.MERGE_AND_DELETE", true);
                startService(i);
            }
        }
    }

    /**
     * Handles the saver's results for the file in savingFileName. Every outcome clears
     * savingFileName and then starts any load held in pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selrilin.lagubtsoffline.rasendria.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.selrilin.lagubtsoffline.rasendria.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Uses the start time of the save, not the time it finished, so changes made
                    // while the save ran stay dirty.
                    lastSaved = saveStarted;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.selrilin.lagubtsoffline.rasendria.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.selrilin.lagubtsoffline.rasendria.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // loadFile clears pendingFileName itself only when the names match, so it
                        // is cleared here as well.
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            if ("com.selrilin.lagubtsoffline.rasendria.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.selrilin.lagubtsoffline.rasendria.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            if ("com.selrilin.lagubtsoffline.rasendria.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.selrilin.lagubtsoffline.rasendria.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * The broadcasts below use the AudioCache action names with the default category, sent through
     * broadcastManager.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.selrilin.lagubtsoffline.rasendria.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.selrilin.lagubtsoffline.rasendria.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.selrilin.lagubtsoffline.rasendria.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.selrilin.lagubtsoffline.rasendria.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.selrilin.lagubtsoffline.rasendria.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.selrilin.lagubtsoffline.rasendria.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.selrilin.lagubtsoffline.rasendria.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.selrilin.lagubtsoffline.rasendria.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.selrilin.lagubtsoffline.rasendria.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.selrilin.lagubtsoffline.rasendria.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries an empty FILE extra and no message, so receivers cannot tie the error to a URI.
     */
    void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.selrilin.lagubtsoffline.rasendria.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.selrilin.lagubtsoffline.rasendria.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastError(String fromUri, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.selrilin.lagubtsoffline.rasendria.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.selrilin.lagubtsoffline.rasendria.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.selrilin.lagubtsoffline.rasendria.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * False when nothing is pending or the URI is null.
     */
    boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Requests a download without forcing it and without autoplay.
     */
    public boolean download(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when a cached file still exists, or when a
     * download was started. Returns false for a null or empty URI, no current map, or no network.
     * Foreground is taken before the checks, so each early return releases it, while a started
     * download leaves the release to a receiver.
     */
    public boolean download(String fromUri, boolean force, boolean autoplay, PendingIntent playIntent) {
        // An in-flight URI is neither counted again nor requested twice.
        if (isPending(fromUri)) {
            return true;
        }
        Notification nc = getNotificationBuilder()
                .setContentText("")
                .build();
        startForegroundNotification(nc);
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            // With force set, the cache check is skipped. A map entry whose file is gone from disk
            // falls through to a new download.
            if (!force && currentMap.isDownloaded(fromUri)) {
                String toPath = currentMap.getPath(fromUri);
                File f = new File(toPath);
                if (f.exists()) {
                    currentMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    stopForegroundNotification();
                    return true;
                }
            }
            // Only with a network is the item queued; otherwise the method falls through to
            // release foreground and return false.
            if (NetworkUtil.isAvailable()) {
                currentMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                File cacheDirectory = new File(currentMap.getDirectory());
                // The directory is created when missing. Whether it already existed is not
                // checked.
                cacheDirectory.mkdirs();
                // The file name is stored before getPath is called below, so the path sent to the
                // downloader is the new target.
                String fileName = currentMap.createFileName(fromUri);
                currentMap.setFileName(fromUri, fileName);

                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.selrilin.lagubtsoffline.rasendria.extra.FROM_URI", fromUri);
                i.putExtra("com.selrilin.lagubtsoffline.rasendria.extra.TO_PATH", currentMap.getPath(fromUri));
                i.putExtra("com.selrilin.lagubtsoffline.rasendria.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.selrilin.lagubtsoffline.rasendria.extra.AUTOPLAY", autoplay);
                // This tag lets FileDownloaderReceiver send the result to the updater if the
                // active cache changes before the download ends.
                i.putExtra("com.selrilin.lagubtsoffline.rasendria.extra.AUDIO_CACHE_FILENAME", currentFileName);
                i.putExtra("com.selrilin.lagubtsoffline.rasendria.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null) {
                    i.putExtra("com.selrilin.lagubtsoffline.rasendria.extra.AUTOPLAY_INTENT", playIntent);
                }
                i.putExtra("com.selrilin.lagubtsoffline.rasendria.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                i.putStringArrayListExtra("com.selrilin.lagubtsoffline.rasendria.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(i);
                addPending(fromUri);
                return true;
            }
        }
        stopForegroundNotification();
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The map and the foreground count change
     * later, when the downloader broadcasts CANCELLED.
     */
    public void cancelDownload(String fromUri) {
        if (currentMap == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }

        CacheItem.Status status = currentMap.getStatus(fromUri);
        if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING) {
            return;
        }

        Intent i = new Intent("com.selrilin.lagubtsoffline.rasendria.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
        i.putExtra("com.selrilin.lagubtsoffline.rasendria.extra.FROM_URI", fromUri);
        i.putExtra("com.selrilin.lagubtsoffline.rasendria.extra.TIMESTAMP", System.currentTimeMillis());
        i.putExtra("com.selrilin.lagubtsoffline.rasendria.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(i);
    }

    /**
     * Returns false without a map, URI or network, or when the URI is not downloaded. Returns true
     * when the deletion was started or the entry was reset. Deletion runs asynchronously, and its
     * outcome arrives as DELETED or ERROR.
     */
    public boolean deleteCache(final String fromUri) {
        if (currentMap == null || fromUri == null || fromUri.length() <= 0) return false;
        if (!NetworkUtil.isAvailable()) return false;

        if (currentMap.isDownloaded(fromUri)) {
            String fileName = currentMap.getPath(fromUri);
            // A downloaded entry with no path is reported as handled without any change.
            if (fileName == null || fileName.length() <= 0) return true;
            File file = new File(fileName);
            if (file.exists()) {
                final String path = fileName;
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        if (success) {
                            currentMap.setCached(fromUri, false);
                            currentMap.setStatus(fromUri, CacheItem.Status.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(fileName);
            } else {
                // The file is already gone, so only the entry is reset, at once and with no
                // broadcast.
                currentMap.setCached(fromUri, false);
                currentMap.setStatus(fromUri, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * These accessors return "", false or CacheItem.empty() once onDestroy has cleared currentMap.
     */
    public String getCacheDirectory() {
        return currentMap != null ? currentMap.getDirectory() : "";
    }

    public CacheItem getItem(String fromUri) {
        return currentMap != null ? currentMap.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public boolean isCached(String fromUri) {
        return currentMap != null ? currentMap.containsKey(fromUri) : false;
    }

    @Override
    public boolean isDownloaded(String fromUri) {
        return currentMap != null ? currentMap.isDownloaded(fromUri) : false;
    }

    @Override
    public String getPath(String sourceUri) {
        return currentMap != null ? currentMap.getPath(sourceUri) : "";
    }

    public String getFileName(String sourceUri) {
        return currentMap != null ? currentMap.getFileName(sourceUri) : "";
    }

    /**
     * Clients bind and then call this service's public methods directly through the LocalBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Creates the low-importance notification channel on Android O and later, with no lock-screen
     * display, badge, lights or vibration. It makes sure a usable current map exists, then
     * registers each receiver once. Registering the saver and loader receivers also resets their
     * in-flight names.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel audioChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            audioChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioChannel.setShowBadge(false);
            audioChannel.enableLights(false);
            audioChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioChannel);
        }
        // UNSPECIFIED is compared by reference, so only that exact instance is replaced.
        if (currentMap == null || currentMap == AudioCacheMap.UNSPECIFIED) {
            currentMap = new AudioCacheMap(cacheSize(), fileDeleteListener);
        }
        currentMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.selrilin.lagubtsoffline.rasendria.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.selrilin.lagubtsoffline.rasendria.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.selrilin.lagubtsoffline.rasendria.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.selrilin.lagubtsoffline.rasendria.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.selrilin.lagubtsoffline.rasendria.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.selrilin.lagubtsoffline.rasendria.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.selrilin.lagubtsoffline.rasendria.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.selrilin.lagubtsoffline.rasendria.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.selrilin.lagubtsoffline.rasendria.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.selrilin.lagubtsoffline.rasendria.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.selrilin.lagubtsoffline.rasendria.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.selrilin.lagubtsoffline.rasendria.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.selrilin.lagubtsoffline.rasendria.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.selrilin.lagubtsoffline.rasendria.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.selrilin.lagubtsoffline.rasendria.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no broadcast can act on state that is being torn down.
     * The map is then saved if changed, before currentMap is cleared, because startSaver needs it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();

        // The map may remain in the static registry, so its listeners are detached to stop it
        // calling into this destroyed service.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when clients bind again, instead of onBind.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system does not restart the service with a null intent. An
        // intent without an action throws here.
        String action = intent.getAction();

        if (action.equals("com.selrilin.lagubtsoffline.rasendria.AudioCache.action.START")) {

        } else if (action.equals("com.selrilin.lagubtsoffline.rasendria.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.selrilin.lagubtsoffline.rasendria.extra.FILENAME");
            // Without a file name, the current cache file is used.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // ONLY_IF_CHANGED limits the save to a dirty map; without it, the save always runs.
            if (!intent.getBooleanExtra("com.selrilin.lagubtsoffline.rasendria.extra.ONLY_IF_CHANGED", false) || hasChanges()) {
                saveCache(fileName);
            }

        } else if (action.equals("com.selrilin.lagubtsoffline.rasendria.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.selrilin.lagubtsoffline.rasendria.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadFile(fileName);

        } else if (action.equals("com.selrilin.lagubtsoffline.rasendria.AudioCache.action.SET_ITEM")) {


        } else if (action.equals("com.selrilin.lagubtsoffline.rasendria.AudioCache.action.DOWNLOAD")) {
            // The OVERWRITE extra is used as download()'s force flag.
            download(intent.getStringExtra("com.selrilin.lagubtsoffline.rasendria.extra.FROM_URI"),
                    intent.getBooleanExtra("com.selrilin.lagubtsoffline.rasendria.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.selrilin.lagubtsoffline.rasendria.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.selrilin.lagubtsoffline.rasendria.extra.AUTOPLAY_INTENT"));

        } else if (action.equals("com.selrilin.lagubtsoffline.rasendria.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.selrilin.lagubtsoffline.rasendria.extra.FROM_URI"));

        }
        // A killed service is not restarted until something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    /**
     * Handles AudioCacheUpdater's results for downloads that finished under a cache file other
     * than the current one. Each result releases foreground only if the URI is still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selrilin.lagubtsoffline.rasendria.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.selrilin.lagubtsoffline.rasendria.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.selrilin.lagubtsoffline.rasendria.extra.PATH");
                    // The autoplay intent carried in the broadcast is fired, and a cancelled
                    // intent is ignored.
                    if (intent.getBooleanExtra("com.selrilin.lagubtsoffline.rasendria.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.selrilin.lagubtsoffline.rasendria.extra.AUTOPLAY_INTENT");
                        if (playIntent != null)
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                    }
                    // If FileDownloaderReceiver already handled the URI because it was in the
                    // current map, it is no longer pending. Then only DOWNLOADED is sent, and the
                    // count is not lowered twice.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
                return;
            }
            // Cancelled and failed updates only release foreground for a pending URI and send no
            // broadcast.
            if ("com.selrilin.lagubtsoffline.rasendria.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.selrilin.lagubtsoffline.rasendria.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.selrilin.lagubtsoffline.rasendria.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.selrilin.lagubtsoffline.rasendria.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

}
