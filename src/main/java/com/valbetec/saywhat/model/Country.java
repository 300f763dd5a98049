/*
 * A country's name, country code and dialing code, sortable by dialing code.
 */
package com.valbetec.saywhat.model;

public class Country implements Comparable<Country> {

	private final String mName;
	private final String mPhoneCode;
	private final String mCountryCode;

	public Country(String aName, String aCountryCode, String aPhoneCode) {
		mName = aName;
		mPhoneCode = aPhoneCode;
		mCountryCode = aCountryCode;
	}

	public String getName() {
		return mName;
	}

	public String getPhoneCode() {
		// The code is stored without a plus sign, which is added here and in toString, so "44"
		// reads "+44".
		return String.format("+%s", mPhoneCode);
	}

	public String getCountryCode() {
		return mCountryCode;
	}

	@Override
	public String toString() {
		return String.format("(+%s) %s", mPhoneCode, mName.toUpperCase());
	}

	@Override
	public int compareTo(Country another) {
		// Compares the codes as text, not numbers, so "7" sorts after "44" and "1242".
		return mPhoneCode.compareToIgnoreCase(another.mPhoneCode);
	}
}
