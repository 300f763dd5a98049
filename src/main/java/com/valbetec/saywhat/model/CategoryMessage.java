/*
 * Message text tied to a category type, with an id, a string resource id and an incoming flag that
 * the accessors name call type.
 */
package com.valbetec.saywhat.model;

public class CategoryMessage {

	private String mText;
	private int mId;
	private final int mTypeId;
	private int mStringResourseId;
	private int mIsIncoming;

	public CategoryMessage(int aId, int aTypeId, String aText, int aStringResourseId, int aIsIncoming) {
		mText = aText;
		mId = aId;
		mTypeId = aTypeId;
		mStringResourseId = aStringResourseId;
		mIsIncoming = aIsIncoming;
	}

	/**
	 * Leaves the id and string resource id at 0; setId can fill the id later.
	 */
	public CategoryMessage(int aTypeId, String aText, int aIsIncoming) {
		mText = aText;
		mTypeId = aTypeId;
		mIsIncoming = aIsIncoming;
	}

	public String getText() {
		return mText;
	}

	public void setText(String aText) {
		mText = aText;
	}

	public int getId() {
		return mId;
	}

	public void setId(int aId) {
		mId = aId;
	}

	public int getTypeId() {
		return mTypeId;
	}

	/**
	 * Returns the value passed as aIsIncoming.
	 */
	public int getTypeCall() {
		return mIsIncoming;
	}

	public void setTypeCall(int aIsIncoming) {
		mIsIncoming = aIsIncoming;
	}

	public int getStringResourseId() {
		return mStringResourseId;
	}
}
