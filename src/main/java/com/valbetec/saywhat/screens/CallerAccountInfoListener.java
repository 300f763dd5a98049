/*
 * Receives account info that was fetched on behalf of a CallerActivity, stores it on the activity
 * and in the shared AccountInfoCache, then redraws the activity unless it is finishing. Null
 * results and lookup errors change nothing.
 */
package com.valbetec.saywhat.screens;

import com.valbetec.saywhat.jabber.AccountInfoListener;
import com.valbetec.saywhat.model.AccountInfo;
import com.valbetec.saywhat.util.AccountInfoCache;

class CallerAccountInfoListener implements AccountInfoListener {

	final CallerActivity activity;

	CallerAccountInfoListener(CallerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAccountInfoRetrieved(AccountInfo accountInfo) {
		if (accountInfo != null) {
			activity.mAccountInfo = accountInfo;

			AccountInfoCache infoCache = AccountInfoCache.getInstance();
			infoCache.addAccountInfo(activity.getApplicationContext(), accountInfo);

			if (!activity.isFinishing()) {
				activity.setupUI();
			}
		}
	}

	@Override
	public void onAccountInfoRetrieveError(Exception e) {

	}
}
