/*
 * Receives a command string together with the sender it came from.
 */
package com.valbetec.saywhat.jabber;

public interface IncomingCommandListener {
    void onIncomingCommandReceive(String command, String from);
}
