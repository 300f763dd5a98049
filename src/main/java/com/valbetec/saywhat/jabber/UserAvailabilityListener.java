/*
 * Reports a user's availability as an int for a client, or the lookup error.
 */
package com.valbetec.saywhat.jabber;

public interface UserAvailabilityListener {
    void onUserAvailabilityReceived(JabberClient jabberClient, int availability);
    void onError(JabberClient jabberClient, Exception ex);
}
