package com.selrilin.lagubtsoffline.rasendria;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: runs its launcher activity in Robolectric, the host, and prints the playlist's
 * title and the titles of the tracks that the screen lists. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // Waits up to 20 s for the screen to list tracks, and fails if none appear.
        Activity screen = new Host().launch().get();
        System.out.println(screen.getTitle());
        for (String title : Host.listed(screen)) {
            System.out.println("  " + title);
        }
    }
}
