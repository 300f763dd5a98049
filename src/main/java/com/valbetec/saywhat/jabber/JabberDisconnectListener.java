/*
 * Called by JabberService's binder after it enters STATE_DISCONNECTED, just before its listeners
 * are cleared.
 */
package com.valbetec.saywhat.jabber;

public interface JabberDisconnectListener {
    void onDisconnected();
}
