/*
 * Runs one step of a multi-step tutorial on top of the inherited caller screen by inflating one
 * layout from STEP_LAYOUTS over the root_wrapper frame. Each step is its own activity instance.
 * Moving forward or back starts a fresh instance and finishes the current one, passing the shown
 * contact and the gallery selection along as intent extras. When no contact is passed in, it comes
 * from the call log, or failing that from the user's own number.
 */
package com.valbetec.saywhat.screens;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valbetec.saywhat.R;
import com.valbetec.saywhat.app.SayWhatApp;
import com.valbetec.saywhat.model.AccountInfo;
import com.valbetec.saywhat.util.Helper;
import com.valbetec.saywhat.util.PhoneNumWrapper;

public class TutorialStepActivity extends CallerActivity {
	/**
	 * Layouts in step order. The STEP_NUM extra indexes this array, and its length decides when
	 * goNext leaves for InCallTutorialActivity.
	 */
	private static final int[] STEP_LAYOUTS = { R.layout.tutorial_0, R.layout.tutorial_1, R.layout.tutorial_2, R.layout.tutorial_2_1,
			R.layout.tutorial_3 };
	
	private static final String EXTRA_ACCOUNT_INFO = "ACCOUNT_INFO";
	private static final String EXTRA_USER_SEL = "USER_SEL";
	private static final String EXTRA_STEP_NUM = "STEP_NUM";
	
	private int mStepNum;
	
	private View mTutorialView;
	
	private AccountInfo mAccountInfo;
	private UserSelection mUserSelection;
	
	
	@Override
	protected AccountInfo getLastCallAccountInfo() {
		return mAccountInfo;
	}
	
