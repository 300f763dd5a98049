/*
 * Adapts the server's account-info callback to AccountInfoCache's listener. A result is queued for
 * caching, merged with the address book and reported with fromCache false. A null result or an
 * error is reported as null.
 */
package com.valbetec.saywhat.util;

import android.content.Context;

import com.valbetec.saywhat.jabber.AccountInfoListener;
import com.valbetec.saywhat.model.AccountInfo;

class JabberAccountInfoListener implements AccountInfoListener {
    final AccountInfoCache accountInfoCache;
    
	private final AccountInfoCache.AccountInfoListener listener;
	private final Context context;
	
	JabberAccountInfoListener(AccountInfoCache accountInfoCache, AccountInfoCache.AccountInfoListener listener, Context context) {
		this.accountInfoCache = accountInfoCache;
		this.listener = listener;
		this.context = context;
	}

	@Override
	public void onAccountInfoRetrieved(AccountInfo accountInfo) {
		if (accountInfo == null) {
			listener.onAccountInfoRetrieved(null, false);
		} else {
			accountInfoCache.addAccountInfo(context, accountInfo);
			accountInfo = accountInfoCache.updateFromContacts(context, accountInfo);
			listener.onAccountInfoRetrieved(accountInfo, false);
		}
	}

	@Override
	public void onAccountInfoRetrieveError(Exception e) {
		// The exception is not passed on, so the listener only sees a null result.
		listener.onAccountInfoRetrieved(null, false);
	}
}
