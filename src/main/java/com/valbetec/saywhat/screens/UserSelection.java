/*
 * Carries the tutorial's gallery selection between steps inside an intent. createFromParcel must
 * read the three ints in the same order that writeToParcel writes them.
 */
package com.valbetec.saywhat.screens;

import android.os.Parcel;
import android.os.Parcelable;

class UserSelection implements Parcelable {
	int mSelectedCategoryIndex;
	/**
	 * -1 means no icon or message was chosen. TutorialStepActivity restores only indexes of 0 or
	 * more.
	 */
	int mSelectedIconIndex = -1;
	int mSelectedMessageIndex = -1;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mSelectedCategoryIndex);
		dest.writeInt(mSelectedIconIndex);
		dest.writeInt(mSelectedMessageIndex);
	}
	
	public static final Parcelable.Creator<UserSelection> CREATOR = new Parcelable.Creator<UserSelection>(){

		@Override
		public UserSelection[] newArray(int size) {
			return new UserSelection[size];
		}

		@Override
		public UserSelection createFromParcel(Parcel source) {
			UserSelection sel = new UserSelection();
			sel.mSelectedCategoryIndex = source.readInt();
			sel.mSelectedIconIndex = source.readInt();
			sel.mSelectedMessageIndex = source.readInt();
			return sel;
		}
		
	};
}