	@Override
	public boolean isTutorial() {
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent i = getIntent();
		// Extras are read and defaults filled before super.onCreate, so both fields are already
		// set if the superclass uses them while creating the screen.
		mStepNum = i.getIntExtra(EXTRA_STEP_NUM, 0);
		mAccountInfo = i.getParcelableExtra(EXTRA_ACCOUNT_INFO);
		mUserSelection = i.getParcelableExtra(EXTRA_USER_SEL);
		if (mAccountInfo == null) {
			// If no contact was passed, fall back to the call log. If that yields nothing, use the
			// user's own number with an empty last name and no photo.
			mAccountInfo = findLastCallingContact();
			if (mAccountInfo == null) {
				String ownPhoneNum = SayWhatApp.getInstance().getProfile().getPhoneNum().toString();
				mAccountInfo = new AccountInfo(ownPhoneNum, new PhoneNumWrapper(ownPhoneNum), ownPhoneNum, "", null);
			}
		}
		if (mUserSelection == null) {
			mUserSelection = new UserSelection();
		}
		super.onCreate(savedInstanceState);
		// The superclass may have finished the activity during onCreate, so the overlay and
		// gallery state are applied only while it is still alive.
		if (!isFinishing()) {
			FrameLayout rootWrapper = (FrameLayout)findViewById(R.id.root_wrapper);
			mTutorialView = getLayoutInflater().inflate(STEP_LAYOUTS[mStepNum], null);
			rootWrapper.addView(mTutorialView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			
			// Restores the selection captured by prepareUserSelection on the previous step. An
			// icon or message index of -1 means nothing was chosen, so those calls are skipped.
			mGallery.setSelection(mUserSelection.mSelectedCategoryIndex, true);
			if (mUserSelection.mSelectedIconIndex >= 0) {
				mGallery.setSelectedIcontAtIndex(mUserSelection.mSelectedIconIndex);
			}
			if (mUserSelection.mSelectedMessageIndex >= 0) {
				mGallery.setSelectedMessagePosition(mUserSelection.mSelectedMessageIndex);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// The back key just closes the tutorial, with no step back and no slide animation, unlike
		// goBack.
		finish();
	}
	
	public void goBack(View v) {
		// From step 0 there is no earlier step, so the tutorial simply closes with the same slide
		// animation.
		if (mStepNum > 0) {
			prepareUserSelection();
			Intent i = new Intent(this, TutorialStepActivity.class);
			i.putExtra(EXTRA_STEP_NUM, mStepNum - 1);
			// The cast picks the Parcelable overload of putExtra.
			i.putExtra(EXTRA_ACCOUNT_INFO, (Parcelable) mAccountInfo);
			i.putExtra(EXTRA_USER_SEL, mUserSelection);
			startActivity(i);
			finish();
			// overridePendingTransition is called right after startActivity and finish so that the
			// switch uses the slide animation.
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
		else {
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}
	
	public void onNextClick() {
		
	}
	@Override
	@SuppressWarnings("deprecation")
	public void onCallClick(View v) {
		// Leaves the tutorial for the system contacts list and closes it with a fade.
		Intent intent = new Intent(Intent.ACTION_VIEW, android.provider.ContactsContract.Contacts.CONTENT_URI);
		startActivity(intent);
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	@Override
	public void onCanYouTalkClick(View v) {
		
	}
	
	@SuppressWarnings("deprecation")
	public void goNext(View v) {
		// With five layouts, steps 0 to 3 advance; for example, mStepNum 3 starts a new instance
		// with STEP_NUM 4. Step 4 is the last and moves on to InCallTutorialActivity.
		if (mStepNum < STEP_LAYOUTS.length - 1) {
			prepareUserSelection();
			Intent i = new Intent(this, TutorialStepActivity.class);
			i.putExtra(EXTRA_STEP_NUM, mStepNum + 1);
			i.putExtra(EXTRA_ACCOUNT_INFO, (Parcelable) mAccountInfo);
			i.putExtra(EXTRA_USER_SEL, mUserSelection);
			startActivity(i);
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
		else {
			// Only step number 0 is passed on. The contact and the gallery selection are not
			// carried into the in-call tutorial.
			Intent intent = new Intent(this, InCallTutorialActivity.class);
			intent.putExtra(EXTRA_STEP_NUM, 0);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}
	
	private void prepareUserSelection() {
		// Copies the three gallery positions into mUserSelection, which is then put into the next
		// step's intent.
		mUserSelection.mSelectedCategoryIndex = mGallery.getSelectedItemPosition();
		mUserSelection.mSelectedIconIndex = mGallery.getSelectedIconIndex();
		mUserSelection.mSelectedMessageIndex = mGallery.getSelectedMessagePosition();
	}
	
	/**
	 * Returns most recent calling contact.
	 */
	private AccountInfo findLastCallingContact() {
		// Walks the call log newest first and looks up each number among the contacts. It returns
		// the first match whose number Helper.normalizePhoneNum accepts, with its name and photo.
		// A name is split at its first space, so 'A B C' gives first name 'A' and last name 'B C'.
		// If no entry matches a contact, the newest number is used as both number and name.
		String sortCriterium = android.provider.CallLog.Calls.DATE  + " DESC";
		String[] projection = { android.provider.CallLog.Calls.NUMBER };
		Cursor c = getContentResolver().query(android.provider.CallLog.Calls.CONTENT_URI, projection, null, null, sortCriterium);
		try {
			if (c != null && c.moveToFirst()) {
				String firstPhoneNum = null;
				do {
					String number = c.getString(0);
					if (firstPhoneNum == null) {
						firstPhoneNum = number;
					}
					Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
							Uri.encode(number));
					String[] projectionFN = new String[] { ContactsContract.Contacts._ID,
							ContactsContract.Contacts.DISPLAY_NAME };
					Cursor c1 = getContentResolver().query(personUri, projectionFN, null, null, null);
					try {
						if (c1 != null) {
							while (c1.moveToNext()) {
								long personId = c1.getLong(0);
								String contactName = c1.getString(1);

								String phoneNum2Show = Helper.normalizePhoneNum(number);
								if (phoneNum2Show != null) {

									String firstName = "";
									String lastName = "";
									if (TextUtils.isEmpty(contactName)) {
										firstName = number;
									} else {
										String[] nameParts = contactName.split(" ", 2);
										if (nameParts.length > 0) {
											firstName = nameParts[0];
											if (nameParts.length > 1) {
												lastName = nameParts[1];
											}
										}
									}
									Bitmap photo = getPhoto(personId);
									return new AccountInfo(phoneNum2Show, new PhoneNumWrapper(phoneNum2Show), firstName, lastName,
											photo);
								}
							}
						}
					} finally {
						if (c1 != null) {
							c1.close();
						}
					}
				} while (c.moveToNext());
				if (firstPhoneNum != null) {
					return new AccountInfo(firstPhoneNum, new PhoneNumWrapper(firstPhoneNum), firstPhoneNum, "", null);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	public Bitmap getPhoto(long personId) {
		Bitmap photo = null;
		// Decodes the PHOTO blob of the first row under the contact's photo sub-URI. Returns null
		// when there is no row, no blob, or the bytes do not decode to an image.
		Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, personId);
		Uri photoUri = Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		Cursor c = getContentResolver().query(photoUri, new String[] { ContactsContract.Contacts.Photo.PHOTO }, null, null, null);
		try {
			if (c != null && c.moveToFirst()) {
				byte[] data = c.getBlob(0);
				if (data != null) {
					photo = BitmapFactory.decodeByteArray(data, 0, data.length);
				}
			}
		} finally {
			if (c != null)
				c.close();
		}
		return photo;
	}
}
