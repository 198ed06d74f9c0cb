package com.meldelin;

/**
 * The user name and password that the VPN server takes. Empty when none are stored.
 */
public class VPNCredentials {

    private String username;
    private String password;

    public VPNCredentials() {
        this("", "");
    }

    public VPNCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
