/*
 * Callback the server list fragments invoke with the tapped city.
 */
package com.meldelin;

public interface OnServerSelectedListener {
    void selectedServer(City city);
}
