/*
 * Reports a new account's client and account details, or the exception that stopped registration.
 */
package com.valbetec.saywhat.jabber;

import com.valbetec.saywhat.model.AccountInfo;

public interface RegistrationListener {
    void onRegistered(JabberClient jabberClient, AccountInfo accountInfo);
    void onRegistrationError(Exception ex);
}
