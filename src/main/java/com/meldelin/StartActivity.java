/*
 * Handles app launch: it counts launches, reports app info and installs the global exit listener
 * that other activities call. When offline, it shows a dialog whose only choice closes this
 * activity. With a stored username, it refreshes user information on a new thread, resets the
 * controller and opens HomeActivity through an AsyncTask, then schedules the update timers.
 * Without one, it sends the user to LoginActivity.
 */
package com.meldelin;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class StartActivity extends AppCompatActivity {
    private SharedPreferences prefs;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationController.getInstance().setCurrentActivity(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The count defaults to 0, so the first launch stores 1.
        int launchCount = prefs.getInt("launchCount", 0);
        launchCount++;
        prefs.edit().putInt("launchCount", launchCount).commit();
        FabricAPI.sendAppInfo();
        // The listener is kept in ApplicationController and called later, for example by
        // ServersActivity when an exit is requested. It acts on whatever activity is current at
        // that time, not on this one.
        ApplicationController.getInstance().setExitClickListener(new OnExitClickListener() {
            @Override
            public void closeApplication() {
                try {
                    // Below API 16, only the current activity is finished before System.exit(0)
                    // ends the process. From API 16, finishAffinity finishes its task activities
                    // first.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        ApplicationController.getInstance().getCurrentActivity().finish();
                        System.exit(0);
                    } else {
                        ApplicationController.getInstance().getCurrentActivity().finishAffinity();
                        System.exit(0);
                    }
                } catch (Exception x) {
                    // Failures are logged at info level as expected and otherwise swallowed.
                    x.printStackTrace();
                    Log.i("StartActivity","Expected Exception",x.fillInStackTrace());
                }
            }
        });
        if(!APICommunicator.isOnline(this).isOnline()){
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(R.string.offline_notification)
                    .setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_launcher_rounded))
                    .setNeutralButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
                        // The neutral button is the only choice and just finishes this activity,
                        // so nothing else starts while offline.
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            builder.create().show();
        } else {
            // Only whether the username key exists decides between resuming a session and logging
            // in; its value is not read here.
            if (prefs.contains("username")) {

                // The user information refresh runs on its own thread, with no ordering against
                // loginTask or the timers below.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        APICommunicator.updateUserInformation();

                    }
                }).start();
                FabricAPI.sendQuickEvent(FabricAPI.Event.LoginResume);
                loginTask task = new loginTask();
                task.execute();
                // The timers are scheduled right after execute returns, while loginTask may still
                // be running in the background.
                ApplicationController.getInstance().scheduleUpdateTimer();
                ApplicationController.getInstance().scheduleUserInformationUpdate();
            } else {
                Intent loginIntent = new Intent(this, LoginActivity.class);
                startActivity(loginIntent);
                // Finishing keeps back navigation from LoginActivity returning to this launch
                // screen.
                finish();
            }
        }
    }
        /**
         * The controller is reset off the UI thread, then HomeActivity starts with CLEAR_TOP and
         * SINGLE_TOP and this activity finishes.
         */
        private class loginTask extends AsyncTask<Void, Void, Void>{
        @Override
        protected Void doInBackground(Void... params) {
            ApplicationController.getInstance().reset();
            Intent intent = new Intent(StartActivity.this,HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return null;
        }
    }
}
