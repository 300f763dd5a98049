/*
 * Drives an overlay window shown over the phone call screen and ties it to chat messages for the
 * same caller. The constructor queues an incoming message or opens the overlay at once. listen()
 * then feeds call-state changes to the RINGING, OFFHOOK and IDLE handlers, each of which reads and
 * updates the shared fields. ECIHelper reaches that same state through mChannelProvider. On answer
 * or hang-up, the text or icon picked in the overlay goes out over Jabber, or by SMS when the
 * caller has no account or Jabber fails. Each outgoing message is also logged to the call-log
 * database. Every exit path cancels the timer, ends the analytics session, stops listening and
 * reports leftover queued messages to OnFinishListener.onFinished.
 */
package com.valbetec.saywhat.phone;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.valbetec.saywhat.R;
import com.valbetec.saywhat.analytics.AnalyticActions;
import com.valbetec.saywhat.analytics.AnalyticCategories;
import com.valbetec.saywhat.analytics.AnalyticLabels;
import com.valbetec.saywhat.app.Consts;
import com.valbetec.saywhat.app.SayWhatApp;
import com.valbetec.saywhat.jabber.JabberClient;
import com.valbetec.saywhat.jabber.SendMessageListener;
import com.valbetec.saywhat.model.AccountInfo;
import com.valbetec.saywhat.model.CategoryMessage;
import com.valbetec.saywhat.model.Message;
import com.valbetec.saywhat.model.User;
import com.valbetec.saywhat.profile.Profile;
import com.valbetec.saywhat.util.Helper;
import com.valbetec.saywhat.util.Log;
import com.valbetec.saywhat.util.PhoneUtils;
import com.valbetec.saywhat.widget.MsgCategoryGallery;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds the state of one call episode. Once mIsFinished is set, the instance stops listening and
 * reports once more through onFinished, so a new episode needs a new instance.
 */
public class IncomingCallListener extends PhoneStateListener implements Runnable {
	private static final String TAG = "SayWhat.IncomingCallListener";
	
	/**
	 * Value of mPrevState before any call-state callback has arrived; the IDLE handler uses it to
	 * tell an initial idle report from a real hang-up.
	 */
	public static final int STATE_NONE = -1;
	
	public interface OnFinishListener {
		public void onFinished(List<ChatMessage> msgList);
		public void onMessageProcessed(List<ChatMessage> msgList);
	}
	
	/**
	 * Milliseconds (30 s) to wait after an initial IDLE before run() tears the listener down,
	 * unless a RINGING callback cancels it first.
	 */
	private static final long MSG_CLEAN_DELAY = 30000;
	
	/**
	 * Gives ECIHelper read and write access to this listener's fields, so the overlay code and the
	 * call-state handlers share one copy of the numbers, views, account data and last sent
	 * message.
	 */
	private final ECIHelper.InCallChannel mChannelProvider;
	
	private final Context mContext;
	private final OnFinishListener mOnFinishListener;
	private final TelephonyManager mTelMgr;
	private final WindowManager mWinMgr;
	/**
	 * Current overlay view, set by ECIHelper through setRootView. It is null when no overlay is
	 * shown, and each use checks for that first.
	 */
	private View mRootView;
	private String mIncomingNumber;
	private String mRawNumber;
	private AsyncTask<Void, Integer, Void> mTimerTask;
	/**
	 * Set by each teardown path; it is never reset, so a finished listener stays finished.
	 */
	private boolean mIsFinished;
	/**
	 * Last state passed to onCallStateChanged, written after the handler runs, so handlers still
	 * see the previous state.
	 */
	private int mPrevState;
	/**
	 * Message of the chat session matched to this call. Once it is set, new messages only go to
	 * the overlay if they belong to the same or the previous session.
	 */
	private ChatMessage mChatMsg;
	/**
	 * Messages that arrived while no matching call was in progress; findChatMessage may pick one
	 * when a call starts, and the rest go to OnFinishListener.
	 */
	private final List<ChatMessage> mChatMessageList;
	private final Handler mHandler;
	/**
	 * Counts OFFHOOK transitions; only the first one sends a message.
	 */
	private int mCallCount;
	private AccountInfo mAccountInfo;
	private AccountInfo mContactInfo;
	private GoogleAnalyticsTracker mTracker;
	private boolean mIsCallActive;
	private ChatMessage mLastSentChatMsg;
	private boolean mIsMsgProcessed;
	/**
	 * Set when the OFFHOOK handler sends a message, so the later IDLE handler closes the overlay
	 * without sending a second, reject message.
	 */
	private boolean mIsMsgSent;
	/**
	 * Becomes true on any setAccountInfo call, even with null. Sending is gated on this flag, and
	 * a null account then means the SMS path.
	 */
	private boolean mAccountInfoRetrieved;
	private int mAccountInfoState;
	private int mContactInfoState;
	
