/*
 * Runs as a queued IntentService: each start first promotes the service to the foreground with the
 * shared saving notification, then the worker thread writes the in-memory map registered under the
 * requested name. The map is looked up at write time, so changes made before the request reaches
 * the head of the queue are saved too.
 */
package com.selrilin.lagubtsoffline.rasendria;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * A foreground service that writes AudioCacheService.getCacheMap(FILENAME) to that file in the
 * app's files and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.selrilin.lagubtsoffline.rasendria.extra.FILENAME";
    private static final String BROADCAST = "com.selrilin.lagubtsoffline.rasendria.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the services that write cache files, in AudioCacheService's channel.
     */
    static Notification savingNotification(Context context) {
        // The channel id must match the one AudioCacheService creates, or the notification cannot
        // be posted on systems that require channels.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on the main thread for every start, before the intent is queued, so the service
        // is in the foreground before the worker begins writing.
        startForeground(R.id.audio_cache_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Null when no map is registered under this name; the result then stays ERROR and no file
        // is touched.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        try {
            if (map != null) {
                map.write(getFileStreamPath(fileName));
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent(BROADCAST + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name is passed back, unlike AudioCacheLoader, which copies every extra of
        // the request.
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
