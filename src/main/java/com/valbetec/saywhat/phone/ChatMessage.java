/*
 * Builds, encodes and decodes the protocol messages of a chat session: request, message,
 * acknowledgement and rejection. Each carries a type, a session id, a request id, a category and a
 * body; formatMsg writes them as five URL-style key=value pairs and parse reads that text back,
 * attaching the sender. A new session takes its id from a counter kept in SharedPreferences, and
 * later messages in the session reuse that id while the request id counts up. The comparison
 * helpers match messages by sender, session and request so replies can be paired with what they
 * answer.
 */
package com.valbetec.saywhat.phone;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.valbetec.saywhat.model.Message;

public final class ChatMessage implements Parcelable {

	/**
	 * Wire values of the "t" key.
	 */
	public static final String TYPE_CHAT_REQUEST = "chat_req";
	public static final String TYPE_CHAT_MESSAGE = "chat_msg";
	public static final String TYPE_CHAT_ACK = "chat_ack";
	public static final String TYPE_CHAT_REJECT = "chat_reject";

	private String mFrom;
	private String mMsgType;
	private int mSessionId;
	private int mRequestId;
	private String mMsgBody;
	private int mCategory;

	/**
	 * SharedPreferences file that holds the session counter; KEY_REQUEST_ID is reused as the
	 * counter's key.
	 */
	private static final String PREFS_CHAT_REQUEST_COUNTER = "CHAT_REQUEST_COUNTER";

	private static final String KEY_TYPE = "t";
	private static final String KEY_SESSION_ID = "sid";
	private static final String KEY_REQUEST_ID = "rid";
	private static final String KEY_MSG_BODY = "b";
	private static final String KEY_CATEGORY = "c";

