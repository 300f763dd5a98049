/*
 * Caches account info as serialized files, one per user name, in an 'ac' folder under the internal
 * or external cache directory, behind one shared instance. Writes run on an AsyncTask, reads can
 * be synchronous or asynchronous, and one lock keeps a file read and a file write from
 * overlapping. A miss in the asynchronous lookup falls through to the JabberClient, whose answer
 * JabberAccountInfoListener stores back here.
 */
package com.valbetec.saywhat.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.valbetec.saywhat.app.SayWhatApp;
import com.valbetec.saywhat.db.CallLogsDb;
import com.valbetec.saywhat.jabber.JabberClient;
import com.valbetec.saywhat.model.AccountInfo;
import com.valbetec.saywhat.model.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class AccountInfoCache {
	private static final AccountInfoCache INSTANCE = new AccountInfoCache();

	/**
	 * Public and mutable. When true, files go to the external cache directory and caching needs
	 * mounted external storage.
	 */
	public static boolean USE_EXTERNAL_CACHE = false;

	private final Object mLockObject = new Object();
	
	
	public interface AccountInfoListener {
		/**
		 * @param accountInfo null if no account info could be retrieved
		 * @param fromCache is passed account info from cache. True - from cache, False - downloaded from the server.
		 */
		void onAccountInfoRetrieved(AccountInfo accountInfo, boolean fromCache);
	}

	public static AccountInfoCache getInstance() {
		return INSTANCE;
	}

	private boolean isCacheAvailable() {
		return USE_EXTERNAL_CACHE == false || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	private File getCacheDir(Context context) {
		return USE_EXTERNAL_CACHE ? context.getExternalCacheDir() : context.getCacheDir();
	}

	/**
	 * Returns the file only if its canonical path lies inside dir. A name such as '../x', a name
	 * that resolves to dir itself, or an IOException gives null.
	 */
	private static File resolveCacheFile(File dir, String name) {
		File file = new File(dir, name);
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			if (!path.startsWith(base + File.separator)) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		return file;
	}
	
	/**
	 * Also records the user's name in the call-log database when that database exists. The return
	 * value true only means the write was queued, not that the file was written.
	 */
	public boolean addAccountInfo(Context context, AccountInfo accountInfo) {
		CallLogsDb callLogsDb = SayWhatApp.getInstance().getCallLogsDb();
		if (callLogsDb != null) {
			User u = new User(accountInfo.getPhoneNum().toString(), accountInfo.getFirstName(), accountInfo.getLastName());
			callLogsDb.updateUser(u);
		}
		return addAccountInfo(getCacheDir(context), accountInfo);
	}
	
	private boolean addAccountInfo(final File cacheDir, final AccountInfo accountInfo) {
		if (!isCacheAvailable()) {
			return false;
		}
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Storage is checked again because it may become unmounted between queueing the
				// task and running it.
				if (isCacheAvailable()) {
					if (cacheDir != null) {
						File accountInfoDir = new File(cacheDir, "ac");
						if (!accountInfoDir.exists()) {
							accountInfoDir.mkdirs();
						}
						// The file is named by getUserName, which is the same key
						// getAccountInfo(context, user) reads back.
						File userInfoFile = resolveCacheFile(accountInfoDir, accountInfo.getUserName());
						if (userInfoFile == null) {
							return null;
						}
						synchronized (mLockObject) {
							FileOutputStream fos = null;
							try {
								fos = new FileOutputStream(userInfoFile);
								ObjectOutputStream oos = new ObjectOutputStream(fos);
								oos.writeObject(accountInfo);
								oos.flush();
								oos.close();

							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								if (fos != null) {
									try {
										fos.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
				return null;
			}
		};
		task.execute();
		return true;
	}

	public AccountInfo getAccountInfo(Context context, String user) {
		if (isCacheAvailable()) {
			File cacheDir = getCacheDir(context);
			if (cacheDir != null) {
				File accountInfoDir = new File(cacheDir, "ac");
				File userInfoFile = resolveCacheFile(accountInfoDir, user);
				if (userInfoFile != null && userInfoFile.exists()) {
					synchronized (mLockObject) {
						FileInputStream fis = null;
						try {
							fis = new FileInputStream(userInfoFile);
							ObjectInputStream ois = new ObjectInputStream(fis);
							// Any failure, including a corrupt file or updateFromContacts throwing
							// on an empty phone number, is printed and ends in null.
							return updateFromContacts(context, (AccountInfo) ois.readObject());

						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (fis != null) {
								try {
									fis.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
		return null;
	}

	public void getAccountInfo(final Context context, final String user, final JabberClient client,
			final AccountInfoListener listener) {
		if (isCacheAvailable()) {
			AsyncTask<Void, Void, AccountInfo> task = new AsyncTask<Void, Void, AccountInfo>() {

				@Override
				protected AccountInfo doInBackground(Void... params) {
					return getAccountInfo(context, user);
				}

				@Override
				protected void onPostExecute(AccountInfo result) {
					if (result == null) {
//						result == null - нужно идти на сервер
						if (client == null) {
							listener.onAccountInfoRetrieved(null, false);
						} else {
							JabberAccountInfoListener l = new JabberAccountInfoListener(AccountInfoCache.this, listener, context);
							client.getAccountInfo(user, l);
						}
					}
					else {
						listener.onAccountInfoRetrieved(result, true);
					}
				}
			};
			task.execute();
		} else {
			// Without a usable cache, no file is read and the server is asked straight away.
			if (client == null) {
				listener.onAccountInfoRetrieved(null, false);
			}
			else {
				JabberAccountInfoListener l = new JabberAccountInfoListener(this, listener, context);
				client.getAccountInfo(user, l);
			}
		}
	}
	
	final AccountInfo updateFromContacts(Context context, AccountInfo accountInfo) {
		String phoneNum = accountInfo.getPhoneNum().toString();
		// Address-book data wins. The first and last names are replaced only if the contact has a
		// non-empty first name, and the avatar only if the contact has one. An empty phone number
		// throws IllegalStateException.
		if (!TextUtils.isEmpty(phoneNum)) {
			AccountInfo contactInfo = PhoneUtils.getAccountInfoFromBookContact(context, phoneNum);
			if (contactInfo != null) {
				if (!TextUtils.isEmpty(contactInfo.getFirstName())) {
					accountInfo.setFirstName(contactInfo.getFirstName());
					accountInfo.setLastName(contactInfo.getLastName());
				}
				if (contactInfo.getAvatar() != null) {
					accountInfo.setAvatar(contactInfo.getAvatar());
				}
			}
		} else {
			throw new IllegalStateException();
		}
		return accountInfo;
	}
}
