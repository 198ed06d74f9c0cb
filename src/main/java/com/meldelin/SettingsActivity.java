/*
 * Shows two switches, launch on boot and auto connect, and loads their stored values from the
 * default SharedPreferences. Each toggle is written back at once and reported as an event carrying
 * its value. Launch on boot is saved only while the boot-completed permission check passes.
 * Otherwise the activity shows a toast and a permission explanation, then checks again.
 */
package com.meldelin;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

public class SettingsActivity extends AppCompatActivity{

    /**
     * A new editor is assigned on every saveSetting call, so this field only holds the most recent
     * one.
     */
    SharedPreferences.Editor editor;
    SharedPreferences prefs;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationController.getInstance().setCurrentActivity(this);
        setContentView(R.layout.activity_settings);
        ApplicationController.getInstance().setDrawer(this);
        // The value 3 marks Settings as the open screen. It is set again in onResume.
        ApplicationController.getInstance().openedActivity = 3;
        //Create preferences save instance
        prefs = PreferenceManager.getDefaultSharedPreferences(this);


        //Add top toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Settings");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        final Switch swLaunchOnBoot = findViewById(R.id.swLaunchOnBoot);
        final Switch swAutoConnect = findViewById(R.id.swAutoConnect);

        // When a key was never saved, the switch keeps the state given by the layout instead of
        // being forced off.
        if(prefs.contains("launchOnBoot")){
            swLaunchOnBoot.setChecked(prefs.getBoolean("launchOnBoot",false));
        }
        if(prefs.contains("autoConnect")) {
            swAutoConnect.setChecked(prefs.getBoolean("autoConnect", false));
        }

        // Listeners are attached only after the stored values are loaded, so setting the initial
        // state neither saves nor reports anything.
        swLaunchOnBoot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(PermissionCheck.receivesBootCompleteNotificationPermission(SettingsActivity.this)) {
                    saveSetting("launchOnBoot", isChecked);
                    FabricAPI.sendCustomEvent(FabricAPI.createEvent(FabricAPI.Event.Setting_AutoConnectBootSet.toString())
                            .putCustomAttribute("Value", isChecked ? "true" : "false"));
                } else{
                    // A denied permission leaves the setting unsaved, and the switch keeps showing
                    // the user's choice.
                    SettingsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SettingsActivity.this, "Unable set set Launch On Boot due to lack of permissions", Toast.LENGTH_LONG).show();
                        }
                    });
                    // The explanation is shown on the controller's current activity, which
                    // onCreate set to this one.
                    PermissionCheck.showExplanation(ApplicationController.getInstance().getCurrentActivity(),android.Manifest.permission.RECEIVE_BOOT_COMPLETED,"Requires system boot access to receiver boot complete signal");
                    if(PermissionCheck.receivesBootCompleteNotificationPermission(SettingsActivity.this)){
                        // Re-enters this listener with the user's choice, which now passes the
                        // permission check and saves.
                        onCheckedChanged(buttonView, isChecked);
                    }
                }
            }
        });

        swAutoConnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveSetting("autoConnect",isChecked);
                FabricAPI.sendCustomEvent(FabricAPI.createEvent(FabricAPI.Event.Setting_AutoConnectRunSet.toString())
                        .putCustomAttribute("Value",isChecked?"true":"false"));
            }
        });
    }
    /**
     * commit() writes to disk before returning, so the value is stored even if the app closes
     * right after; the boolean it returns is ignored.
     */
    private void saveSetting(String name, boolean state) {
        editor = prefs.edit();
        editor.putBoolean(name, state);
        editor.commit();
    }
    @Override
    protected void onResume() {
        // Every resume raises and reports the Settings visit count, then re-registers the drawer
        // and screen id.
        ApplicationController.getInstance().activitySettingsCount++;
        FabricAPI.sendOpenedActivity(FabricAPI.Activity.SettingsActivity,ApplicationController.getInstance().activitySettingsCount);

        ApplicationController.getInstance().setDrawer(this);
        ApplicationController.getInstance().openedActivity = 3;
        super.onResume();

    }
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
