package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the support library's ContextCompat, which no registry reachable here serves:
 * hands the start on to the framework.
 */
public class ContextCompat {

    public static void startForegroundService(Context context, Intent intent) {
        // The support library falls back to startService below API 26; this always calls
        // startForegroundService.
        context.startForegroundService(intent);
    }
}
