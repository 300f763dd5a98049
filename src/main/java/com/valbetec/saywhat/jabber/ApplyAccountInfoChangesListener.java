/*
 * Reports that account detail changes were applied, or the exception that stopped them.
 */
package com.valbetec.saywhat.jabber;

public interface ApplyAccountInfoChangesListener {
    void onAccountInfoChangesApplied();
    void onApplyAccountInfoChangesError(Exception ex);
}
