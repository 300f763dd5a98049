/*
 * Reports only failures to send a message; there is no success callback.
 */
package com.valbetec.saywhat.jabber;

public interface SendMessageListener {
    void onError(JabberClient jabberClient, Exception ex);
}
