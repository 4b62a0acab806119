package com.selrilin.lagubtsoffline.rasendria;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * A foreground service that records a download in a cache file that is not the current one:
 * SET_DOWNLOADED marks KEY downloaded at PATH in the cache AUDIO_CACHE_FILENAME (the map
 * registered under that name, or else the one in the file) and saves it. It broadcasts SAVED or
 * ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.selrilin.lagubtsoffline.rasendria.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.selrilin.lagubtsoffline.rasendria.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.selrilin.lagubtsoffline.rasendria.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and no broadcast is sent.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        File file = getFileStreamPath(fileName);
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            // With no registered map, the file is read into a new map. A missing file starts an
            // empty one.
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
                if (file.exists()) map.read(file);
            }
            // Only the last name of PATH is kept. getPath later joins it to the cache directory.
            map.setFileName(key, new File(intent.getStringExtra(EXTRA + "PATH")).getName());
            map.setCached(key, true);
            // This also notifies the map's status listener, if one is set.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The file is written even when the map is the registered one.
            map.write(file);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent(BROADCAST + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request goes back with the result, KEY and PATH among them.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