	/**
	 * Returns the stored counter and saves counter + 1, so calls yield 0, 1, 2 and so on, also
	 * across restarts. Being synchronized on the class keeps two threads from reading the same
	 * value, and commit writes before returning.
	 */
	private synchronized static int getNextRequestId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_CHAT_REQUEST_COUNTER, Context.MODE_PRIVATE);
		int requestId = prefs.getInt(KEY_REQUEST_ID, 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(KEY_REQUEST_ID, requestId + 1);
		editor.commit();
		return requestId;
	}

	/**
	 * Opens a new session: session id from the counter, request id 1. A null context or message
	 * throws NullPointerException; from may be null.
	 */
	public static ChatMessage createRequestMessage(Context context, String from, int category, String message) {

		if (context == null || message == null) {
			throw new NullPointerException();
		}

		ChatMessage request = new ChatMessage();
		request.mFrom = from;
		request.mMsgType = TYPE_CHAT_REQUEST;
		request.mSessionId = getNextRequestId(context);
		request.mRequestId = 1;
		request.mMsgBody = message;
		request.mCategory = category;
		return request;
	}

	/**
	 * The ack echoes the session and request ids of the message it answers and leaves the sender
	 * null; acknowledging an ack throws IllegalArgumentException.
	 */
	public static ChatMessage createAckMessage(ChatMessage chatMessage) {
		if (TYPE_CHAT_ACK.equals(chatMessage.mMsgType)) {
			throw new IllegalArgumentException();
		}
		ChatMessage request = new ChatMessage();
		request.mMsgType = TYPE_CHAT_ACK;
		request.mSessionId = chatMessage.mSessionId;
		request.mRequestId = chatMessage.mRequestId;
		// The literal text "null", not a null reference, so formatMsg always has a body to encode.
		request.mMsgBody = "null";
		request.mCategory = Message.CATEGORY_NONE;
		return request;
	}

	/**
	 * Continues an existing session: same session id, previous request id plus one, so answering
	 * session 7 request 1 gives session 7 request 2.
	 */
	public static ChatMessage createMessageInSession(ChatMessage chatMessage, int category, String message) {
		if (chatMessage == null || message == null) {
			throw new NullPointerException();
		}
		ChatMessage newChatMessage = new ChatMessage();
		newChatMessage.mMsgType = TYPE_CHAT_MESSAGE;
		newChatMessage.mSessionId = chatMessage.mSessionId;
		newChatMessage.mRequestId = chatMessage.mRequestId + 1;
		newChatMessage.mMsgBody = message;
		newChatMessage.mCategory = category;
		return newChatMessage;
	}

	/**
	 * Rejects within the received message's session, echoing both ids unchanged.
	 */
	public static ChatMessage createRejectMessage(ChatMessage chatMessage, int category, String message) {

		if (chatMessage == null || message == null) {
			throw new NullPointerException();
		}

		ChatMessage request = new ChatMessage();
		request.mMsgType = TYPE_CHAT_REJECT;
		request.mSessionId = chatMessage.mSessionId;
		request.mRequestId = chatMessage.mRequestId;
		request.mMsgBody = message;
		request.mCategory = category;
		return request;
	}

	/**
	 * Rejection that opens its own session, with a fresh counter value and request id 1, for when
	 * there is no received message to answer.
	 */
	public static ChatMessage createRejectMessage(Context context, int category, String message) {

		if (context == null || message == null) {
			throw new NullPointerException();
		}

		ChatMessage request = new ChatMessage();
		request.mMsgType = TYPE_CHAT_REJECT;
		request.mSessionId = getNextRequestId(context);
		request.mRequestId = 1;
		request.mMsgBody = message;
		request.mCategory = category;
		return request;
	}

	public static ChatMessage parse(String from, String rawMsg) {
		// String parser
		if (rawMsg.contains(TYPE_CHAT_REQUEST) || rawMsg.contains(TYPE_CHAT_MESSAGE) || rawMsg.contains(TYPE_CHAT_ACK) || rawMsg.contains(TYPE_CHAT_REJECT)) {
			// Exactly five pairs are required; formatMsg encodes the body, so an "&" inside the
			// text does not add a pair.
			String[] dataArray = rawMsg.split("&");
			if (dataArray.length != 5) {
				return null;
			}
			ChatMessage chatMessage = new ChatMessage();
			int countGet = 0;
			for (String data : dataArray) {
				// Limit 2 keeps any later "=" inside the value.
				String[] keyValueArray = data.split("=", 2);
				if (keyValueArray.length != 2) {
					return null;
				}
				if (keyValueArray[0].equals(KEY_TYPE)) {
					chatMessage.mMsgType = keyValueArray[1];
					// Uses contains, not equals, so a value that includes a type word passes.
					if (!chatMessage.mMsgType.contains(TYPE_CHAT_REQUEST) && !chatMessage.mMsgType.contains(TYPE_CHAT_MESSAGE)
							&& !chatMessage.mMsgType.contains(TYPE_CHAT_REJECT) && !chatMessage.mMsgType.contains(TYPE_CHAT_ACK)) {
						return null;
					}
					countGet++;
				} else if (keyValueArray[0].equals(KEY_SESSION_ID)) {
					try {
						chatMessage.mSessionId = Integer.parseInt(keyValueArray[1]);
						countGet++;
					} catch (NumberFormatException e) {
						return null;
					}
				} else if (keyValueArray[0].equals(KEY_REQUEST_ID)) {
					try {
						chatMessage.mRequestId = Integer.parseInt(keyValueArray[1]);
						countGet++;
					} catch (NumberFormatException e) {
						return null;
					}
				} else if (keyValueArray[0].equals(KEY_CATEGORY)) {
					try {
						chatMessage.mCategory = Integer.parseInt(keyValueArray[1]);
						countGet++;
					} catch (NumberFormatException e) {
						return null;
					}
				} else if (keyValueArray[0].equals(KEY_MSG_BODY)) {
					// Reverses the Uri.encode applied by formatMsg.
					chatMessage.mMsgBody = Uri.decode(keyValueArray[1]);
					countGet++;
				}
			}
			// Each recognised key adds one; an unknown key adds nothing, so a string carrying one
			// falls through to null.
			if (countGet == 5) {
				chatMessage.mFrom = from;
				return chatMessage;
			}
		}
		return null;
	}

	/**
	 * A null sender on this object matches any sender; otherwise the raw sender, session id,
	 * request id and type must all match.
	 */
	public boolean equelRequest(ChatMessage chatMessage) {
		return (mFrom == null || mFrom.equals(chatMessage.getBareFrom())) && mSessionId == chatMessage.mSessionId && mRequestId == chatMessage.mRequestId
				&& mMsgType.equals(chatMessage.mMsgType);
	}

	/**
	 * Same sender rule as equelRequest, but only the session id is compared.
	 */
	public boolean equelSession(ChatMessage chatMessage) {
		return (mFrom == null || mFrom.equals(chatMessage.getBareFrom())) && mSessionId == chatMessage.mSessionId;
	}

	/**
	 * True when this message is from a later session than the other, under the same sender rule.
	 */
	public boolean prevSession(ChatMessage chatMessage) {
		return (mFrom == null || mFrom.equals(chatMessage.getBareFrom())) && mSessionId > chatMessage.mSessionId;
	}

	public String getBareFrom() {
		return mFrom;
	}

	/**
	 * Cuts at the first "@", so "user@host" becomes "user"; a string with no "@" or one starting
	 * with "@" is returned whole, and getBareFrom returns the uncut value.
	 */
	public String getFrom() {
		String bareFrom = mFrom;

		if (mFrom == null) {
			bareFrom = null;
		} else {
			int cutIndex = mFrom.indexOf('@');
			// If char has not been found or the beginning of the string
			// then don't cut, else cut.
			if (cutIndex > 0) {
				bareFrom = mFrom.substring(0, cutIndex);
			}
		}
		return bareFrom;
	}

	public String getMsgType() {
		return mMsgType;
	}

	public String getMsgBody() {
		return mMsgBody;
	}

	public int getCategory() {
		return mCategory;
	}

	public String formatMsg() {
		// Keys are written in the order t, sid, rid, c, b; parse matches keys by name, so the
		// order is not needed for reading.
		return String.format("%s=%s&%s=%s&%s=%s&%s=%s&%s=%s", KEY_TYPE, mMsgType, KEY_SESSION_ID, Integer.toString(mSessionId), KEY_REQUEST_ID, Integer.toString(mRequestId),
				KEY_CATEGORY, Integer.toString(mCategory), KEY_MSG_BODY, Uri.encode(mMsgBody));
	}

	public static final Parcelable.Creator<ChatMessage> CREATOR = new Parcelable.Creator<ChatMessage>() {

		@Override
		public ChatMessage[] newArray(int size) {
			return new ChatMessage[size];
		}

		@Override
		public ChatMessage createFromParcel(Parcel source) {
			// Reads in the same order writeToParcel writes.
			ChatMessage chatMessage = new ChatMessage();
			chatMessage.mFrom = source.readString();
			chatMessage.mMsgType = source.readString();
			chatMessage.mSessionId = source.readInt();
			chatMessage.mRequestId = source.readInt();
			chatMessage.mMsgBody = source.readString();
			chatMessage.mCategory = source.readInt();
			return chatMessage;
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mFrom);
		dest.writeString(mMsgType);
		dest.writeInt(mSessionId);
		dest.writeInt(mRequestId);
		dest.writeString(mMsgBody);
		dest.writeInt(mCategory);
	}

	/**
	 * Compares session ids only, ignoring the sender.
	 */
	public boolean isOlderThan(ChatMessage cm) {
		return mSessionId < cm.mSessionId;
	}
}
