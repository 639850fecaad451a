/*
 * Immutable event carrying one flag, set at construction, that tells whether the network is
 * available.
 */
package com.drabetro.tracker.event;

public class NetworkStateChangedEvent {

    private boolean isNetworkAvailable;

    public NetworkStateChangedEvent(boolean isNetworkAvailable) {
        this.isNetworkAvailable = isNetworkAvailable;
    }

    public boolean isNetworkAvailable() {
        return isNetworkAvailable;
    }
}
