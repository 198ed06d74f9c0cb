/*
 * Stand-in for the OpenVPN library's profile, which no registry serves: the remote server that a
 * config names and the credentials the app puts on it.
 */
package de.blinkt.openvpn;

import java.util.UUID;

public class VpnProfile {

    public String mName;
    public String mUsername;
    public String mPassword;
    public String mServerName;

    private final UUID mUuid = UUID.randomUUID();

    public String getUUIDString() {
        return mUuid.toString();
    }
}
