/*
 * Receives either retrieved account details or the exception that stopped retrieval.
 */
package com.valbetec.saywhat.jabber;

import com.valbetec.saywhat.model.AccountInfo;

public interface AccountInfoListener {
    void onAccountInfoRetrieved(AccountInfo accountInfo);
    void onAccountInfoRetrieveError(Exception ex);
}
