package com.selrilin.lagubtsoffline.rasendria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Has AudioCacheService download one track and turns the service's broadcasts for it into
 * onTrackLoaded, or into onTrackError with -1 when the download cannot start, -2 when it is
 * cancelled and -3 when it fails (with the message that the service broadcast). Then it stops
 * listening.
 */
class DownloadListener extends BroadcastReceiver {

    interface TrackLoadCallback {
        void onTrackLoaded(LoadedTrack track);

        void onTrackError(String message, int code);
    }

    private static final String BROADCAST = "com.selrilin.lagubtsoffline.rasendria.AudioCache.broadcast.";
    private static final String EXTRA = "com.selrilin.lagubtsoffline.rasendria.extra.";

    private final Context context;
    private final String uri;
    private final TrackLoadCallback callback;
    /**
     * Set by the STATUS_CHANGE to ERROR of this track; the service's ERROR broadcast that follows
     * it carries the message.
     */
    private boolean failed;

    DownloadListener(Context context, String uri, TrackLoadCallback callback) {
        this.context = context;
        this.uri = uri;
        this.callback = callback;
    }

    void download(AudioCacheService service) {
        IntentFilter filter = new IntentFilter(BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "STATUS_CHANGE");
        filter.addAction(BROADCAST + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers before asking for the download, since a broadcast sent during service.download
        // reaches only receivers already registered.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        if (!service.download(uri)) {
            // stop() comes before the callback in every ending, so no later broadcast reaches this
            // listener once its callback has run.
            stop();
            callback.onTrackError(context.getString(R.string.unable_to_download, uri), -1);
        }
    }

    void stop() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context receiverContext, Intent intent) {
        String action = intent.getAction();
        // Status changes are matched by the FILE extra, while finished downloads are matched by
        // FROM_URI.
        if ((BROADCAST + "STATUS_CHANGE").equals(action) && uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Any later status for this uri clears failed again, so an ERROR broadcast counts only
            // right after an ERROR status.
            failed = CacheItem.Status.ERROR.name().equals(status);
            if (CacheItem.Status.CANCELLED.name().equals(status)) {
                stop();
                // On a cancel, the message passed is the uri itself.
                callback.onTrackError(uri, -2);
            }
        } else if ((BROADCAST + "ERROR").equals(action) && failed) {
            stop();
            callback.onTrackError(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"), -3);
        } else if (uri.equals(intent.getStringExtra(EXTRA + "FROM_URI"))
                && ((BROADCAST + "ALREADY_IN_CACHE").equals(action) || (BROADCAST + "DOWNLOADED").equals(action))) {
            stop();
            callback.onTrackLoaded(new LoadedTrack(uri, intent.getStringExtra(EXTRA + "TO_PATH")));
        }
    }
}
