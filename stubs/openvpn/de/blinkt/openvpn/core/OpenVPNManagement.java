/*
 * Stand-in for the OpenVPN library's management interface, which no registry serves.
 */
package de.blinkt.openvpn.core;

public interface OpenVPNManagement {

    enum pauseReason {
        noNetwork
    }

    boolean stopVPN(boolean replaceConnection);

    void pause(pauseReason reason);

    void resume();
}
