package com.valbetec.saywhat.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import com.valbetec.saywhat.R;
import com.valbetec.saywhat.app.Consts;
import com.valbetec.saywhat.model.AccountInfo;
import com.valbetec.saywhat.screens.InnerCallerActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * General purpose phone utility class. Do not instantiate.
 * 
 */
public final class PhoneUtils {

	private static final String TAG = "SayWhatPhoneUtils";

	public interface ContactInfoListener {
		void onContactInfoRetrieved(AccountInfo contactInfo);
	}

	/**
	 * Initiates a phone call. Explicitly targets the system dialer app rather
	 * than just calling {@link Context#startActivity(Intent) startActivity()}
	 * to ensure the dialer is used, not our own. If exactly one system dialer
	 * is found it is used, otherwise the system decides. The call will be
	 * started on a new task.
	 * 
	 * @param context
	 *            The {@code Context} to start the activity from.
	 * @param phoneNumUri
	 *            The phone number URI to call to.
	 */
	public static void call(Context context, Uri phoneNumUri) {
		final boolean DEBUG = Log.DEBUG;

		if (DEBUG)
			Log.d(TAG, "Calling to " + phoneNumUri.toString());

		Intent ci = new Intent(Intent.ACTION_CALL, phoneNumUri);
		// FLAG_ACTIVITY_NEW_TASK lets any Context start the call, including a non-Activity one
		// such as the application context.
		ci.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Only activities that match the default category are listed, which is the same set
		// startActivity would choose from.
		List<ResolveInfo> activitiesKnownToCall = context.getPackageManager().queryIntentActivities(ci,
				PackageManager.MATCH_DEFAULT_ONLY);

		String foundPkg = null;

		if (DEBUG)
			Log.d(TAG, "Looking for system dialer...");

		if (!activitiesKnownToCall.isEmpty()) {
			for (ResolveInfo ri : activitiesKnownToCall) {
				// An activity counts as a system dialer only when its application has FLAG_SYSTEM.
				// Non-system handlers never get pinned.
				if ((ri.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
					if (foundPkg != null) {
						// This is the second system dialer we've found. Bail
						// out and let the system decide which to use.
						ci.setPackage(null);
						break;
					}
					ActivityInfo ai = ri.activityInfo;

					if (DEBUG)
						Log.d(TAG, "Found system dialer: " + ai.applicationInfo.packageName + " / " + ai.name);

					foundPkg = ai.applicationInfo.packageName;
					// Pinning the package sends the call straight to that dialer instead of
					// offering a chooser.
					ci.setPackage(foundPkg);
				}
			}
		}
		if (DEBUG)
			Log.d(TAG, "Calling...");

		// Marks the intent as one this class started.
		ci.putExtra(Consts.EXTRA_SAYWHAT_CALLING, true);

		context.startActivity(ci);
	}

	/**
	 * Initiates a SayWhat call.
	 * 
	 * @param context
	 *            The {@code Context} to start the activity from.
	 * @param phoneNumUri
	 *            The phone number URI to call to.
	 */
	public static void callSayWhat(Context context, Uri phoneNumUri) {
		final boolean DEBUG = Log.DEBUG;

		if (DEBUG)
			Log.d(TAG, "callSayWhat; phoneNumUri: " + phoneNumUri);

		// The explicit component means InnerCallerActivity always handles this call, never a
		// system dialer. No NEW_TASK flag is set, so context should be an Activity.
		Intent ci = new Intent(context, InnerCallerActivity.class);
		ci.setAction(Intent.ACTION_CALL);
		ci.setData(phoneNumUri);
		context.startActivity(ci);
	}

	/**
	 * Play notification sound
	 */
	public static void playNotification(Context context) {
		// Returns silently when no default notification sound or playable ringtone exists.
		Uri ringNotif = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		if (ringNotif == null) {
			if (Log.DEBUG) {
				Log.d(TAG, "ringNotif is null");
			}
			return;
		}
		Ringtone r = RingtoneManager.getRingtone(context, ringNotif);
		if (r == null) {
			if (Log.DEBUG) {
				Log.d(TAG, "r is null");
			}
			return;
		}
		r.play();
		if (Log.DEBUG) {
			Log.d(TAG, "played notification");
		}

	}

	/**
	 * Looks up the contact off the main thread and hands the result, which may be null, to
	 * listener on the main thread. An empty phone makes the background lookup throw.
	 */
	public static void executeContactTask(final Context context, final String phone, final ContactInfoListener listener) {

		if (Log.DEBUG) {
			Log.d(TAG, "executeContactTask: phone=" + phone);
		}

		new AsyncTask<Void, Void, AccountInfo>() {
			@Override
			protected AccountInfo doInBackground(Void... params) {
				return getAccountInfoFromBookContact(context, phone);
			}

			@Override
			protected void onPostExecute(AccountInfo result) {
				listener.onContactInfoRetrieved(result);
			}

		}.execute();

	}

	/**
	 * Search for specified contact in the book. If found returns
	 * {@link AccountInfo} object, {@code null} otherwise.
	 * 
	 * <b>Action Perform</b>: Queries content provider for the specified contact.
	 */
	public static AccountInfo getAccountInfoFromBookContact(Context context, final String user) {
		final boolean DEBUG = Log.DEBUG;

		if (TextUtils.isEmpty(user)) {
			throw new IllegalArgumentException("user is empty");
		}

		if (DEBUG) {
			Log.d(TAG, "getAccountInfoFromBookContact: user=" + user);
		}

		// Encoding keeps characters such as '+', '#' or '/' from changing the URI path.
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(user));

		// Column order matters: index 0 is read as the name, and loadContactPhoto reads 2 as the
		// contact ID and 3 as the photo ID.
		String[] projection = new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup.NUMBER, PhoneLookup._ID, PhoneLookup.PHOTO_ID };