	public IncomingCallListener(Context context, ChatMessage chatMsg, OnFinishListener onFinishListener) {
		mChannelProvider = new ECIHelper.InCallChannel() {
			
			@Override
			public TelephonyManager getTelMgr() {
				return mTelMgr;
			}
			
			@Override
			public JabberClient getJabberClient() {
				return IncomingCallListener.this.getJabberClient();
			}
			
			@Override
			public View getRootView() {
				return mRootView;
			}
			
			@Override
			public void setRootView(View rootView) {
				mRootView = rootView;
				
			}
			
			// Prefers the raw number the app holds now and caches it in mRawNumber, so the value
			// survives once the app clears it. Either way the result passes through
			// Helper.removeZeroPrefix.
			@Override
			public String getRawPhoneNum() {
				String rawNum;
				if (TextUtils.isEmpty(SayWhatApp.getInstance().getRawCallNumber())) {
					rawNum = Helper.removeZeroPrefix(mRawNumber);
				} else {
					rawNum = Helper.removeZeroPrefix(mRawNumber = SayWhatApp.getInstance().getRawCallNumber());
				}
				return rawNum;
			}

			// Same caching as getRawPhoneNum: a non-empty app number overwrites mIncomingNumber,
			// and an empty one falls back to the last cached value.
			@Override
			public String getPhoneNum() {
				String phoneNum;
				if (TextUtils.isEmpty(SayWhatApp.getInstance().getCallNumber())) {
					phoneNum = mIncomingNumber;
				} else {
					phoneNum = mIncomingNumber = SayWhatApp.getInstance().getCallNumber();
				}
				return phoneNum;
			}

			@Override
			public AccountInfo getAccountInfo() {
				return mAccountInfo;
			}

			// Storing the account also marks it retrieved, which unblocks sending in the OFFHOOK
			// and IDLE handlers.
			@Override
			public void setAccountInfo(AccountInfo accountInfo) {
				mAccountInfo = accountInfo;
				mAccountInfoRetrieved = true;
			}

			@Override
			public boolean isCallActive() {
				return mIsCallActive;
			}

			@Override
			public AccountInfo getContactInfo() {
				return mContactInfo;
			}

			@Override
			public void setContactInfo(AccountInfo contactInfo) {
				mContactInfo = contactInfo;
			}

			@Override
			public GoogleAnalyticsTracker getTracker() {
				return mTracker;
			}
			
			// Always reports delivery, whatever happened to the last message.
			@Override
			public boolean isMsgDelivered() {
				return true;
			}

			@Override
			public ChatMessage getLastSentMsg() {
				return mLastSentChatMsg;
			}

			@Override
			public void setLastSentMsg(ChatMessage lastSentMsg) {
				mLastSentChatMsg = lastSentMsg;
			}

			@Override
			public Handler getHandler() {
				return mHandler;
			}

			// Runs the same once-only "delivered" update as an external ack, with no message
			// attached.
			@Override
			public void handleAckMessage() {
				IncomingCallListener.this.handleAckMessage(null);
			}

			@Override
			public int getAccountInfoState() {
				return mAccountInfoState;
			}

			@Override
			public int getContactInfoState() {
				return mContactInfoState;
			}

			@Override
			public void setAccountInfoState(int state) {
				mAccountInfoState = state;
			}

			@Override
			public void setContactInfoState(int state) {
				mContactInfoState = state;
			}
		};
		mContext = context;
		mOnFinishListener = onFinishListener;
		mTelMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		mWinMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		mIncomingNumber = SayWhatApp.getInstance().getCallNumber();
		mRawNumber = SayWhatApp.getInstance().getRawCallNumber();
		mPrevState = STATE_NONE;
		mHandler = new Handler();
		mChatMessageList = new ArrayList<ChatMessage>(1);
		// When the phone is idle there is no call to attach the message to, so it is only queued
		// for a later RINGING or OFFHOOK.
		if (mTelMgr.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
			if (chatMsg != null) {
				mChatMessageList.add(chatMsg);
			}
			mIsCallActive = false;
		} else {
			String phoneNum = SayWhatApp.getInstance().getCallNumber();
			// During a call, the overlay opens with the message only if the app knows the caller's
			// number and the message is absent or came from that number. RINGING versus OFFHOOK
			// picks the overlay mode.
			if (!TextUtils.isEmpty(phoneNum) && (chatMsg == null || chatMsg.getBareFrom().contains(phoneNum))) {
				ECIHelper.addInCallView(context, chatMsg, mChannelProvider, mTelMgr.getCallState() == TelephonyManager.CALL_STATE_RINGING);
				mIsCallActive = true;
			} else {
				if (chatMsg != null) {
					mChatMessageList.add(chatMsg);
				}
				// A message from someone other than the caller is queued. The overlay still opens
				// empty when a call number is known, even an empty one.
				if (phoneNum != null) {
					ECIHelper.addInCallView(context, null, mChannelProvider, mTelMgr.getCallState() == TelephonyManager.CALL_STATE_RINGING);
					mIsCallActive = true;
				}
			}
		}
		
		// Starts an analytics session, stopped by whichever teardown path runs first.
		mTracker = GoogleAnalyticsTracker.getInstance();
		mTracker.startNewSession(SayWhatApp.getInstance().getConfig().getProperty(Consts.CONFIG_GOOGLE_ANALYTICS_KEY), SayWhatApp.getInstance().getBaseContext());

		if (Log.DEBUG) Log.d(TAG, "created IncomingCallListener");
	}

