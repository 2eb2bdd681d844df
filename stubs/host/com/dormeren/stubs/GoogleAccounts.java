/*
 * Stand-in for the phone's Google account authenticator (Robolectric shadow of AccountManager):
 * like the real one, it issues a new auth token when an app invalidates the token it was given.
 */
package com.dormeren.stubs;

import java.util.ArrayList;
import java.util.List;

import android.accounts.Account;
import android.accounts.AccountManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

@Implements(AccountManager.class)
public class GoogleAccounts extends ShadowAccountManager {

	private final List<Object[]> mIssued = new ArrayList<Object[]>();
	private int mSerial;

	@Override
	@Implementation
	protected synchronized void setAuthToken(Account account, String tokenType, String token) {
		super.setAuthToken(account, tokenType, token);
		mIssued.add(new Object[] { account, tokenType, token });
	}

	@Override
	@Implementation
	protected synchronized void invalidateAuthToken(String accountType, String token) {
		super.invalidateAuthToken(accountType, token);
		for (Object[] issued : new ArrayList<Object[]>(mIssued)) {
			Account account = (Account) issued[0];
			if (account.type.equals(accountType) && token.equals(issued[2])) {
				mIssued.remove(issued);
				// Stores a new token at once; the real AccountManager only drops the invalidated
				// one until its authenticator is asked again.
				setAuthToken(account, (String) issued[1], token.split("#")[0] + "#" + (++mSerial));
			}
		}
	}
}
