/*
 * Stand-in for the OpenVPN library's service, which no registry serves. The tunnel itself is a
 * device and is not built here: a start with a profile that ProfileManager holds reports
 * connecting and then connected through VpnStatus, or authentication failed when the profile has
 * no user name or password; its management reports the states that stop, pause and resume lead to.
 */
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService extends Service {

    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";

    private final IBinder mBinder = new LocalBinder();
    private OpenVPNManagement mManagement;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public OpenVPNManagement getManagement() {
        return mManagement;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = intent == null ? null : ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
        if (profile == null) {
            return START_NOT_STICKY;
        }
        VpnStatus.updateStateString("CONNECTING", profile.mServerName, 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTING);
        if (isEmpty(profile.mUsername) || isEmpty(profile.mPassword)) {
            VpnStatus.updateStateString("AUTH_FAILED", profile.mServerName, 0, VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED);
            return START_NOT_STICKY;
        }
        mManagement = new Tunnel();
        VpnStatus.updateStateString("CONNECTED", profile.mServerName, 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        return START_NOT_STICKY;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private class Tunnel implements OpenVPNManagement {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            mManagement = null;
            VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            return true;
        }

        @Override
        public void pause(pauseReason reason) {
            VpnStatus.updateStateString("NONETWORK", reason.name(), 0, VpnStatus.ConnectionStatus.LEVEL_VPNPAUSED);
        }

        @Override
        public void resume() {
            VpnStatus.updateStateString("CONNECTED", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        }
    }
}
