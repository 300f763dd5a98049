/*
 * Shared command name constants; each string value spells its own field name.
 */
package com.valbetec.saywhat.jabber;

public interface Commands {
    String NEW_USER = "NEW_USER";
    String INCOMING_CALL = "INCOMING_CALL";
}
