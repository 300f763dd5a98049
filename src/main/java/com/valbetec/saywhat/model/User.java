/*
 * A call-log participant that can be passed between screens as a Parcelable. The id is 0 until
 * setId is called. The user name is fixed at construction, while the id and both names can be
 * changed later. CREATOR rebuilds a user by reading the parcel in the same order that
 * writeToParcel writes it.
 */
package com.valbetec.saywhat.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A participant of the call log: the user name is the phone number, the id is the row id that
 * CallLogsDb gives it.
 */
public class User implements Parcelable {

	private long mId;
	private final String mUserName;
	private String mFirstName;
	private String mLastName;

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}

		@Override
		public User createFromParcel(Parcel source) {
			// Java evaluates constructor arguments from left to right, so the three reads return
			// the user name, first name and last name in the order writeToParcel wrote them; the
			// id is written last and read last. Any change to the write order must be matched
			// here.
			User user = new User(source.readString(), source.readString(), source.readString());
			user.mId = source.readLong();
			return user;
		}
	};

	public User(String userName, String firstName, String lastName) {
		mUserName = userName;
		mFirstName = firstName;
		mLastName = lastName;
	}

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	public String getUserName() {
		return mUserName;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(String firstName) {
		mFirstName = firstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String lastName) {
		mLastName = lastName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mUserName);
		dest.writeString(mFirstName);
		dest.writeString(mLastName);
		dest.writeLong(mId);
	}
}
