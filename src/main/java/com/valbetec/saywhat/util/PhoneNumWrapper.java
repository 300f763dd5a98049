/*
 * Holds one phone number string with a single leading plus sign removed, and carries it through an
 * Android Parcel as that one string. CREATOR rebuilds it through the private constructor, which
 * reads the string back without stripping it again.
 */
package com.valbetec.saywhat.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.valbetec.saywhat.model.PhoneNum;

public class PhoneNumWrapper extends PhoneNum {
	private static final long serialVersionUID = 1L;

	String mPhoneNum;

	public PhoneNumWrapper(final String phoneNum) {
		super(null, null);
		mPhoneNum = phoneNum;
		// A number such as "+123" is kept as "123"; a null argument throws here.
		if (mPhoneNum.startsWith("+")) {
			mPhoneNum = mPhoneNum.substring(1);
		}
	}

	private PhoneNumWrapper(Parcel source) {
		super(null, null);
		mPhoneNum = source.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mPhoneNum);
	};

	public static Parcelable.Creator<PhoneNumWrapper> CREATOR = new Parcelable.Creator<PhoneNumWrapper>() {
		@Override
		public PhoneNumWrapper[] newArray(int size) {
			return new PhoneNumWrapper[size];
		}

		@Override
		public PhoneNumWrapper createFromParcel(Parcel source) {
			return new PhoneNumWrapper(source);
		}
	};

	@Override
	public String toString() {
		return mPhoneNum;
	}
}
