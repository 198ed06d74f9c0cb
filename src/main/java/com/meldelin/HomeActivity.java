/*
 * Home screen opened after sign-in. onCreate registers the activity with ApplicationController and
 * closes the app when an exit was requested. Otherwise it wires the menu icon to the shared
 * drawer, may auto-start MainActivity, and refreshes all server lists on a background thread.
 * onResume counts the visit; while a connection is busy it sends the user to MainActivity, and
 * otherwise it attaches the drawer here. The controller flags requestExit and connectionIsBusy
 * steer both methods.
 */
package com.meldelin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

public class HomeActivity extends AppCompatActivity {

    //region Private Fields
    private SharedPreferences prefs;
    //endregion

    //region Override attributes
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before the exit check, so the next LoginActivity.onCreate finds this activity
        // as the current one and finishes it.
        ApplicationController.getInstance().setCurrentActivity(this);

        // On a requested exit, finishes every activity of this task (API 16+) or only this one,
        // then calls the exit listener. If that throws, it reports the error and finishes. Either
        // way onCreate ends there, so auto-connect can't reopen the app.
        if (ApplicationController.getInstance().requestExit) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    finishAffinity();
                } else {
                    finish();
                }
                ApplicationController.getInstance().getExitClickListener().closeApplication();
            } catch (Exception x){
                FabricAPI.sendExceptionEvent(FabricAPI.Exception.Exception, "HomeActivity", "onCreate - Manual close application resulted in exception", x.toString());
                Log.e("HomeActivity", "Unable to close interface through exit listener", x);
                finish();
            }
            return;
        }

        setContentView(R.layout.activity_home);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        ImageView imgMenu = findViewById(R.id.imgMenu);
        imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplicationController.getInstance().openDrawer();
            }
        });

        // Auto-connect runs only when no connection is busy and the autoConnect preference is
        // true; a missing key counts as false.
        if (!ApplicationController.getInstance().connectionIsBusy) {
            if (prefs.contains("autoConnect") && prefs.getBoolean("autoConnect", false)) {
                Intent i = new Intent(this, MainActivity.class);
                FabricAPI.sendQuickEvent(FabricAPI.Event.Action_AutoConnectOnRun);
                startActivity(i);
            }
        }

        // The network refresh runs off the UI thread. It happens on every onCreate that gets past
        // the exit check, including after auto-connect has started MainActivity.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FabricAPI.sendServerRefresh(ApplicationController.ServerType.All, false);
                ApplicationController.getInstance().updateServerLists(ApplicationController.ServerType.All);
            }
        }).start();
    }

    @Override
    protected void onResume() {
        // Incremented on every resume, not only on creation, so coming back from another screen
        // also counts and is sent with the event.
        ApplicationController.getInstance().activityHomeCount++;
        FabricAPI.sendOpenedActivity(FabricAPI.Activity.HomeActivity, ApplicationController.getInstance().activityHomeCount);

        if (ApplicationController.getInstance().connectionIsBusy) {
            Intent i = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity in this task to the front
            // and closes the activities above it, instead of stacking a new copy.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        } else {
            // The drawer is attached only when the user stays on this screen.
            ApplicationController.getInstance().setDrawer(this);
            ApplicationController.getInstance().openedActivity = 1;
        }

        super.onResume();
    }
    //endregion
}
