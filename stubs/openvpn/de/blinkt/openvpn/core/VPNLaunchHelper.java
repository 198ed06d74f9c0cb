/*
 * Stand-in for the OpenVPN library's launcher, which no registry serves: it asks the system to
 * start OpenVPNService with the profile's UUID.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {

    public static void startOpenVpn(VpnProfile startprofile, Context context) {
        Intent startVPN = new Intent(context, OpenVPNService.class);
        startVPN.putExtra(OpenVPNService.EXTRA_PROFILE_UUID, startprofile.getUUIDString());
        context.startService(startVPN);
    }
}
