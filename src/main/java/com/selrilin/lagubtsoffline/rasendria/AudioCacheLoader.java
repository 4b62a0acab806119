package com.selrilin.lagubtsoffline.rasendria;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files into a map, registers it with
 * AudioCacheService.putCacheMap and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.selrilin.lagubtsoffline.rasendria.extra.FILENAME";
    private static final String BROADCAST = "com.selrilin.lagubtsoffline.rasendria.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // Entries read past the service's cache size evict the eldest. The eldest entry's file
            // is deleted unreported, since no delete listener is set.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
            map.read(getFileStreamPath(fileName));
            AudioCacheService.putCacheMap(fileName, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent(BROADCAST + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request goes back with the result, FILENAME among them.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
