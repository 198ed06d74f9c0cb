package com.meldelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends Host {

    @Test
    public void freshInstallOpensLogin() throws Exception {
        Activity start = launch();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(start).getInt("launchCount", 0));
        assertNotNull(ApplicationController.getExitClickListener());
        assertTrue(start.isFinishing());
        assertEquals(LoginActivity.class, next().getClass());
    }

    @Test
    public void storedUserResumesAtHome() throws Exception {
        signIn("alice", "alice-pass");
        ApplicationController.getInstance().setPremiumUser(false);
        launch();
        assertTrue(waitFor(Host::startedActivity));
        assertEquals(HomeActivity.class, next().getClass());
        assertNotNull(ApplicationController.timerAppUpdate);
        assertNotNull(ApplicationController.timerUserInfoUpdate);
        assertTrue(waitFor(() -> ApplicationController.getInstance().isPremiumUser()));
    }

    @Test
    public void offlineShowsDialogWhoseExitCloses() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity start = launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(screen(start).contains(start.getString(R.string.offline_notification)));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(start.isFinishing());
        assertFalse(startedActivity());
    }
}