	private JabberClient getJabberClient() {
		return SayWhatApp.getInstance().getJabberClient();
	}
	
	public boolean isMsgProcessed() {
		return mIsMsgProcessed;
	}
	
	/**
	 * Marks the pending outgoing message as delivered in the overlay. The argument is not used.
	 */
	public void handleAckMessage(ChatMessage msg) {
		if (TextUtils.isEmpty(mIncomingNumber)) {
			mIncomingNumber = SayWhatApp.getInstance().getCallNumber();
		}
		
		if (mRootView != null) {
			if (Log.DEBUG) Log.d(TAG, "IncomingCallListener.handleAckMessage(ChatMessage replyMsg), mRootView != null");

			View sendingIconView = mRootView.findViewById(R.id.sending_icon);
			// The sending icon's tag marks a send still awaiting its ack. Clearing it makes this
			// update happen once, so a second ack (for example SMS sent and then delivered) does
			// nothing.
			if (sendingIconView.getTag() != null) {
				sendingIconView.setTag(null);	
				((TextView) mRootView.findViewById(R.id.message_status)).setText(R.string.title_message_delivered);
				// After Consts.IN_CALL_DELAY, hides the sending and status frames and brings back
				// the gallery with the send button disabled. It checks mRootView again because the
				// overlay may have closed meanwhile.
				mRootView.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mRootView != null) {
							mRootView.findViewById(R.id.sending_message_frame).setVisibility(View.GONE);
							final View msgStatusFrame = mRootView.findViewById(R.id.message_status_frame);
							msgStatusFrame.setVisibility(View.GONE);
							mRootView.findViewById(R.id.gallery).setVisibility(View.VISIBLE);
							Button sendButton = (Button) mRootView.findViewById(R.id.send_button);
							sendButton.setVisibility(View.VISIBLE);
							sendButton.setEnabled(false);
							sendButton.setTextColor(mContext.getResources().getColor(R.color.send_button_disabled));
						}
					}
				}, Consts.IN_CALL_DELAY);
			}
		} else {
			if (Log.DEBUG) Log.d(TAG, "IncomingCallListener.handleAckMessage(ChatMessage replyMsg), mRootView == null");
		}
	}

	public boolean isCallActive() {
		return mIsCallActive;
	}
	
	/**
	 * Must be called after construction for any call-state handler to run.
	 */
	public void listen() {
		if (Log.DEBUG) Log.d(TAG, "IncomingCallListener.listen()");
		mTelMgr.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	public void abort() {
		if (Log.DEBUG) Log.d(TAG, "IncomingCallListener.abort()");
		mTelMgr.listen(this, PhoneStateListener.LISTEN_NONE);
	}
	
	/**
	 * Returns the last TelephonyManager call state seen, or STATE_NONE before the first callback.
	 */
	public int getState() {
		return mPrevState;
	}
	
	public boolean isFinished() {
		return mIsFinished;
	}
	
	/**
	 * Returns true when this listener took the message: it was queued, or shown as a reply in the
	 * overlay. False means it belongs to neither the current caller nor the current session.
	 */
	public boolean addMsgRequest(ChatMessage msg) {
		if (Log.DEBUG) Log.d(TAG, "IncomingCallListener.addMsgRequest(ChatMessage msg)");
		if (TextUtils.isEmpty(mIncomingNumber)) {
			mIncomingNumber = SayWhatApp.getInstance().getCallNumber();
		}
		if (msg == null) {
			if (Log.DEBUG) Log.d(TAG, "... IncomingCallListener.addMsgRequest(ChatMessage msg), msg == null");

			// A null message is rejected with an exception rather than ignored.
			throw new NullPointerException();				
		}
		
		if (mChatMsg == null) {
			String phoneNum = SayWhatApp.getInstance().getCallNumber();
			// With no call number known, the message is queued. An older entry from the same or
			// previous session is replaced, so each session keeps only its newest message.
			if (phoneNum == null) {
				for (int i = 0; i < mChatMessageList.size(); ++i) {
					ChatMessage m = mChatMessageList.get(i);
					if (msg.equelSession(m) || msg.prevSession(m)) {
						mChatMessageList.remove(i);
						break;
					}
				}
				mChatMessageList.add(msg);
				return true;
			}
			// Matches on the caller's number appearing inside the sender's bare address, so the
			// first such message becomes the session for this call.
			if (msg.getBareFrom().contains(phoneNum)) {
				handleReplyMessage(msg);
				
				return true;
			}
		} else if (msg.equelSession(mChatMsg) || msg.prevSession(mChatMsg)) {
			handleReplyMessage(msg);
			
			return true;
		}
		
		return false;
	}
	
	public ChatMessage getChatMessage() {
		return mChatMsg;
	}
	
	/**
	 * Makes replyMsg the current session message, even when no overlay exists. This means later
	 * messages are matched against it.
	 */
	private void handleReplyMessage(ChatMessage replyMsg) {
		if (TextUtils.isEmpty(mIncomingNumber)) {
			mIncomingNumber = SayWhatApp.getInstance().getCallNumber();
		}
		mChatMsg = replyMsg;

		if (mRootView != null) {
			if (Log.DEBUG) Log.d(TAG, "IncomingCallListener.handleReplyMessage(ChatMessage replyMsg), mRootView != null");

			View sendingIconView = mRootView.findViewById(R.id.sending_icon);
			sendingIconView.setTag(null);
			((TextView) mRootView.findViewById(R.id.message_status)).setText(R.string.title_message_delivered);
	
			WindowManager winMgr = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			// The WindowManager and the overlay's own context are passed so ECIHelper can show the
			// reply in the existing overlay.
			ECIHelper.setIncomingMessage(mRootView.getContext(), mChannelProvider, replyMsg, winMgr, false);
			
			PhoneUtils.playNotification(mContext);
		} else {
			if (Log.DEBUG) Log.d(TAG, "IncomingCallListener.handleReplyMessage(ChatMessage replyMsg), mRootView == null");
		}				
	}
	
	/**
	 * Picks the queued message whose sender is contained in phoneNum, makes it mChatMsg and
	 * removes it from the queue. Returns null when the queue is empty, phoneNum is null or nothing
	 * matches.
	 */
	private ChatMessage findChatMessage(String phoneNum) {
		ChatMessage chatMsg = null;
		if (!mChatMessageList.isEmpty() && phoneNum != null) {
			// With a single entry there is no choice to make: it is taken if it matches, and
			// onMessageProcessed is not called.
			if (mChatMessageList.size() == 1) {
				if (phoneNum.contains(mChatMessageList.get(0).getFrom())) {
					mChatMsg = chatMsg = mChatMessageList.get(0);
					mChatMessageList.remove(0);
				}
			} else {
				boolean found = false;
				// Moves a matching message to the front when the current front does not match, or
				// also matches and is older than it; the front entry is then taken.
				for (int i = 0; i < mChatMessageList.size(); ++i) {
					ChatMessage cm = mChatMessageList.get(i);
					if (phoneNum.contains(cm.getFrom())) {
						found = true;
						ChatMessage front = mChatMessageList.get(0);
						if (!phoneNum.contains(front.getFrom()) || front.isOlderThan(cm)) {
							mChatMessageList.remove(cm);
							mChatMessageList.add(0, cm);
						}
					}
				}
				// Example: phoneNum "+15551234" and queue [X from 999, Y from 5551234]. Y moves to
				// the front, giving [Y, X]. Y is taken and [X] is reported, then the queue is
				// emptied.
				if (found) {
					mChatMsg = chatMsg = mChatMessageList.get(0);
					mChatMessageList.remove(0);
					mOnFinishListener.onMessageProcessed(mChatMessageList);
					mChatMessageList.clear();
				}
			}
		}
		
		return chatMsg;
	}
	
	/**
	 * The IDLE state: a hang-up or an initial idle report.
	 */
	private void onCallStateIdle() {
		if (Log.DEBUG) Log.d(TAG, "IncomingCallListener.onCallStateIdle()");
		if (TextUtils.isEmpty(mIncomingNumber)) {
			mIncomingNumber = SayWhatApp.getInstance().getCallNumber();
		}
		
		mIsCallActive = false;
		
		// Any earlier real state means the call has ended. STATE_NONE means the listener was just
		// registered while idle, so it only schedules cleanup.
		switch (mPrevState) {
			default: {
				if (mRootView != null) {
					final JabberClient jabberClient = getJabberClient();
					// Nothing more is sent when the OFFHOOK handler already sent a message or
					// there is no Jabber client; the overlay just closes.
					if (mIsMsgSent || jabberClient == null) {
						mWinMgr.removeView(mRootView);
						mRootView = null;
					} else {
						String txtMsg = getOutgoingMessage();
						// With nothing selected yet, the user gets Consts.IN_CALL_DELAY more to
						// pick a message before it is read again and the overlay is removed. That
						// runnable runs after onFinished has already been called.
						if (TextUtils.isEmpty(txtMsg)) {
							mRootView.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (mRootView != null) {
										if (mAccountInfoRetrieved) {
											String txtMsg = getOutgoingMessage();
											if (!TextUtils.isEmpty(txtMsg)) {
												sendRejectMsg(txtMsg);
											}
										}
										mWinMgr.removeView(mRootView);
										mRootView = null;
									}
								}
							}, Consts.IN_CALL_DELAY);
						} else {
							// A selection is sent as a reject message only once account info has
							// been looked up, because sendRejectMsg chooses SMS or Jabber from
							// mAccountInfo.
							if (mAccountInfoRetrieved) {
								sendRejectMsg(txtMsg);
							}
							mWinMgr.removeView(mRootView);
							mRootView = null;
						}
					}
				}
				
				if (mTimerTask != null) {
					mTimerTask.cancel(true);
					mTimerTask = null;
				}
				if (mTracker != null) {
					mTracker.stopSession();
					mTracker = null;
				}
				mIsFinished = true;
				mTelMgr.listen(this, PhoneStateListener.LISTEN_NONE);
				// Passes the remaining queue so the owner can handle messages that never matched
				// this call.
				mOnFinishListener.onFinished(mChatMessageList);
				
				break;
			}
			// Cleanup is delayed rather than done now, so a call ringing within MSG_CLEAN_DELAY
			// still finds this listener active.
			case STATE_NONE: {
				mHandler.postDelayed(this, MSG_CLEAN_DELAY);
				
				break;
			}
		}
	}

	/**
	 * Starts the overlay in ringing mode, attaching the session message or a queued message from
	 * this caller.
	 */
	private void onCallStateRinging(String incomingNumber) {
		if (Log.DEBUG) Log.d(TAG, "IncomingCallListener.onCallStateRinging(), incomingNumber=" + incomingNumber);
		mIsCallActive = true;
		mRawNumber = incomingNumber;
		// The normalized number is used for matching when Helper can normalize it. Otherwise the
		// number from the system is used as given.
		String phoneNum = Helper.normalizePhoneNum(incomingNumber);
		if (phoneNum == null) {
			phoneNum = incomingNumber;
		}
		if (TextUtils.isEmpty(mIncomingNumber)) {
			mIncomingNumber = phoneNum;
		}

		ChatMessage chatMsg;
		if (mChatMsg == null) {
			chatMsg = findChatMessage(phoneNum);
		} else {
			chatMsg =  mChatMsg;
		}
		if (chatMsg == null) {
			ECIHelper.addInCallView(mContext, null, mChannelProvider, true);
		} else {
			ECIHelper.addInCallView(mContext, chatMsg, mChannelProvider, true);
			mIsMsgProcessed = true;
		}
		// Drops the delayed run() posted by an initial IDLE, along with any other pending
		// callbacks, since a call is now under way.
		mHandler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * The OFFHOOK state. The first one switches the overlay to in-call mode, starts the timer and
	 * sends the selected message to the caller. Any later one ends the listener.
	 */
	private void onCallStateOffhook() {
		if (Log.DEBUG) Log.d(TAG, "IncomingCallListener.onCallStateOffhook()");
		if (TextUtils.isEmpty(mIncomingNumber)) {
			mIncomingNumber = SayWhatApp.getInstance().getCallNumber();
		}
		if (TextUtils.isEmpty(mRawNumber)) {
			 mRawNumber = SayWhatApp.getInstance().getRawCallNumber();
		}
		
		++mCallCount;
		// From the second OFFHOOK on, everything is torn down as on hang-up, with nothing sent.
		if (mCallCount > 1) {
			mWinMgr.removeView(mRootView);
			mRootView = null;
			
			if (mTimerTask != null) {
				mTimerTask.cancel(true);
				mTimerTask = null;
			}
			if (mTracker != null) {
				mTracker.stopSession();
				mTracker = null;
			}
			mIsFinished = true;
			mTelMgr.listen(this, PhoneStateListener.LISTEN_NONE);
			mOnFinishListener.onFinished(mChatMessageList);
		} else {
			mIsCallActive = true;
			String phoneNum = SayWhatApp.getInstance().getCallNumber();
			// The selection is read before addInCallView is called, from whichever overlay exists
			// at that moment.
			String txtMsg = getOutgoingMessage();

			ChatMessage msg;
			if (mChatMsg == null) {
				msg = findChatMessage(phoneNum);
			} else {
				msg = mChatMsg;
			}
			
			ECIHelper.addInCallView(mContext, msg, mChannelProvider, false);
			TextView timerView = (TextView) mRootView.findViewById(R.id.timer);
			timerView.setTypeface(Helper.getTypeface(mContext, Consts.CONFIG_FONT_DIN_PRO_BOLD));
			// The timer task is kept so every teardown path can cancel it.
			mTimerTask = ECIHelper.startTimer(timerView, mChannelProvider);
			
			ChatMessage chatMsg = null;
			String toPhoneNum = null;
			String recipient = null;
			int categoryId = 0;
			// category 0 means none selected; such messages are sent as category 1
			if (msg == null) {
				if (!TextUtils.isEmpty(txtMsg)) {
					MsgCategoryGallery gallery = (MsgCategoryGallery) mRootView.findViewById(R.id.gallery);
					categoryId = gallery.getSelectedCategoryId();
					toPhoneNum = phoneNum;
					recipient = Helper.toJabberUName(toPhoneNum);
					chatMsg = ChatMessage.createRequestMessage(mContext, recipient, categoryId == 0 ? Message.GENERAL_MSG : categoryId, txtMsg);
					mLastSentChatMsg = chatMsg;
				}
			} else {
				// Taking the category requires an overlay; without one it stays 0 and pending
				// handler callbacks are dropped.
				if (mRootView == null) {
					mHandler.removeCallbacksAndMessages(null);
					mIsCallActive = true;
				} else {
					MsgCategoryGallery gallery = (MsgCategoryGallery) mRootView.findViewById(R.id.gallery);
					categoryId = gallery.getSelectedCategoryId();
				}
				mIsMsgProcessed = true;

				// A reply inside the matched session goes to that message's sender, not to the
				// number the app reports.
				if (!TextUtils.isEmpty(txtMsg)) {
					toPhoneNum = msg.getFrom();
					recipient = msg.getBareFrom();
					chatMsg = ChatMessage.createMessageInSession(msg, categoryId == 0 ? Message.GENERAL_MSG : categoryId, txtMsg);
				}
			}
			
			if (chatMsg != null) {
				final JabberClient jabberClient = getJabberClient();
				if (mAccountInfoRetrieved && jabberClient != null) {
					final String rawPhoneNum = SayWhatApp.getInstance().getRawCallNumber();
					// No account for the caller means the text goes as an SMS to the raw number.
					if (mAccountInfo == null) {
						String smsMsg = PhoneUtils.prepareRejectWithMessage(mContext.getResources(), txtMsg);
						Helper.sendSMSMessage(mContext, rawPhoneNum, smsMsg, null, Consts.SMS_SEND_DELAY);
					} else {
						// On a Jabber send error, the text is retried as SMS. An icon's resource
						// name is turned back into its text first, through getSmsText.
						jabberClient.sendTextMessage(new Handler(), recipient, chatMsg.formatMsg(), new SendMessageListener() {
							@Override
							public void onError(JabberClient client, Exception e) {
								String smsMsg = PhoneUtils.prepareRejectWithMessage(mContext.getResources(), getSmsText(txtMsg));
								Helper.sendSMSMessage(mContext, rawPhoneNum, smsMsg, null, Consts.SMS_SEND_DELAY);
							}
						});
					}
					// Setting this stops the IDLE handler from sending a reject message for the
					// same call.
					mIsMsgSent = true;
					Profile profile = SayWhatApp.getInstance().getProfile();
					// The message is logged as soon as it is handed off, before either send has
					// finished, with category 0 stored as Message.GENERAL_MSG.
					SayWhatApp.getInstance().getCallLogsDb().addMessage(new Message(Message.OUTCOMING,
										new User(profile.getPhoneNum().toString(), profile.getFirstName(), profile.getLastName()),
										new User(toPhoneNum, toPhoneNum, ""),
										new Date().getTime(),
										txtMsg,
										categoryId == 0 ? Message.GENERAL_MSG : categoryId));
												
					PhoneUtils.playNotification(mContext);
				}
			}
		}
	}
	
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		super.onCallStateChanged(state, incomingNumber);

		switch (state) {
			case TelephonyManager.CALL_STATE_IDLE: {
				onCallStateIdle();

				break;
			}
			
			case TelephonyManager.CALL_STATE_RINGING: {
				onCallStateRinging(incomingNumber);

				break;
			}
			
			case TelephonyManager.CALL_STATE_OFFHOOK :{
				onCallStateOffhook();
				
				break;
			}
		}
		
		// Recorded after dispatch, so each handler sees the state before this change in
		// mPrevState.
		mPrevState = state;
	}

	/**
	 * Sends txtMsg as a reject reply with the category selected in the overlay. Because it reads
	 * the gallery, mRootView must be non-null when this is called.
	 */
	private void sendRejectMsg(String txtMsg) {
		MsgCategoryGallery gallery = (MsgCategoryGallery) mRootView.findViewById(R.id.gallery);
		int categoryId = gallery.getSelectedCategoryId();

		// The channel keeps the caller's numbers: on IDLE the app has already cleared its own.
		final String phoneNum = mChannelProvider.getPhoneNum();
		final String rawPhoneNum = mChannelProvider.getRawPhoneNum();
		String toPhoneNum;
		// The SMS path needs the caller's number. If it is missing, the method returns early and
		// nothing is logged or notified.
		if (mAccountInfo == null) {
			if (phoneNum == null) {
				return;
			}
			toPhoneNum = phoneNum;
			String smsMsg = PhoneUtils.prepareRejectWithMessage(mContext.getResources(), txtMsg);
			// Whichever SMS callback fires first (delivered at once, or sent plus 15 s) marks the
			// message delivered. The tag guard in handleAckMessage ignores the other one.
			Helper.sendSMSMessage(mContext, rawPhoneNum, smsMsg, new Helper.MessageSendListener() {
				@Override
				public void messageSent(boolean result) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							handleAckMessage(null);
						}
					}, 15000);
				}

				@Override
				public void messageDelivered() {
					handleAckMessage(null);
				}
			}, Consts.SMS_SEND_DELAY);
		} else {
			String recipient;
			ChatMessage chatMsg;
			// Without a session, the reject message goes to the account's phone number. It is
			// chained to the last message sent on this call when there is one.
			if (mChatMsg == null) {
				toPhoneNum = mAccountInfo.getPhoneNum().toString();
				recipient = Helper.toJabberUName(toPhoneNum);
				if (mLastSentChatMsg == null) {
					chatMsg = ChatMessage.createRejectMessage(mContext, categoryId, txtMsg);
				} else {
					chatMsg = ChatMessage.createRejectMessage(mLastSentChatMsg, categoryId, txtMsg);
				}
			} else {
				toPhoneNum = mChatMsg.getFrom();
				recipient = mChatMsg.getBareFrom();
				chatMsg = ChatMessage.createRejectMessage(mChatMsg, categoryId, txtMsg);
			}
			// Remembered so later messages can chain to it through the channel's getLastSentMsg.
			mLastSentChatMsg = chatMsg;
			getJabberClient().sendTextMessage(new Handler(), recipient, chatMsg.formatMsg(), new SendMessageListener() {
				@Override
				public void onError(JabberClient client, Exception e) {
					if (phoneNum != null) {
						String smsMsg = PhoneUtils.prepareRejectWithMessage(mContext.getResources(), getSmsText(txtMsg));
						Helper.sendSMSMessage(mContext, rawPhoneNum, smsMsg, new Helper.MessageSendListener() {
							@Override
							public void messageSent(boolean result) {
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										handleAckMessage(null);
									}
								}, 15000);
							}

							@Override
							public void messageDelivered() {
								handleAckMessage(null);
							}
						}, Consts.SMS_SEND_DELAY);
					}
				}
			});
		}
			
		PhoneUtils.playNotification(mContext);
		
		Profile profile = SayWhatApp.getInstance().getProfile();
		// Unlike the OFFHOOK path, the selected categoryId is stored as is, with 0 kept.
		SayWhatApp.getInstance().getCallLogsDb().addMessage(new Message(Message.OUTCOMING,
								new User(profile.getPhoneNum().toString(), profile.getFirstName(), profile.getLastName()),
								new User(toPhoneNum, toPhoneNum, ""),
								new Date().getTime(),
								txtMsg,
								categoryId));

	}
	
	/**
	 * The text an SMS carries: an icon's resource name becomes the icon's string, as ECIHelper
	 * sends it.
	 */
	private String getSmsText(String txtMsg) {
		// getResourceName yields a fully qualified name, which getIdentifier accepts with null
		// type and package. A name that matches no icon returns txtMsg unchanged.
		int resId = mContext.getResources().getIdentifier(txtMsg, null, null);
		for (int i = 0; i < MsgCategoryGallery.ICONS.length; i++) {
			if (resId == MsgCategoryGallery.ICONS[i]) {
				return MsgCategoryGallery.ICON_STRINGS[i];
			}
		}
		return txtMsg;
	}

	/**
	 * Returns the overlay's selection as text, or null when there is no overlay or nothing is
	 * selected. A category message comes back as its text, and an icon as its display string or
	 * its resource name.
	 */
	private String getOutgoingMessage() {
		String txtMsg = null;
		
		if (mRootView != null) {
			MsgCategoryGallery gallery = (MsgCategoryGallery) mRootView.findViewById(R.id.gallery);
			CategoryMessage msg = gallery.getSelectedCategoryMessage();
			if (msg == null) {
				int selIconIndex = gallery.getSelectedIconIndex();
				if (selIconIndex != -1) {
					// The icon's display string is used for SMS callers, who have no account.
					// Account holders get the drawable's resource name instead, which the
					// receiving app can resolve.
					txtMsg = mAccountInfo == null ? MsgCategoryGallery.ICON_STRINGS[selIconIndex] : mContext.getResources().getResourceName(MsgCategoryGallery.ICONS[selIconIndex]);
					if (!TextUtils.isEmpty(txtMsg)) {
						Helper.handleEvent(mTracker, AnalyticCategories.CATEGORY_RECIPIENT, AnalyticActions.ACTION_CALLING, AnalyticLabels.LABEL_CALLING_WITH_ICON + " " + txtMsg);
					}
				}
			} else {
				txtMsg = Helper.retrieveMessage(mContext, msg);
				if (!TextUtils.isEmpty(txtMsg)) {
					Helper.handleEvent(mTracker, AnalyticCategories.CATEGORY_RECIPIENT, AnalyticActions.ACTION_CALLING, AnalyticLabels.LABEL_CALLING_WITH_TEXT + " " + txtMsg);
				}
			}
		}
		
		return txtMsg;
	}
	
	/**
	 * Ends the listener at once. Removing pending callbacks first keeps a delayed run() from
	 * repeating the teardown later.
	 */
	public void stop() {
		mHandler.removeCallbacksAndMessages(null);
		run();
	}

	/**
	 * Shared teardown, run after MSG_CLEAN_DELAY through mHandler or directly from stop(). The
	 * timer, tracker and overlay are each released only if still present.
	 */
	@Override
	public void run() {
		mTelMgr.listen(this, PhoneStateListener.LISTEN_NONE);
		mIsFinished = true;
		if (mTimerTask != null) {
			mTimerTask.cancel(true);
			mTimerTask = null;
		}
		if (mTracker != null) {
			mTracker.stopSession();
			mTracker = null;
		}
		
		if (mRootView != null) {
			mWinMgr.removeView(mRootView);
			mRootView = null;
		}
		// Hands the still-queued messages to the owner, which receives the same list object this
		// listener holds.
		mOnFinishListener.onFinished(mChatMessageList);
	}
}
