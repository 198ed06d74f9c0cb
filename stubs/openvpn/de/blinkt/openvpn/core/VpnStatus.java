/*
 * Stand-in for the OpenVPN library's status hub, which no registry serves. It joins the library
 * to the app: each state change, and each reportState(), calls the registered MainActivity's
 * setConnectionState and reportStatus on its UI thread with the current level and its code
 * (0 disconnected, 1 connected, 2 connecting, paused or waiting for the user, 3 authentication
 * failed).
 */
package de.blinkt.openvpn.core;

import android.util.Log;

import com.meldelin.MainActivity;

public class VpnStatus {

    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_VPNPAUSED,
        LEVEL_CONNECTING,
        LEVEL_NOTCONNECTED,
        LEVEL_AUTH_FAILED,
        LEVEL_WAITING_FOR_USER_INPUT
    }

    private static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static MainActivity statusActivity;

    public static synchronized void registerStatusActivity(MainActivity activity) {
        statusActivity = activity;
    }

    public static synchronized void updateStateString(String state, String msg, int resid, ConnectionStatus level) {
        Log.i("VpnStatus", state + " " + msg);
        mLastLevel = level;
        reportState();
    }

    public static synchronized void reportState() {
        final MainActivity activity = statusActivity;
        final ConnectionStatus level = mLastLevel;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.setConnectionState(level);
                activity.reportStatus(statusCode(level));
            }
        });
    }

    private static int statusCode(ConnectionStatus level) {
        switch (level) {
            case LEVEL_NOTCONNECTED:
                return 0;
            case LEVEL_CONNECTED:
                return 1;
            case LEVEL_AUTH_FAILED:
                return 3;
            default:
                return 2;
        }
    }

    public static void logError(int resid) {
        Log.e("VpnStatus", "Error " + resid);
    }
}
