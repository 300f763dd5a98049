/*
 * Holds one account's user name, phone number, first and last names and avatar bitmap, and carries
 * it across Android Parcels and Java serialization. The Parcel path writes and reads the fields in
 * one fixed order, nesting PhoneNum and the Bitmap as parcelables. The Serializable path writes
 * the default fields and then the avatar as PNG bytes, because the bitmap field is transient.
 */
package com.valbetec.saywhat.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class AccountInfo implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;

	private final String mUserName;
	private final PhoneNum mPhoneNum;
	private String mFirstName;
	private String mLastName;
	/**
	 * Transient because Bitmap is not Serializable; writeObject and readObject carry it as PNG
	 * bytes instead.
	 */
	private transient Bitmap mAvatar;

	public static final Parcelable.Creator<AccountInfo> CREATOR = new Parcelable.Creator<AccountInfo>() {

		@Override
		public AccountInfo[] newArray(int size) {
			return new AccountInfo[size];
		}

		@Override
		public AccountInfo createFromParcel(Parcel source) {
			return new AccountInfo(source);
		}
	};

	public AccountInfo(String userName, PhoneNum phoneNum, String firstName, String lastName, Bitmap avatar) {
		mUserName = userName;
		mPhoneNum = phoneNum;
		mFirstName = firstName;
		mLastName = lastName;
		mAvatar = avatar;
	}

	/**
	 * Reads in exactly the order writeToParcel writes; changing one side alone shifts every later
	 * field.
	 */
	private AccountInfo(Parcel source) {
		mUserName = source.readString();
		mPhoneNum = (PhoneNum) source.readParcelable(PhoneNum.class.getClassLoader());
		mFirstName = source.readString();
		mLastName = source.readString();
		mAvatar = (Bitmap) source.readParcelable(Bitmap.class.getClassLoader());
	}

	public String getUserName() {
		return mUserName;
	}

	public PhoneNum getPhoneNum() {
		return mPhoneNum;
	}

	/**
	 * Returns an empty string for a null name so callers can display it without a check; the field
	 * itself may stay null.
	 */
	public String getFirstName() {
		return mFirstName == null ? "" : mFirstName;
	}

	public void setFirstName(String aFirstName) {
		mFirstName = aFirstName;
	}

	public String getLastName() {
		return mLastName == null ? "" : mLastName;
	}

	public void setLastName(String aLastName) {
		mLastName = aLastName;
	}

	public Bitmap getAvatar() {
		return mAvatar;
	}

	public void setAvatar(Bitmap aAvatar) {
		mAvatar = aAvatar;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	// Java Serializable
	private void writeObject(ObjectOutputStream oos) throws IOException {
		// Non-transient fields go first, matching defaultReadObject in readObject, which runs
		// before the avatar bytes are read.
		oos.defaultWriteObject();
		// A null buffer is written when there is no avatar, so the reader always finds one object
		// in this slot.
		byte[] buffer = null;
		if (mAvatar != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			mAvatar.compress(Bitmap.CompressFormat.PNG, 100, stream);
			buffer = stream.toByteArray();
		}
		oos.writeObject(buffer);
	}

	// Java Serializable
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		ois.defaultReadObject();
		byte[] buffer = (byte[]) ois.readObject();
		if (buffer != null) {
			// With a null buffer the avatar stays null, as transient fields are after
			// deserialization.
			mAvatar = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mUserName);
		dest.writeParcelable(mPhoneNum, flags);
		dest.writeString(mFirstName);
		dest.writeString(mLastName);
		dest.writeParcelable(mAvatar, flags);
	}
}
