/*
 * Reports a finished login with its client, or the exception that stopped it.
 */
package com.valbetec.saywhat.jabber;

public interface LoginListener {
    void onLoggedIn(JabberClient jabberClient);
    void onLoginError(Exception ex);
}
