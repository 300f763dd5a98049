/*
 * A chat message with its direction, local and remote users, time, text and type. One constructor
 * takes user ids and the other User objects; each fills only its own pair, leaving the other pair
 * at 0 or null. The id is set after construction through setId.
 */
package com.valbetec.saywhat.model;

public class Message {

	/**
	 * Values for the call type, giving the message direction.
	 */
	public static final int INCOMING = 0;
	public static final int OUTCOMING = 1;

	/**
	 * Type value for no category; ChatMessage also sends it as the category of acknowledgements.
	 */
	public static final int CATEGORY_NONE = -2;

	/**
	 * Type codes held in mType and returned by getType.
	 */
	public static final int GENERAL_MSG = 1;
	public static final int PLEASURE_MSG = 2;
	public static final int BUSINESS_MSG = 3;
	public static final int LOVE_MSG = 4;
	public static final int CATEGORY_CAN_YOU_TALK = 5;

	private long mId;
	private final int mCallType;
	private long mLocalUserId;
	private long mRemoteUserId;
	private final long mTime;
	private final String mText;
	private final int mType;

	private User mLocalUser;
	private User mRemoteUser;

	public Message(int aCallType, long aLocalUserId, long aRemoteUserId, long aTime, String aText, int aType) {
		mCallType = aCallType;
		mLocalUserId = aLocalUserId;
		mRemoteUserId = aRemoteUserId;
		mTime = aTime;
		mText = aText;
		mType = aType;
	}

	public Message(int aCallType, User aLocalUser, User aRemoteUser, long aTime, String aText, int aType) {
		mCallType = aCallType;
		mLocalUser = aLocalUser;
		mRemoteUser = aRemoteUser;
		mTime = aTime;
		mText = aText;
		mType = aType;
	}

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	public int getCallType() {
		return mCallType;
	}

	public long getLocalUserId() {
		return mLocalUserId;
	}

	public long getTime() {
		return mTime;
	}

	public String getText() {
		return mText;
	}

	public User getLocalUser() {
		return mLocalUser;
	}

	public User getRemoteUser() {
		return mRemoteUser;
	}

	public int getType() {
		return mType;
	}

	public long getRemoteUserId() {
		return mRemoteUserId;
	}

	public void setRemoteUserId(long remoteUserId) {
		mRemoteUserId = remoteUserId;
	}
}