		Cursor contactCursor = context.getContentResolver().query(uri, //
				projection, null, null, null);

		try {
			// When several contacts share the number, only the first row is used.
			if (contactCursor.moveToFirst()) {
				AccountInfo account = convertCursorToAccountInfo(contactCursor, context, user);
				if (account == null) {
					if (DEBUG) {
						Log.d(TAG, "... getAccountInfoFromBookContact: account=null");
					}
					return null;
				}
				if (DEBUG) {
					Log.d(TAG, "... getAccountInfoFromBookContact: retrieved AccountInfo: " + account.getPhoneNum().toString());
				}
				return account;
			} else {
				if (DEBUG) {
					Log.d(TAG, "... getAccountInfoFromBookContact: account=null");
				}
				return null; // no contacts found
			}
		} finally {
			// The cursor is closed on every return path, including the early null returns.
			contactCursor.close();
		}

	}

	/**
	 * Creates {@link AccountInfo} from {@link Cursor}.
	 */
	private static AccountInfo convertCursorToAccountInfo(final Cursor cursor, final Context context, final String userName) {
		String displayName = cursor.getString(0);
		// A single-word name becomes the first name, with an empty last name.
		String[] firstLastName = getFirstLastName(displayName);

		String firstName = null;
		String lastName = null;

		if (firstLastName != null) {
			firstName = firstLastName[0];
			lastName = firstLastName[1];
		} else {
			firstName = displayName;
			lastName = "";
		}

		Bitmap userPic = loadContactPhoto(context.getContentResolver(), cursor);

		// The looked-up string becomes the account's number, not the stored NUMBER column. Any
		// leading plus is stripped by PhoneNumWrapper.
		return new AccountInfo(userName, new PhoneNumWrapper(userName), firstName, lastName, userPic);

	}

	/**
	 * Extracts first and last name from display name.
	 * 
	 * @param name
	 *            display name
	 * @return array of first and last name, {@code null} for a single word
	 */
	private static String[] getFirstLastName(final String name) {
		// Splits on single spaces. "Ann Marie Lee" gives { "Ann", "Marie Lee" }. A null name
		// throws.
		String[] names = name.split(" ");

		StringBuilder lastNameString = new StringBuilder();
		// If name consist of more than one word, the first is the first name
		// and the rest is the last name.
		if (names.length > 1) {
			for (int i = 1; i < names.length; i++) {
				if (i > 1) {
					lastNameString.append(' ');
				}
				lastNameString.append(names[i]);
			}
			String last = lastNameString.toString();
			String first = names[0];
			return new String[] { first, last };
		}
		return null;
	}

	/**
	 * Loads user picture from the contact. If no image, returns {@code null}.
	 * 
	 * <b>System Action</b>: Queries content provider for the contact picture.
	 * 
	 * @param cr
	 *            content resolver
	 * @param cursor
	 *            cursor with Contacts._ID, Contacts.PHOTO_ID
	 */
	private static Bitmap loadContactPhoto(final ContentResolver cr, final Cursor cursor) {
		long contactID = cursor.getLong(2);

		Bitmap bitmap = null;

		// Tries the contact's photo stream first, then falls back to the Data row named by
		// PHOTO_ID.
		InputStream inputStream = Contacts.openContactPhotoInputStream(cr, ContentUris.withAppendedId(Contacts.CONTENT_URI, contactID));
		if (inputStream == null) {
			byte[] byte_data = null;
			// A null PHOTO_ID reads as 0, which matches no Data row, so no bitmap results.
			long photoID = cursor.getLong(3);
			Uri puri = ContentUris.withAppendedId(Data.CONTENT_URI, photoID);
			Cursor cc = cr.query(puri, new String[] { Contacts.Photo.PHOTO }, null, null, null);
			try {
				if (cc.moveToFirst()) {
					byte_data = cc.getBlob(0);
				}
			} catch (Exception e) {
				// Blob read errors are swallowed, and the method then returns null.
				e.printStackTrace();
			} finally {
				cc.close();
			}
			if (byte_data != null) {
				// decodeByteArray returns null for data it cannot decode, so null also covers an
				// unreadable photo.
				bitmap = BitmapFactory.decodeByteArray(byte_data, 0, byte_data.length);

			}
		} else {
			try {
				bitmap = BitmapFactory.decodeStream(inputStream);
			} finally {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	/**
	 * Prepares message to send: "called to say" prefix, custom text and
	 * "sent via" suffix.
	 */
	public static String prepareCallWithMessage(final Resources res, final String customText) {
		String prefix = res.getString(R.string.sms_called_to_say);
		String sufix = res.getString(R.string.msg_sent_via);
		// Layout: the prefix, one space, the custom text, a blank line, then the suffix.
		return String.format("%s %s\n\n%s", prefix, customText, sufix);
	}

	/**
	 * Prepare message to send: "can you talk" text and "sent via" suffix.
	 */
	public static String prepareSendCanYouTalk(final Resources res) {
		String msg = res.getString(R.string.msg_can_you_talk);
		String sufix = res.getString(R.string.msg_sent_via);
		return String.format("%s\n\n%s", msg, sufix);
	}

	/**
	 * Prepares message to send: "called to say" prefix, given text and
	 * "sent via" suffix.
	 */
	public static String prepareCallWithIcon(final Resources res, final String msg) {
		String prefix = res.getString(R.string.sms_called_to_say);
		String sufix = res.getString(R.string.msg_sent_via);
		// Same layout as prepareCallWithMessage, with msg in place of the custom text.
		return String.format("%s %s\n\n%s", prefix, msg, sufix);
	}

	/**
	 * Prepare message to send. 
	 */
	public static String prepareRejectWithMessage(final Resources res, final String customText) {
		String sufix = res.getString(R.string.msg_sent_via);
		// There is no prefix here, only the custom text, a blank line and the suffix.
		return String.format("%s\n\n%s", customText, sufix);
	}

	// not instantiable
	private PhoneUtils() {
	}

}
