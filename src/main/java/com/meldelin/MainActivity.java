/*
 * Runs the main VPN screen: it shows the saved server, toggles the tunnel with one button, and
 * mirrors the VPN state in a single notification. A connect tap goes through vpnDoWork,
 * prepareVpn, loadVpnProfile (parse the saved server's config and add credentials), startVpn (ask
 * for VPN permission) and onActivityResult, which hands the profile to VPNLaunchHelper. Status
 * codes come back through reportStatus, which updates the button, IP row, duration timer and
 * notification. Once bound to OpenVPNService, a polling thread pauses, resumes or stops the tunnel
 * as connectivity changes. The ApplicationController flag connectionIsBusy is written by
 * reportStatus and read by that thread; the connection start time lives in default
 * SharedPreferences.
 */
package com.meldelin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.CustomEvent;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNManagement;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * reportStatus and setConnectionState are public, and onCreate registers this activity with
 * VpnStatus. Inside this class reportStatus is also called directly, with 0, to put the screen
 * back into the disconnected look.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Assigned only in onCreate's branch where a saved server exists; it holds the "durationStart"
     * timestamp shared by the timer methods.
     */
    SharedPreferences prefs;

    LinearLayout layoutInfo;
    TextView lblCountry;
    TextView lblCity;
    TextView lblIp;
    LinearLayout layoutIpInfo;
    private Button btnConnect;
    private TextView lblDuration;
    /**
     * Created in onCreate on the main thread, so every durationTimer tick it posts runs on the UI
     * thread and may touch lblDuration.
     */
    private Handler mHandler;
    ImageView imgFlag;

    /**
     * The last ipInfo task started by reportStatus(1). Every reportStatus branch that changes the
     * connection cancels it, so a lookup that finishes late sees isCancelled() and does not write
     * an IP for an old connection.
     */
    AsyncTask ipTask;

    private VpnProfile vpnProfile;
    /**
     * Request code for the VPN permission activity. startVpn also passes it straight to
     * onActivityResult when permission was already granted, so both paths meet in the same switch
     * case.
     */
    private static final int START_VPN_PROFILE = 70;
    private VpnStatus.ConnectionStatus connectionState = VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED;
    /**
     * Null until createNotification runs. The update methods reuse this one builder, so icons set
     * by one call (paused, connected, disconnected) stay until another call changes them.
     */
    private NotificationCompat.Builder mNotificationBuilder = null;
    /**
     * Fixed id, so every notify call replaces the same notification and reportStatus(0) can cancel
     * it by this id.
     */
    private static int mNotificationId = 42;

    /**
     * Set by the polling thread when it pauses the tunnel for lost network and cleared when it
     * tries to resume. Only that thread reads it, and it keeps a pause from being repeated on
     * every 500 ms poll.
     */
    private boolean vpnConnectionPaused = false;

    // Constants //
    public static final String BROADCAST_ACTION = "de.blinkt.openvpn.VPN_STATUS";
    public static final String EXTRA_DATA = "com.meldelin.data";
    // End Constants

    Runnable durationTimer = new Runnable() {
        // Reads the stored start time, shows the elapsed time as HH:MM:SS and reposts itself every
        // second. Example: a gap of 3,725,000 ms is 3725 s, so hours 3725/3600 = 1, minutes (3725
        // % 3600)/60 = 125/60 = 2, seconds 3725 % 60 = 5, giving "01:02:05". Hours do not wrap at
        // 24: 90000 s shows "25:00:00".
        @Override
        public void run() {

            try {
                final String durationStart = prefs.getString("durationStart", null);
                if (durationStart != null) {
                    // Must match the pattern startDurationTimer writes with. Since 'Z' is a quoted
                    // literal, both format and parse use the device's default time zone, so the
                    // round trip agrees.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    Date durationStartDate = format.parse(durationStart);
                    Date currentDate = new Date();
                    long diff = currentDate.getTime() - durationStartDate.getTime();

                    final int duration = (int) TimeUnit.MILLISECONDS.toSeconds(diff);
                    final int hours = duration/3600;
                    final int minutes = (duration%3600)/60;
                    final int seconds = duration%60;
                    final String timeString = twoDigitString(hours) + ":" + twoDigitString(minutes) + ":" + twoDigitString(seconds);

                    lblDuration.setText("Duration: " + timeString);

                }

            }
            catch (ParseException e) {
                e.printStackTrace();
            }
            finally {
                // Rescheduling in finally keeps the one-second chain alive even when no start is
                // stored or parsing fails. Only removeCallbacks in stopDurationTimer,
                // startDurationTimer or onStop ends it.
                mHandler.postDelayed(durationTimer, 1000);//every 1 second
            }

        }
    };

    // Variable built for the VPN Controller
    protected OpenVPNService mService;

    /**
     * Binding callbacks for OpenVPNService. Its own fields hold the polling thread, its stop flag
     * and the connection types the thread compares between polls.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        Thread connectivityChecker = null;
        // Loop condition for the polling thread; onServiceDisconnected sets it to end the loop.
        boolean bStop = false;
        final MainActivity mainActivity = MainActivity.this;// because we need it inside our anon classes

        APICommunicator.Connection connection = new APICommunicator.Connection();
        APICommunicator.Connection.ConnectionType connectionType = APICommunicator.Connection.ConnectionType.None;
        // Connection type recorded when the tunnel was paused. On reconnect, the tunnel resumes
        // only if the new type equals this one.
        APICommunicator.Connection.ConnectionType pausedConnectionType  = APICommunicator.Connection.ConnectionType.None;
        // Type from the previous poll. When a drop is first noticed, this is copied into
        // pausedConnectionType, because the current poll's type describes the offline state.
        APICommunicator.Connection.ConnectionType previousConnectionType  = APICommunicator.Connection.ConnectionType.None;


        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // The cast assumes the service answers the START_SERVICE bind from onCreate with its
            // LocalBinder.
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            mService = binder.getService();
            // Also published on the application singleton so code outside this activity can reach
            // the same service instance.
            ApplicationController.getInstance().mService = mService;

            // Polls the network state and pauses, resumes or stops the VPN accordingly
            connectivityChecker = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each pass sleeps 500 ms, probes connectivity, then picks one case. Online
                    // and busy and paused: resume, or stop if the network type changed. Online,
                    // not busy, button disabled: re-enable and stop. Offline and busy, not yet
                    // paused: pause. Offline, not busy, button enabled: disable the button.
                    // Example: paused on one type and back on a different type means the types
                    // differ, so the tunnel is stopped.
                    while (!bStop) {
                        try {
                            // An interrupt from onServiceDisconnected lands here; the loop then
                            // re-checks bStop instead of exiting at once.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        connection = APICommunicator.isOnline(mainActivity);
                        connectionType = connection.getConnectionType();
                        if(connection.isOnline()) {
                            if(ApplicationController.getInstance().connectionIsBusy) {
                                if (vpnConnectionPaused) { // only attempt to resume the VPN connection if it is paused, otherwise it is already connected and operating normally
                                    try {
                                        // Cleared before resuming, so a later poll will not try to
                                        // resume again even if resume throws. The catch below then
                                        // stops the tunnel.
                                        vpnConnectionPaused = false;

                                        if (pausedConnectionType == connectionType)
                                        // only resume if the vpn was paused on the same connection type, otherwise stop it
                                        {
                                            // This runs on the polling thread, so the notification
                                            // and any view change go through runOnUiThread.
                                            mService.getManagement().resume();
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    updateNotificationConnected();
                                                    Log.i("MainActivity", "VPN Resuming");
                                                }
                                            });
                                        } else {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(mService, "Internet connection lost, VPN connecting. Stopping VPN connection", Toast.LENGTH_LONG).show();
                                                    updateNotificationCancelable();
                                                }
                                            });
                                            try {
                                                // Stops through the management interface first, then
                                                // stopVPN marks the profile disconnected and makes
                                                // the notification dismissible.
                                                mService.getManagement().stopVPN(false);
                                                stopVPN();
                                            }
                                            catch(NullPointerException e) {
                                                Log.e("MainActivity", "An error occured while trying to stop vpn when we are online & connectionIsBusy", e.fillInStackTrace());
                                            }
                                            Log.i("MainActivity", "VPN Stopped");
                                        }
                                    } catch (NullPointerException e) {
                                        Log.i("MainActivity", "VPN resume failed");

                                        // Reports the failed resume before falling back to a full
                                        // stop.
                                        FabricAPI.sendExceptionEvent(FabricAPI.Exception.NullPointer,
                                                "MainActivity",
                                                "resumeVpn",
                                                e.toString());

                                        try {
                                            stopVPN();

                                            mainActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(ApplicationController.getInstance().getCurrentActivity(),
                                                            "Unable to resume VPN connection",
                                                            Toast.LENGTH_SHORT)
                                                            .show();
                                                }
                                            });
                                        }
                                        catch(Exception x) {
                                            Log.e("MainActivity", "Unable to start VPN connection after VPN resume failed", x.fillInStackTrace());
                                        }
                                    }
                                }
                            }
                            else if(!btnConnect.isEnabled()) { // online but not busy while the button is still disabled
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Undoes the disable done in the offline branch once the
                                        // network returns while no connection is busy.
                                        btnConnect.setEnabled(true);
                                        updateNotificationCancelable();
                                    }

                                });
                                try {
                                    // Stops any tunnel the service may still hold, since nothing
                                    // is marked busy at this point.
                                    mService.getManagement().stopVPN(false);
                                    stopVPN();
                                }
                                catch(NullPointerException e) {
                                    Log.e("MainActivity", "An error occured while trying to stop vpn when we are online but not connected", e.fillInStackTrace());
                                }
                                Log.i("MainActivity", "VPN Stopped (redundant check)");
                            } // end if(!btnConnect.isEnabled())
                        }
                        else {
                            if(ApplicationController.getInstance().connectionIsBusy) {
                                if(!vpnConnectionPaused) { // only pause if not already paused, otherwise we could pause it and give a toast many times
                                    try {
                                        // The pause records which network type was in use so the
                                        // online branch can decide between resume and stop.
                                        pausedConnectionType = previousConnectionType;
                                        vpnConnectionPaused = true;
                                        // Pausing keeps the tunnel configured instead of tearing
                                        // it down, which is what lets the resume path above work.
                                        mService.getManagement().pause(OpenVPNManagement.pauseReason.noNetwork);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(mService, "Internet connection lost, VPN pausing", Toast.LENGTH_LONG).show();
                                                updateNotificationPausedVPN();
                                            }
                                        });
                                        Log.i("MainActivity", "VPN Paused");
                                    } catch (NullPointerException e) {
                                        Log.i("MainActivity", "VPN Paused failed");

                                        // Reports the failed pause, then falls back to a full
                                        // stop.
                                        FabricAPI.sendExceptionEvent(FabricAPI.Exception.NullPointer,
                                                "MainActivity",
                                                "pauseVpn",
                                                e.toString());

                                        try {
                                            stopVPN();

                                            mainActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(ApplicationController.getInstance().getCurrentActivity(),
                                                            "Unable to pause VPN connection",
                                                            Toast.LENGTH_SHORT)
                                                            .show();
                                                }
                                            });
                                        }
                                        catch(Exception x) {
                                            Log.e("MainActivity", "Unable to stop VPN connection after VPN pause failed", x.fillInStackTrace());
                                        }
                                    }
                                }
                            }
                            else if(btnConnect.isEnabled()) { // not busy
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateNotificationNoNetwork();
                                        // While offline with nothing busy, the disabled button
                                        // blocks connect taps until the online branch re-enables
                                        // it.
                                        mainActivity.btnConnect.setEnabled(false);
                                    }
                                });
                                Log.i("MainActivity", "No internet, VPN Disabled");
                            }
                        }
                        // Must run at the end of every pass so the next offline detection sees the
                        // type from the last poll.
                        previousConnectionType = connectionType;
                    } // End isClosed while loop()
                }
            });
            connectivityChecker.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed.
            bStop = true;
            try {
                if(connectivityChecker == null) {
                    return;
                }
                // The thread sleeps 500 ms per pass, so a one-second wait usually lets it see
                // bStop; if it is still alive, the interrupt wakes it from sleep.
                connectivityChecker.join(1000);
                if(connectivityChecker.isAlive()) {
                    connectivityChecker.interrupt();
                }
            }
            catch(InterruptedException | NullPointerException e) {
                e.printStackTrace();
                Log.d("MainActivity", "Exception while trying to stop online connectivity updater");
            }
            // Later uses of mService on the polling thread or in stopVPN meet null from here on.
            mService = null;
        }
    };

    /**
     * Without a saved server it only shows a dialog that leads to the server list; no layout is
     * set and the view fields stay null. Otherwise it wires the views, binds the VPN service,
     * initialises the notification, resets to disconnected, registers with VpnStatus and may
     * auto-connect.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered first so the exit path and permission helpers below can fetch this activity
        // from the singleton.
        ApplicationController.getInstance().setCurrentActivity(this);

        // When the singleton asks for an exit, the VPN is stopped if a service is known, the
        // task's activities are finished (or just this one before Jelly Bean) and the exit
        // listener closes the app.
        if(ApplicationController.getInstance().requestExit) {
            try {
                if(mService != null) {
                    mService.getManagement().stopVPN(false);
                    updateNotificationCancelable();
                }
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    finishAffinity();
                else
                    finish();
                ApplicationController.getInstance().getExitClickListener().closeApplication();
            }
            catch (Exception x) {
                FabricAPI.sendExceptionEvent(FabricAPI.Exception.Exception,
                        "MainActivity",
                        "onCreate - Manual close application resulted in exception",
                        x.toString());
                Log.e("MainActivity", "Unable to close interface through exit listener", x);
                finish();
            }
        }
        // createNotification puts this extra on the intent the notification opens, so this counts
        // launches from the notification.
        if(getIntent().hasExtra("notification")) {
            FabricAPI.sendQuickEvent(FabricAPI.Event.Notification_OpenApp);
        }

        mHandler = new Handler();

        // If no city has been selected, popup a dialog asking the user to select a server
        final ApplicationController appController = ApplicationController.getInstance();

        final City savedServer = appController.getSavedServer();

        if(savedServer == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.app_name))
                    .setMessage("No server selected, please select a server from the server list")
                    .setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_launcher_rounded))
                    .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // goToServerListActivity finishes this activity, so pressing back from
                            // the server list does not return to this screen without a layout.
                            goToServerListActivity();
                        }
                    });

            builder.create().show();
        }
        else { // a city was selected

            setContentView(R.layout.activity_main);

            lblDuration = findViewById(R.id.lblDuration);
            prefs = PreferenceManager.getDefaultSharedPreferences(this);

            // Handle pressing of the menu button, which opens the drawer
            ImageView imgMenu = findViewById(R.id.imgMenu);
            imgMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ApplicationController.getInstance().openDrawer();
                }
            });

            // Setup objects
            layoutInfo = findViewById(R.id.layoutInfo);
            layoutIpInfo = findViewById(R.id.layoutIpInfo);

            // Keeps the IP row visible only when a connection is already busy, such as when the
            // screen is recreated while connected.
            if (!appController.connectionIsBusy) {
                layoutIpInfo.setVisibility(View.INVISIBLE);
            }

            imgFlag = findViewById(R.id.imgFlag);
            lblIp = findViewById(R.id.lblIP);
            lblCountry = findViewById(R.id.lblCountry);
            lblCity = findViewById(R.id.lblCity);

            updateActivityInfo();

            btnConnect = findViewById(R.id.btnConnect);

            // Bind to the VPN - this allows us to get call backs
            Intent intent = new Intent(this, OpenVPNService.class);
            intent.setAction("de.blinkt.openvpn.START_SERVICE");
            // BIND_AUTO_CREATE starts the service if needed. onServiceConnected arrives later on
            // the main thread, so mService is still null for the rest of onCreate.
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

            // Show the notification and reset to the disconnected state
            createNotification();
            reportStatus(0);

            // Handle pressing of the connect button
            btnConnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomEvent event = FabricAPI.createEvent(FabricAPI.Event.Click_Connect.toString());
                    // The attribute is count + 1 because vpnDoWork increments connectionCount only
                    // after this event is built.
                    event = event.putCustomAttribute("connectionCount", ApplicationController.getInstance().connectionCount+1);

                    FabricAPI.sendCustomEvent(event);

                    vpnDoWork();
                }

            });

            VpnStatus.registerStatusActivity(this); // this will allow us to get updates about the status of the VPN

            VpnStatus.reportState();

            // Auto-connect runs once per process: only on a fresh run with nothing busy, and only
            // when the "autoConnect" preference is true. freshRun is cleared either way so
            // recreating the screen does not reconnect.
            if (!appController.connectionIsBusy) {
                if (appController.freshRun) {
                    if (prefs.contains("autoConnect") && prefs.getBoolean("autoConnect", false)) {
                        vpnDoWork();
                    }

                    ApplicationController.getInstance().freshRun = false;
                }
            }
        }

    }

    /**
     * Toggles by the button's current text, which reportStatus, vpnDoWork and showErrorOccurred
     * keep in step with the state. Only the exact connect text starts a connection; any other text
     * (connecting, disconnect or the error text) resets to disconnected. Example: after
     * showErrorOccurred, a tap takes the reset branch and reportStatus(0) brings back the connect
     * text. Without both permissions it explains them, checks again and calls itself only if both
     * are now granted.
     */
    private void vpnDoWork() {
        boolean netCheck = PermissionCheck.canReadNetworkState(this);
        boolean internetCheck = PermissionCheck.hasInternetPermission(this);

        if(netCheck && internetCheck) {
            // Counts every permitted tap, disconnect taps included.
            ApplicationController.getInstance().connectionCount++;
            String buttonText = btnConnect.getText().toString();

            if (buttonText.equals(getString(R.string.connect_button))) { // Button currently set to connect
                // Connect
                btnConnect.setText(R.string.connecting_button);
                // A new builder is made for each attempt, so the notification starts again from
                // the connecting text and launcher icon.
                createNotification();
                btnConnect.setBackgroundResource(R.drawable.connecting_button);
                prepareVpn();

            } else { // Button currently set to disconnect
                // stopVPN inside dereferences mService, so this branch needs the service binding
                // to have completed.
                resetDisconnectedVPNState();
            }
        }
        else {
            // Reminds users of the missing permissions
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(MainActivity.this, "Unable to connect to VPN due to lack of permissions for reading Network State and Internet access", Toast.LENGTH_LONG).show();
                }
            });

            if(!netCheck) {
                PermissionCheck.showExplanation(
                        ApplicationController.getInstance().getCurrentActivity(),
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        "Requires access to network state to monitor VPN status");
            }
            if(!internetCheck) {
                PermissionCheck.showExplanation(
                        ApplicationController.getInstance().getCurrentActivity(),
                        Manifest.permission.INTERNET,
                        "Requires internet access to connect to VPN");
            }

            // Checked again after the explanations; the recursive call is made only when both
            // checks now pass, so it cannot loop while a permission is missing.
            netCheck = PermissionCheck.canReadNetworkState(this);
            internetCheck = PermissionCheck.hasInternetPermission(this);

            if(netCheck && internetCheck) {
                vpnDoWork();
                return;
            }

        } // end if(!permitted)
    }

    /**
     * Stops the tunnel, then reportStatus(0) restores the connect button, hides the IP row, clears
     * the timer and cancels the notification. Requires mService to be set.
     */
    private void resetDisconnectedVPNState() {
        stopVPN();
        reportStatus(0);
    }

    private void goToServerListActivity() {
        Log.i("MainActivity", "CMD: MainActivity Force ServersList");

        Intent intent = new Intent(this, ServersActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Points the drawer at this activity, sets openedActivity to 0 and fills the country and city
     * labels from the saved server.
     */
    private void updateActivityInfo() {

        try {
            ApplicationController.getInstance().setDrawer(getCurrentActivity());
        }
        catch(IllegalArgumentException e) {
            Log.e("MainActivity", "Failed to set drawer context onResume", e.fillInStackTrace());
        }
        ApplicationController.getInstance().openedActivity = 0;
        final ApplicationController appController = ApplicationController.getInstance();

        if (appController != null) {
            City savedServer = appController.getSavedServer();

            if(savedServer != null) {
                // Labels keep their previous text when no server is saved.
                lblCountry.setText(savedServer.getCountry());
                lblCity.setText(savedServer.getName());
            }
            try {
                // Without a saved server onCreate sets no layout and shows its dialog instead.
                if (layoutInfo != null)
                    layoutInfo.setVisibility(View.VISIBLE);
            }
            catch (Exception x) { // close the application on failure
                x.printStackTrace();
                // A failure showing the info panel closes the whole application through the exit
                // listener.
                ApplicationController.getInstance().getExitClickListener().closeApplication();
            }
        }

    }

    /**
     * Called from ipInfo's worker thread. It resolves the flag drawable by the lowercased country
     * code as a resource name, so a code "DE" looks up drawable "de". It then posts the flag, IP
     * and visible row to the UI thread. Without a saved server or a known country code nothing
     * changes and the row stays hidden.
     */
    private void updateIP(final String ip) {
        final ApplicationController appController = ApplicationController.getInstance();

        if(appController != null) {
            City savedServer = appController.getSavedServer();
            if(savedServer == null)
                return;

            String countryCode = appController.getCountryCode(savedServer.getCountry());
            if(countryCode != null) {
                final int id = getApplicationContext().getResources().getIdentifier(countryCode.toLowerCase(), "drawable", getApplicationContext().getPackageName());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imgFlag.setImageResource(id);
                        lblIp.setText(ip);
                        layoutIpInfo.setVisibility(View.VISIBLE);
                    }

                });
            }
        }
    }

    public void setConnectionState(VpnStatus.ConnectionStatus state) {
        connectionState = state;
    }

    /**
     * Removing callbacks first keeps a second call from starting a second one-second chain that
     * would tick twice as often. An existing start time is kept, so the count continues across
     * reconnect reports. commit writes it before durationTimer reads it on the next line.
     */
    private void startDurationTimer() {
        mHandler.removeCallbacks(durationTimer);

        String durationStart = prefs.getString("durationStart", null);

        if(durationStart == null) { // only save duration if there isn't already a duration
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            Date date = new Date();

            String datetime = format.format(date);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("durationStart", datetime);
            editor.commit();
        }

        // Running the tick at once shows the duration immediately instead of after one second.
        durationTimer.run();
        lblDuration.setVisibility(View.VISIBLE);
    }

    private void stopDurationTimer() {
        mHandler.removeCallbacks(durationTimer);

        SharedPreferences.Editor editor = prefs.edit();
        // Storing null removes the key in SharedPreferences, so the next startDurationTimer
        // records a new start time.
        editor.putString("durationStart", null);
        editor.commit();

        lblDuration.setVisibility(View.INVISIBLE);
    }

    /**
     * Left-pads a single digit with zero: 0 gives "00", 7 gives "07", 12 gives "12". Values of 100
     * or more keep all their digits.
     */
    private String twoDigitString(int number) {

        if (number == 0) {
            return "00";
        }

        if (number / 10 == 0) {
            return "0" + number;
        }

        return String.valueOf(number);
    }

    /**
     * Status codes as handled here: 0 disconnected, 1 connected, 2 connecting, 3 authentication
     * failed, 4 unknown, anything else stops the VPN. Branches touch btnConnect and layoutIpInfo,
     * so calls must run on the UI thread and after onCreate has set the layout.
     */
    public void reportStatus(int status)
    {
        // Set up notification manager
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Not connected, clear IP Info
        if(status == 0) {
            if(ipTask != null) { // If getting IP, cancel task
                ipTask.cancel(true);
            }

            ApplicationController.getInstance().connectionIsBusy = false;
            btnConnect.setText(getString(R.string.connect_button));
            btnConnect.setBackgroundResource(R.drawable.connect_button);
            layoutIpInfo.setVisibility(View.INVISIBLE);

            stopDurationTimer();

            if(mNotificationBuilder != null) {
                // The disconnected icons are set even though the notification is cancelled below,
                // so the next post from this builder starts from them.
                mNotificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_logo_disconnected));
                mNotificationBuilder.setSmallIcon(R.drawable.ic_launcher_v21);
            }
            updateNotification(getString(R.string.notification_vpn_disconnected)); // update the notification above all
            // The update just above is replaced by removing the notification entirely.
            mNotifyMgr.cancel(mNotificationId);
        } else if (status == 1) {
            // User has successfully established a connection, show some details
            if(ipTask != null)
            {
                ipTask.cancel(true);
            }

            ApplicationController.getInstance().connectionIsBusy = true;

            btnConnect.setText(R.string.disconnect_button);
            btnConnect.setBackgroundResource(R.drawable.disconnect_button);

            // THREAD_POOL_EXECUTOR lets the lookup run without waiting behind other AsyncTasks on
            // the default serial executor.
            ipTask = new ipInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            startDurationTimer();

            // Set image information
            mNotificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_logo_connected));
            mNotificationBuilder.setSmallIcon(R.drawable.ic_launcher_v21_locked);

            updateNotificationConnected();

            ApplicationController.getInstance().successfulConnectionCount++;

            CustomEvent event = FabricAPI.createEvent(FabricAPI.Event.Connected.toString());
            // The counter was already incremented above, so the attribute is the stored count.
            event = event.putCustomAttribute("connectionCount", ApplicationController.getInstance().successfulConnectionCount);
            FabricAPI.sendCustomEvent(event);

        } else if(status == 2) {
            // Set connecting state, probably already set
            ApplicationController.getInstance().connectionIsBusy = true;
        } else if(status == 3) {
            // Authentication failed
            notifyUserAuthFailed();
            // Same reset as status 0 except that the notification is not cancelled; it keeps the
            // authentication failure text.
            ApplicationController.getInstance().connectionIsBusy = false;
            btnConnect.setText(R.string.connect_button);
            btnConnect.setBackgroundResource(R.drawable.connect_button);
            layoutIpInfo.setVisibility(View.INVISIBLE);

            stopDurationTimer();

            ApplicationController.getInstance().authFailedCount++;

            CustomEvent event = FabricAPI.createEvent(FabricAPI.Event.AuthFailed.toString());
            event = event.putCustomAttribute("connectionCount", ApplicationController.getInstance().authFailedCount);

            FabricAPI.sendCustomEvent(event);
        }
        else if(status == 4) {
            Log.i("MainActivity", "Unknown state of VPN");
            // Resets the screen through the status 0 path, then counts the unknown error.
            reportStatus(0);

            ApplicationController.getInstance().unknownError++;
            CustomEvent event = FabricAPI.createEvent(FabricAPI.Event.UnknownVPNError.toString());
            event = event.putCustomAttribute("connectionCount", ApplicationController.getInstance().unknownError);

            FabricAPI.sendCustomEvent(event);

        }
        else {
            if(ipTask != null)
            {
                ipTask.cancel(true);
            }
            // stopVPN needs mService; the recursive reportStatus(0) then applies the full
            // disconnected reset.
            stopVPN();
            ApplicationController.getInstance().connectionIsBusy = false;
            reportStatus(0);
            btnConnect.setBackgroundResource(R.drawable.connect_button);
        }
        return;
    }

    private void updateNotificationNoNetwork() {
        if(mNotificationBuilder == null) {
            Log.e("MainActivity", "NotificationBuilder is null while trying to update notification");
            return;
        }
        updateNotification(getString(R.string.notification_vpn_no_network_access)); // update the notification above all
    }

    /**
     * Shows a toast and the failure notification on the UI thread. A missing saved server or a
     * null mService (the toast's context) throws a NullPointerException, which is logged and skips
     * the notification update.
     */
    private void notifyUserAuthFailed() { // notify the user that their authentication failed
        runOnUiThread(new Runnable() {
            public void run() {

                try {
                    Toast.makeText(mService, "Connection to " + ApplicationController.getInstance().getSavedServer().getName()
                            + ", " + ApplicationController.getInstance().getSavedServer().getCountry() + " failed\nAuthentication failure", Toast.LENGTH_LONG).show();
                    updateNotificationAuthFailed();
                }
                catch(NullPointerException x) {
                    x.printStackTrace();

                    Log.e("mService", "Unable to notify user of connection failure due to auth_failed", x.fillInStackTrace());
                }
            }
        });
    }

    private void updateNotificationAuthFailed() { // notify the user that their authentication failed
        if(mNotificationBuilder == null) {
            Log.e("MainActivity", "NotificationBuilder is null while trying to update notification");
            return;
        }
        final City savedServer = ApplicationController.getInstance().getSavedServer();

        // Assumes a saved server exists; the null check above covers only the builder.
        String message = getString(R.string.notification_vpn_auth_failed) + " " + savedServer.getName() + ", " + savedServer.getCountry();
        updateNotification(message);
    }

    /**
     * Replaces mNotificationBuilder with a fresh one each call, so icons set by earlier updates
     * are lost. Without a saved server an empty City fills the connecting text. The tap intent
     * carries the "notification" extra that onCreate counts.
     */
    private void createNotification() {
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        City savedServer = ApplicationController.getInstance().getSavedServer();

        if(savedServer == null) {
            savedServer = new City();
        }

        // Creates an Intent for the Activity
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("notification", "");

        // Creates the PendingIntent
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // Set text information
        mNotificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(getNotificationIcon())
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                .setContentTitle(this.getResources().getString(R.string.app_name))
                .setContentText(getString(R.string.notification_vpn_connecting_to) + " " + savedServer.getName() + ", " + savedServer.getCountry())
                .setContentIntent(resultPendingIntent)
                .setPriority(Notification.PRIORITY_HIGH)
                .setOngoing(true)
                .setAutoCancel(false);

        Notification notification = mNotificationBuilder.build();
        // Flags are added to each built Notification because build() produces a fresh object;
        // together they keep the user from swiping it away.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        mNotifyMgr.notify(mNotificationId, notification);
    }

    private void updateNotificationConnected() {
        if(mNotificationBuilder == null) {
            Log.e("MainActivity", "NotificationBuilder is null while trying to update notification");
            return;
        }
        final City savedServer = ApplicationController.getInstance().getSavedServer();

        // Assumes a saved server exists, like the auth-failed update.
        updateNotification(getString(R.string.notification_vpn_connected_to) + " " + savedServer.getName() + ", " + savedServer.getCountry()); // update the notification above all
    }

    private void updateNotificationPausedVPN() {
        if(mNotificationBuilder == null) {
            Log.e("MainActivity", "NotificationBuilder is null while trying to update notification");
            return;
        }
        // The paused icons stay on the shared builder until reportStatus(0) or reportStatus(1)
        // sets new ones.
        mNotificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_logo_paused));
        mNotificationBuilder.setSmallIcon(R.drawable.ic_launcher_v21);
        updateNotification(getString(R.string.vpn_paused_check_internet)); // update the notification above all
    }

    private void updateNotificationCancelable() {
        if(mNotificationBuilder == null) {
            Log.e("MainActivity", "NotificationBuilder is null while trying to update notification");
            return;
        }
        final City savedServer = ApplicationController.getInstance().getSavedServer();

        // setOngoing(false) stays on the builder, but updateNotification adds the ongoing flags
        // again on its next post.
        mNotificationBuilder.setContentText(getString(R.string.vpn_notification_not_connected)).setOngoing(false);
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = mNotificationBuilder.build();
        // Without NO_CLEAR or ONGOING flags, this is the only notification state the user can
        // dismiss or that goes away on tap.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotifyMgr.notify(mNotificationId, notification);
    }

    /**
     * Shared posting path for the text updates: it sets the text on the existing builder, builds,
     * adds the non-dismissible flags and posts under the fixed id.
     */
    private void updateNotification(String contentText) {
        // Set text information
        if(mNotificationBuilder == null) {
            Log.e("MainActivity", "NotificationBuilder is null while trying to update paused notification");
            return;
        }
        mNotificationBuilder.setContentText(contentText);

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = mNotificationBuilder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;

        mNotifyMgr.notify(mNotificationId, notification);
    }

    /**
     * A failed start only shows a toast with the service as context; a failed profile load turns
     * the button into the error state.
     */
    private void prepareVpn() {
        if (loadVpnProfile()) {
            if (!startVpn()) {
                Toast.makeText(mService, "Failed to start VPN", Toast.LENGTH_LONG).show();
            }
        } else {
            // The profile couldn't be loaded, so the button leaves the connecting state.
            showErrorOccurred();
        }
    }

    private int getNotificationIcon() {
        // Lollipop and later get the white-only launcher icon as small icon; earlier versions get
        // the normal launcher icon.
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_launcher_v21 : R.drawable.ic_launcher;
    }

    /**
     * Parses the saved server's OpenVPN config text into a VpnProfile, names it after the app,
     * copies in the stored username and password and registers it with ProfileManager. Any
     * exception, including a missing config or credentials, is logged and returns false; no saved
     * server also returns false.
     */
    private boolean loadVpnProfile() {
        boolean loaded = false;
        try {
            final ApplicationController appController = ApplicationController.getInstance();
            if(appController != null) {
                City savedServer = appController.getSavedServer();
                if(savedServer == null) {
                    return false;
                }
                // getBytes and the reader both use the platform default charset, so the text
                // decodes back to the same characters.
                byte[] data = savedServer.getConfig().getBytes();
                ConfigParser cp = new ConfigParser();
                InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(data));
                cp.parseConfig(isr);
                vpnProfile = cp.convertProfile(); // Analysis the given config
                vpnProfile.mName = getResources().getString(R.string.app_name) + " VPN";
                VPNCredentials creds = ApplicationController.getInstance().getVPNCredentials();
                vpnProfile.mUsername = creds.getUsername();
                vpnProfile.mPassword = creds.getPassword();

                ProfileManager.getInstance(this).addProfile(vpnProfile);
                loaded = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loaded;
    }

    /**
     * Updates the notification first so it can be dismissed, then marks the connected profile
     * disconnected, then stops through management if one exists. mService itself must be non-null.
     */
    private void stopVPN() {
        updateNotificationCancelable();
        ProfileManager.setConntectedVpnProfileDisconnected(this);
        if (mService.getManagement() != null) {
            mService.getManagement().stopVPN(false);
        }
    }

    private boolean startVpn() {
        boolean started = false;
        try
        {
            // VpnService.prepare returns null when the app already holds VPN permission; otherwise
            // it returns the system consent activity's intent.
            Intent intent = VpnService.prepare(this);
            // Ask the user for VPN permission if it has not been granted yet
            if (intent != null) {
                VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                        VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
                // Start the query
                try {
                    startActivityForResult(intent, START_VPN_PROFILE);
                } catch (ActivityNotFoundException ane) {
                    // The system image has no VPN support
                    VpnStatus.logError(R.string.no_vpn_support_image);
                    return started;
                }
            } else {
                // Permission already granted, so the result path is entered directly with
                // RESULT_OK and no data.
                onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
            }
            // True means the start was dispatched, not that the tunnel is up; a declined consent
            // dialog still arrives later in onActivityResult.
            started = true;
        }
        catch(NullPointerException e) {
            Log.e("MainActivity::startVpn", "Unable to startVPN", e.fillInStackTrace());
        }
        return started;
    }

    @Override
    protected void onStop() {
        try {
            // Stop the timer
            mHandler.removeCallbacks(durationTimer);
        }
        catch(NullPointerException e) {
            Log.e("MainActivity", "Failed to remove mHandler callbacks for durationTimer", e.fillInStackTrace());
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Errors from unbinding a connection that is no longer bound are logged rather than
        // thrown.
        try {
            if (mConnection != null) {
                unbindService(mConnection);
                // Unbinding doesn't call onServiceDisconnected, so it is called here to end the
                // polling thread, which would otherwise keep touching this destroyed activity.
                mConnection.onServiceDisconnected(null);
            }
        }
        catch(Exception e) {
            Log.e("MainActivity", "Failed to unbind service mConnection", e.fillInStackTrace());
        }
    }


    @Override
    protected void onResume() {
        ApplicationController.getInstance().activityMainCount++;

        FabricAPI.sendOpenedActivity(FabricAPI.Activity.MainActivity,
                                     ApplicationController.getInstance().activityMainCount);


        ApplicationController app = ApplicationController.getInstance();

        if(!(app.getCurrentActivity() instanceof MainActivity)) {
        
            app.setCurrentActivity(this);
        }
        try {
            updateActivityInfo();
        }
        catch(Exception x) {
            x.printStackTrace();
        }
        if(ApplicationController.getInstance().connectionIsBusy)  // refresh the status shown on the button
        {
            VpnStatus.reportState();
        }
        super.onResume();
    }

    /**
     * Android delivers this only for changes the manifest's configChanges declares; otherwise the
     * activity is recreated. It hides the logo in landscape and shows it in portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ImageView imgLogo = findViewById(R.id.imgLogo);

        int orientation = this.getResources().getConfiguration().orientation;

        if(Configuration.ORIENTATION_LANDSCAPE == orientation) {
            imgLogo.setVisibility(View.INVISIBLE);
        }
        else {
            imgLogo.setVisibility(View.VISIBLE);
        }
    }

    /* Handles the result of the VPN permission request and starts the OpenVPN profile */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        final AppCompatActivity appCompatActivity = ApplicationController.getInstance().getCurrentActivity();

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                case START_VPN_PROFILE:
                    if (appCompatActivity != null) {

                        if(appCompatActivity instanceof MainActivity) {
                            try {
                                // Uses vpnProfile, which loadVpnProfile sets just before startVpn.
                                VPNLaunchHelper.startOpenVpn(vpnProfile, appCompatActivity);
                            }
                            catch (Exception x) {
                                FabricAPI.sendExceptionEvent(FabricAPI.Exception.Exception,
                                        "MainActivity",
                                        "onActivityResult::startOpenVpn()",
                                        x.toString());
                                appCompatActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(appCompatActivity, "An error occurred while starting the VPN connection, please reselect your server.", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                resetDisconnectedVPNState();
                                showErrorOccurred();
                            }
                        }
                        else {
                            appCompatActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(appCompatActivity, "An error occurred while starting the VPN connection, please reselect your server.", Toast.LENGTH_SHORT).show();
                                }
                            });
                            resetDisconnectedVPNState();
                            showErrorOccurred();
                        }
                    }
                    break;

            }
        }
        else if(resultCode == RESULT_CANCELED) {
            // After a declined dialog the button shows the connecting text, so, as long as that
            // text differs from the connect text, vpnDoWork takes its reset branch and returns the
            // screen to disconnected.
            vpnDoWork(); // try again
        }
    }

    /**
     * setBackgroundColor replaces the button's drawable background; the next reportStatus call
     * sets the drawable back.
     */
    private void showErrorOccurred() {
        btnConnect.setText(getString(R.string.error_string_literal));
        btnConnect.setBackgroundColor(ContextCompat.getColor(this, R.color.error_button));
    }

    /**
     * doInBackground starts its own thread and returns at once, so the task finishes almost
     * immediately. The inner thread still checks the task's isCancelled() flag, which cancel(true)
     * in reportStatus sets, before calling updateIP. An empty IP is ignored.
     */
    private class ipInfo extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            // Query the IP address on a separate thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String ip = APICommunicator.getIPAddress();

                    if(!ip.isEmpty() && !isCancelled()) {
                        updateIP(ip);
                    }
                }
            }).start();

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Returns this activity; updateActivityInfo passes it to setDrawer.
     */
    public AppCompatActivity getCurrentActivity() {
        AppCompatActivity currentActivity;
        if(this != null) {
            currentActivity = this;
        }
        else {
            try {
                android.app.Activity parentActivity = this.getParent();
                if(parentActivity != null) {
                    return (AppCompatActivity) parentActivity;
                }

            }
            catch(Exception e) {
                Log.e("MainActivity", "Failed to get getParent() activity", e.fillInStackTrace());
            }
            currentActivity = new MainActivity();
        }

        return currentActivity;
    }
}
