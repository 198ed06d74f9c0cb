/*
 * Drives the connect screen, MainActivity, for a saved city with alice signed in. It grants the
 * VPN permission through a Robolectric activity result and relies on Host.idle, which hands each
 * service start to the bound OpenVPNService. Tests read the outcome from the button text, the
 * labels, the notification and whether the service still has a management connection. They cover
 * connecting and disconnecting, a config with no remote line, authentication failure, logout, a
 * stored duration start, network loss and return, and switching cities while connected.
 */
package com.meldelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.meldelin.APICommunicator.Connection.ConnectionType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

public class ConnectTest extends Host {

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private Button button;

    private City city(String name, String country, String config) {
        City city = new City();
        city.setId(101);
        city.setName(name);
        city.setCountry(country);
        city.setAddress("192.0.2.11");
        city.setConfig(config);
        return city;
    }

    /**
     * The config has a remote line; the test that leaves it out expects no service start at all.
     */
    private static final String CONFIG = "client\ndev tun\n; a comment\nremote free.vpn.service.example 1194\n";

    /** The connect screen for a saved server, with alice signed in. */
    private void openConnect(String config) throws Exception {
        signIn("alice", "alice-pass");
        ApplicationController.getInstance().setSavedServer(city("Amsterdam", "Netherlands", config));
        // The activity is built here rather than through Host.start, so the controller stays at
        // hand for pausing, destroying and delivering a new intent later.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        button = main.findViewById(R.id.btnConnect);
        idle();
    }

    /** Taps the button and, as the user, grants the VPN permission that Android asks for once. */
    private void tap() {
        button.performClick();
        // Android asks for the VPN permission only the first time; a null prepare result makes
        // later prepare calls report it as already granted, and RESULT_OK delivers the grant.
        ShadowActivity.IntentForResult permission = shadowOf(main).getNextStartedActivityForResult();
        if (permission != null) {
            ShadowVpnService.setPrepareResult(null);
            shadowOf(main).receiveResult(permission.intent, Activity.RESULT_OK, null);
        }
        idle();
    }

    private void connect() throws Exception {
        tap();
        // The connection completes off the main thread, so the button text is polled until it
        // offers disconnect.
        assertTrue(waitFor(() -> button.getText().equals(main.getString(R.string.disconnect_button))));
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null once the notification with id 42 has been cancelled, which the disconnect
        // checks rely on.
        Notification notification = shadowOf(manager).getNotification(42);
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void connectsAfterVpnPermissionAndDisconnects() throws Exception {
        openConnect(CONFIG);
        assertEquals("Amsterdam", text(R.id.lblCity));
        assertEquals("Netherlands", text(R.id.lblCountry));
        // Host binds OpenVPNService to its own instance, so the controller is expected to hold
        // that same service.
        assertEquals(Host.vpnService(), ApplicationController.getInstance().mService);

        button.performClick();
        assertEquals(main.getString(R.string.connecting_button), button.getText());
        // The first click shows connecting and asks for the permission; the result and the idle
        // that follows deliver the service start, after which the button offers disconnect.
        Intent permission = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(permission, Activity.RESULT_OK, null);
        idle();
        assertEquals(main.getString(R.string.disconnect_button), button.getText());
        assertEquals("Connected to Amsterdam, Netherlands", notificationText());
        assertEquals(View.VISIBLE, main.findViewById(R.id.lblDuration).getVisibility());
        // Only a few seconds have passed, so the label reads 00:00:0 followed by one digit.
        assertTrue(text(R.id.lblDuration).startsWith("Duration: 00:00:0"));
        // The IP label is filled by a lookup that finishes later, so it is awaited.
        assertTrue(waitFor(() -> text(R.id.lblIP).equals("127.0.0.1")));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutIpInfo).getVisibility());

