/*
 * Told when a JabberClient goes online or offline; JabberService's binder relays both.
 */
package com.valbetec.saywhat.jabber;

public interface JabberConnectivityListener {
    void onBecameOnline(JabberClient jabberClient);
    void onBecameOffline(JabberClient jabberClient);
}
