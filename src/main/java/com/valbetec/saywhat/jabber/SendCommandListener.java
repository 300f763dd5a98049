/*
 * Reports that a command went out on a client, or the error that stopped it.
 */
package com.valbetec.saywhat.jabber;

public interface SendCommandListener {
    void onCommandeSent(JabberClient jabberClient);
    void onError(JabberClient jabberClient, Exception ex);
}
