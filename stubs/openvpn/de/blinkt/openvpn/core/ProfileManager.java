/*
 * Stand-in for the OpenVPN library's profile store, which no registry serves: it holds the
 * profiles the app adds, in memory, for the service to find by UUID.
 */
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {

    private static ProfileManager instance;
    private final Map<String, VpnProfile> profiles = new HashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUIDString(), profile);
    }

    static VpnProfile get(Context context, String uuid) {
        return getInstance(context).profiles.get(uuid);
    }

    /**
     * The library remembers the last connected profile to reconnect it after a restart; the
     * stand-in reconnects nothing, so there is nothing to forget.
     */
    public static void setConntectedVpnProfileDisconnected(Context context) {
    }
}
