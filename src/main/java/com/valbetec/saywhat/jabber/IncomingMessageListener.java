/*
 * Receives a chat message and its sender, along with the JabberClient the call passes.
 */
package com.valbetec.saywhat.jabber;

import com.valbetec.saywhat.phone.ChatMessage;

public interface IncomingMessageListener {
    void onIncomingMessageReceive(JabberClient jabberClient, String from, ChatMessage message);
}
