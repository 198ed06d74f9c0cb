package com.meldelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SettingsTest extends Host {

    @Test
    public void switchesAreStoredAtOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsActivity settings = (SettingsActivity) start(new Intent(app, SettingsActivity.class));
        ((Switch) settings.findViewById(R.id.swLaunchOnBoot)).setChecked(true);
        ((Switch) settings.findViewById(R.id.swAutoConnect)).setChecked(true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(prefs.getBoolean("launchOnBoot", false));
        assertTrue(prefs.getBoolean("autoConnect", false));

        ((Switch) settings.findViewById(R.id.swAutoConnect)).setChecked(false);
        settings = (SettingsActivity) start(new Intent(app, SettingsActivity.class));
        assertTrue(((Switch) settings.findViewById(R.id.swLaunchOnBoot)).isChecked());
        assertFalse(((Switch) settings.findViewById(R.id.swAutoConnect)).isChecked());
    }

    @Test
    public void bootStartsTheAppOnlyWhenLaunchOnBootIsStored() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertFalse(startedActivity());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("launchOnBoot", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
