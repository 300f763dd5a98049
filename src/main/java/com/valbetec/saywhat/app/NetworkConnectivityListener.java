/*
 * Callback contract reporting a change in network connectivity as a boolean.
 */
package com.valbetec.saywhat.app;

public interface NetworkConnectivityListener {
    void onNetworkConnectivityChanged(boolean connected);
}
