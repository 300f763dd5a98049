/*
 * A phone number kept as a country code and a local part, parcelable and serializable. toString
 * joins the two parts with no separator, and format adds a leading plus when the joined text looks
 * international.
 */
package com.valbetec.saywhat.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class PhoneNum implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;

	public static Parcelable.Creator<PhoneNum> CREATOR = new Parcelable.Creator<PhoneNum>() {

		@Override
		public PhoneNum[] newArray(int size) {
			return new PhoneNum[size];
		}

		@Override
		public PhoneNum createFromParcel(Parcel source) {
			return new PhoneNum(source);
		}
	};

	private final String mCountryCode;
	private final String mLocalPhoneNum;

	public PhoneNum(String aCountryCode, String aLocalPhoneNum) {
		mCountryCode = aCountryCode;
		mLocalPhoneNum = aLocalPhoneNum;
	}

	private PhoneNum(Parcel source) {
		mCountryCode = source.readString();
		mLocalPhoneNum = source.readString();
	}

	public String getCountryCode() {
		return mCountryCode;
	}

	public String getLocalPhoneNum() {
		return mLocalPhoneNum;
	}

	@Override
	public String toString() {
		// String.valueOf turns a null country code into the text "null" rather than throwing.
		return new StringBuilder(String.valueOf(mCountryCode)).append(mLocalPhoneNum).toString();
	}

	public String format() {

		String value = toString();
		// Needs at least 8 characters and no leading "+" or "0": "33" with "612345678" gives
		// "+33612345678", while "0612345678" is returned as is.
		if (value.length() >= 8 && !value.startsWith("+") && !value.startsWith("0")) {
			return "+" + toString();
		}
		return value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order the private Parcel constructor reads.
		dest.writeString(mCountryCode);
		dest.writeString(mLocalPhoneNum);
	}
}
