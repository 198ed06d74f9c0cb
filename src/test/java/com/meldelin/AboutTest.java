/*
 * Exercises the about screen's version label and update button against the API server that Host
 * runs, with alice signed in first. Each test reaches APICommunicator.checkUpdate through the
 * button, through ApplicationController.doUpdateProcedure or directly. It reads the outcome from
 * the latest dialog, toast, started activity or DownloadManager request. Tests that stop the
 * server restart it in a finally block, so a failed assertion doesn't leave it down.
 */
package com.meldelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AboutTest extends Host {

    private AboutActivity about;

    private void openAbout() throws Exception {
        signIn("alice", "alice-pass");
        about = (AboutActivity) start(new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class));
    }

    /**
     * Toasts can come from work off the main thread, so this polls through waitFor instead of
     * reading the latest toast once.
     */
    private boolean toasted(String text) throws InterruptedException {
        return waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void olderVersionOffersStoreAndDownload() throws Exception {
        openAbout();
        // The label shows v43 while the server reports version 44 (see the last test), so the
        // button is expected to offer the update.
        assertEquals("1.4.1_build1_v43", ((TextView) about.findViewById(R.id.lblVersion)).getText().toString());
        about.findViewById(R.id.btnUpdate).performClick();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("A new version of VPN Client is available, do you want to download it?", shadowOf(dialog).getMessage().toString());

        // The positive button opens the store link. The negative button, pressed after the storage
        // permission is granted, is expected to queue exactly one download of the version 44 apk.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(about.getString(R.string.store_link), shadowOf(about).getNextStartedActivity().getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        DownloadManager downloads = (DownloadManager) about.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("https://www.service.example/downloads/vpn-client-44.apk", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }

    @Test
    public void sameVersionIsTheLatestAndAFailedCheckSaysSo() throws Exception {
        openAbout();
        Application app = RuntimeEnvironment.getApplication();
        // Raising the installed versionCode to 44 matches the version the server reports, so the
        // next check finds nothing newer.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 44;
        ApplicationController.getInstance().setCurrentActivity(null);
        // With no current activity set, doUpdateProcedure is expected to throw
        // NullPointerException; the about screen is made current again before the button is used.
        assertThrows(NullPointerException.class, ApplicationController::doUpdateProcedure);
        ApplicationController.getInstance().setCurrentActivity(about);
        about.findViewById(R.id.btnUpdate).performClick();
        assertTrue(toasted("You have the latest version of VPN Client"));

        stopApi();
        try {
            about.findViewById(R.id.btnUpdate).performClick();
            assertTrue(toasted("Failed to check for an update!"));
        } finally {
            startApi();
        }
    }

    @Test
    public void checkDuringTheTimersCheckSaysToWait() throws Exception {
        openAbout();
        // The timer is scheduled and at once cancelled, so only the task run by hand on its own
        // thread checks for an update. The 200 ms sleep lets that check be under way when the
        // button is clicked, and its dialog still appears afterwards.
        ApplicationController.scheduleUpdateTimer();
        ApplicationController.timerAppUpdate.cancel();
        new Thread(ApplicationController.timerTaskAppUpdate).start();
        Thread.sleep(200);
        about.findViewById(R.id.btnUpdate).performClick();
        assertTrue(toasted("Already checking for update, please wait..."));
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
    }

    @Test
    public void checkUpdateReadsVersionAndUrlOrFallsBack() throws Exception {
        openAbout();
        // Three outcomes: the known app name gives version 44 with its file name, an unknown name
        // gives -1 with an empty url, and a stopped server gives 0 with an empty url.
        APICommunicator.AppUpdate update = APICommunicator.checkUpdate("vpn client");
        assertEquals(44, update.version);
        assertEquals("vpn-client-44.apk", update.fileName);

        update = APICommunicator.checkUpdate("another app");
        assertEquals(-1, update.version);
        assertEquals("", update.url);

        stopApi();
        try {
            update = APICommunicator.checkUpdate("vpn client");
            assertEquals(0, update.version);
            assertEquals("", update.url);
        } finally {
            startApi();
        }
    }
}
