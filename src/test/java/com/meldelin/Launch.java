package com.meldelin;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here (see README): runs the API stand-in, installs
 * the app, opens it as the home screen's launcher does, follows the screens it opens and prints
 * the one that stays.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Host.install();
        Activity screen = Host.launch();
        while (Host.waitFor(Host::startedActivity, 2000)) {
            screen = Host.next();
        }
        System.out.println("Screen: " + Host.screen(screen));
    }

    @After
    public void stop() {
        Host.shutDown();
    }
}
