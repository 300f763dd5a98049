/*
 * Broadcasts Facebook login and logout outcomes to listeners held in two static lists. Callers
 * register through the add methods and unregister through the remove methods. The four on methods
 * call every listener registered at that moment, in the order they were registered. The lists are
 * static, so one registration is shared by the whole process until it is removed.
 */
package com.valbetec.saywhat.facebook;

import java.util.LinkedList;

/**
 * Tells the registered listeners that a Facebook login or logout happened.
 */
public class SessionEvents {

	private static final LinkedList<AuthListener> mAuthListeners = new LinkedList<AuthListener>();
	private static final LinkedList<LogoutListener> mLogoutListeners = new LinkedList<LogoutListener>();

	/**
	 * A listener that is registered already stays registered once.
	 */
	public static void addAuthListener(AuthListener listener) {
		// Equality is checked with contains, so a listener that is equal to one already in the
		// list is not added again and is called only once for each event.
		if (!mAuthListeners.contains(listener)) {
			mAuthListeners.add(listener);
		}
	}

	public static void addLogoutListener(LogoutListener listener) {
		if (!mLogoutListeners.contains(listener)) {
			mLogoutListeners.add(listener);
		}
	}

	public static void removeAuthListener(AuthListener listener) {
		// Removing a listener that was never added leaves the list unchanged.
		mAuthListeners.remove(listener);
	}

	public static void removeLogoutListener(LogoutListener listener) {
		mLogoutListeners.remove(listener);
	}

	public static void onLoginSuccess() {
		// The loop runs over a copy of the list, so a listener can remove itself, or add another
		// listener, inside its callback without breaking the iteration; a listener added during
		// the loop is not called until the next event.
		for (AuthListener listener : new LinkedList<AuthListener>(mAuthListeners)) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : new LinkedList<AuthListener>(mAuthListeners)) {
			listener.onAuthFail(error);
		}
	}

	public static void onLogoutBegin() {
		for (LogoutListener listener : new LinkedList<LogoutListener>(mLogoutListeners)) {
			listener.onLogoutBegin();
		}
	}

	public static void onLogoutFinish() {
		for (LogoutListener listener : new LinkedList<LogoutListener>(mLogoutListeners)) {
			listener.onLogoutFinish();
		}
	}

	public interface AuthListener {

		void onAuthSucceed();

		void onAuthFail(String error);
	}

	public interface LogoutListener {

		void onLogoutBegin();

		void onLogoutFinish();
	}
}
