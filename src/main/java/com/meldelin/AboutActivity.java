/*
 * Screen that shows the verbose app version and offers a manual update check. It registers itself
 * with ApplicationController as the current activity and drawer owner, and sets the
 * opened-activity marker to 5. onResume repeats the drawer and marker setup so they point back
 * here after another screen has taken them. The update button runs ApplicationController's update
 * procedure on a background task.
 */
package com.meldelin;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class AboutActivity extends AppCompatActivity {
    TextView txtAbout;
    Button btnUpdate;
    AsyncTask<Void, Void, Void> updateTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        final ApplicationController instance = ApplicationController.getInstance();
        instance.setCurrentActivity(this);


        ImageView imgMenu = findViewById(R.id.imgMenu);
        imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                instance.openDrawer();
            }
        });
        instance.setDrawer(this);
        instance.openedActivity = 5;

        txtAbout = findViewById(R.id.lblVersion);
        txtAbout.setText(ApplicationController.getAppVersionVerbose());

        btnUpdate = findViewById(R.id.btnUpdate);
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new UpdateTaskAsync().execute();
            }
        });
    }

    /**
     * Each button press starts a new task, so repeated presses can run several update checks at
     * once.
     */
    private class UpdateTaskAsync extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(final Void... voids) {
            // doInBackground runs on a worker thread, and a Toast must be shown from the UI
            // thread, so it is posted there. The toast uses whatever activity is current at that
            // moment.
            AboutActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ApplicationController.getInstance().getCurrentActivity(), "Checking for an update...", Toast.LENGTH_LONG).show();
                }
            });

            // The update procedure runs on this worker thread, so it may block without freezing
            // the screen.
            ApplicationController.doUpdateProcedure();
            return null;
        }
    }

    @Override
    protected void onResume() {
        ApplicationController.getInstance().setDrawer(AboutActivity.this);
        ApplicationController.getInstance().openedActivity = 5;
        super.onResume();
    }
}
