package com.meldelin;

import android.app.Activity;

import org.junit.Test;

/**
 * The app's start under Robolectric, its host here (see README): with the API stand-in running
 * and the app installed, opens it as the home screen's launcher does, follows the screens it opens
 * and prints the one that stays.
 */
public class Launch extends Host {

    @Test
    public void start() throws Exception {
        Activity screen = launch();
        while (waitFor(Host::startedActivity, 2000)) {
            screen = next();
        }
        System.out.println("Screen: " + screen(screen));
    }
}
