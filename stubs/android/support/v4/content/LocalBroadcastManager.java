package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the support library's LocalBroadcastManager, which no registry reachable here
 * serves. It hands the work on to the framework's broadcasts, kept inside this app: receivers are
 * not exported and every intent is limited to this package. Sending is posted to the main thread,
 * from any thread, so delivery stays asynchronous there and in the order sent.
 */
public final class LocalBroadcastManager {

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    /**
     * Builds a new manager on every call; the support library returns one shared instance.
     */
    public static LocalBroadcastManager getInstance(Context context) {
        return new LocalBroadcastManager(context.getApplicationContext());
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

    public void sendBroadcast(Intent intent) {
        Intent local = new Intent(intent).setPackage(context.getPackageName());
        mainHandler.post(() -> context.sendBroadcast(local));
    }
}