        button.performClick();
        idle();
        assertEquals(main.getString(R.string.connect_button), button.getText());
        assertNull(Host.vpnService().getManagement());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.layoutIpInfo).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.lblDuration).getVisibility());
        assertNull(notificationText());
        assertFalse(ApplicationController.getInstance().connectionIsBusy);
    }

    @Test
    public void withoutAUsableSavedServerTheDialogSendsToTheList() throws Exception {
        // The preferences hold a saved server's address, name, country and id but no config. The
        // exit listener fails the test if the dialog's path exits the app instead of opening the
        // server list.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("address", "192.0.2.11").putString("name", "Amsterdam").putString("country", "Netherlands").putInt("id", 101).commit();
        ApplicationController.getInstance().setExitClickListener(() -> fail());
        main = (MainActivity) start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // android.R.id.button3 is the dialog's neutral button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button3).performClick();
        idle();
        assertEquals(ServersActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void configWithoutRemoteStartsNothing() throws Exception {
        openConnect("client\ndev tun\n");
        tap();
        assertNull(shadowOf(main).getNextStartedService());
        assertNull(Host.vpnService().getManagement());
        assertFalse(ApplicationController.getInstance().connectionIsBusy);
    }

    @Test
    public void authFailureAndUnknownErrorResetTheButton() throws Exception {
        openConnect(CONFIG);
        // With an empty VPN password the connection is expected to fail authentication: the button
        // resets, a toast and a notification name the city, and the failure count reaches 1.
        ApplicationController.getInstance().setVPNCredentials(new VPNCredentials("alice", ""));
        tap();
        assertEquals(main.getString(R.string.connect_button), button.getText());
        assertEquals("Connection to Amsterdam, Netherlands failed\nAuthentication failure", ShadowToast.getTextOfLatestToast());
        assertEquals("Authentication failed on Amsterdam, Netherlands", notificationText());
        assertEquals(1, ApplicationController.authFailedCount);

        // Status 4 is expected to reset the button and log an UnknownVPNError event as the latest
        // Answers message.
        main.reportStatus(4);
        assertEquals(main.getString(R.string.connect_button), button.getText());
        assertTrue(ShadowLog.getLogsForTag("Answers").get(ShadowLog.getLogsForTag("Answers").size() - 1).msg.startsWith("UnknownVPNError"));
    }

    @Test
    public void logoutDisconnects() throws Exception {
        openConnect(CONFIG);
        connect();
        HomeTest.clickDrawerItem(main, "Logout");
        assertNull(Host.vpnService().getManagement());
        assertEquals(main.getString(R.string.connect_button), button.getText());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void durationLabelCountsFromTheStoredStart() throws Exception {
        openConnect(CONFIG);
        // 3,720,000 ms is 62 minutes, so a start stored that long ago gives 01:02 followed by
        // seconds from 00 to 59 while the test runs.
        String start = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(new Date(System.currentTimeMillis() - 3720000));
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("durationStart", start).commit();
        connect();
        assertTrue(text(R.id.lblDuration).matches("Duration: 01:02:[0-5][0-9]"));
    }

    @Test
    public void networkLossPausesAndTheSameNetworkResumes() throws Exception {
        openConnect(CONFIG);
        connect();
        // The polling thread compares with the network of its last poll, one every 500 ms.
        Thread.sleep(1000);
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Losing the network pauses the tunnel with a notification, while connectionIsBusy stays
        // true.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(waitFor(() -> main.getString(R.string.vpn_paused_check_internet).equals(notificationText())));
        assertTrue(ApplicationController.getInstance().connectionIsBusy);

        // Restoring the same NetworkInfo object resumes: the notification and the button return to
        // connected.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertTrue(waitFor(() -> "Connected to Amsterdam, Netherlands".equals(notificationText())));
        assertEquals(main.getString(R.string.disconnect_button), button.getText());

        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(waitFor(() -> main.getString(R.string.vpn_paused_check_internet).equals(notificationText())));
        // Coming back on a different network, a new Wi-Fi NetworkInfo, is expected to end the
        // connection instead of resuming it.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(waitFor(() -> button.getText().equals(main.getString(R.string.connect_button))));
        assertNull(Host.vpnService().getManagement());

        // After the activity is destroyed, a network loss and two polls must still leave the
        // button enabled.
        controller.pause().stop().destroy();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Thread.sleep(1000);
        idle();
        assertTrue(button.isEnabled());
    }

    @Test
    public void choosingAnotherCityWhileConnectedAsksFirst() throws Exception {
        openConnect(CONFIG);
        connect();
        ServersActivity servers = (ServersActivity) start(new Intent(main, ServersActivity.class));
        City frankfurt = city("Frankfurt", "Germany", CONFIG);
        frankfurt.setAddress("192.0.2.12");
        // The added Frankfurt is expected at position 0 of the free list, and notifyDataChange
        // redraws that page before the click.
        ApplicationController.getFreeCities().add(frankfurt);
        servers.adapter.notifyDataChange(ApplicationController.ServerType.Free);
        ListView list = servers.adapter.getItem(0).getView().findViewById(R.id.listView);
        list.performItemClick(null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Frankfurt"));
        // Confirming disconnects the current tunnel, saves Frankfurt and starts MainActivity;
        // delivering that intent to the existing activity makes it show the new city.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(main.getString(R.string.connect_button), button.getText());
        assertNull(Host.vpnService().getManagement());
        assertEquals("Frankfurt", ApplicationController.getInstance().getSavedServer().getName());
        Intent intent = shadowOf(servers).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        controller.pause().stop().newIntent(intent).restart().resume();
        assertEquals("Frankfurt", text(R.id.lblCity));
    }

    @Test
    public void connectionTypeFollowsTheTwoFlags() {
        // The Mobile and Wi-Fi flags map to Mobile, Wifi or Both, and the constructor taking true
        // gives None.
        assertEquals(ConnectionType.Mobile, new APICommunicator.Connection().mobileActive(true).getConnectionType());
        assertEquals(ConnectionType.Wifi, new APICommunicator.Connection().wifiActive(true).getConnectionType());
        assertEquals(ConnectionType.Both, new APICommunicator.Connection().wifiActive(true).mobileActive(true).getConnectionType());
        assertEquals(ConnectionType.None, new APICommunicator.Connection(true).getConnectionType());
    }
}
