/*
 * Watches one outgoing phone call and manages an on-screen overlay for a chat message during it,
 * reporting the end to an OnFinishListener. With the first constructor, start() waits up to
 * OUTGOING_CALL_TIMEOUT for the new-outgoing-call broadcast and then swaps to phone-state
 * broadcasts. With the second constructor the call is already active: start() listens to phone
 * state at once, and the overlay appears when the account info arrives. OFFHOOK starts the timer
 * view and IDLE unregisters and finishes, while the reply and ack handlers update the overlay in
 * between. ECIHelper reaches the receiver's state only through mChannelProvider.
 */
package com.valbetec.saywhat.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.valbetec.saywhat.R;
import com.valbetec.saywhat.app.Consts;
import com.valbetec.saywhat.jabber.JabberClient;
import com.valbetec.saywhat.model.AccountInfo;
import com.valbetec.saywhat.util.AccountInfoCache;
import com.valbetec.saywhat.util.DebugUtils;
import com.valbetec.saywhat.util.Helper;
import com.valbetec.saywhat.util.Log;
import com.valbetec.saywhat.util.PhoneUtils;

/**
 * Listens to outgoing call.
 *
 */
public class OutgoingCallReceiver extends BroadcastReceiver implements Runnable {
	
	private static final String TAG = "SayWhat.OutgoingCallReceiver";
	
	/**
	 * Milliseconds. Used both as the wait for the outgoing-call broadcast before run() gives up
	 * and as the delay before the overlay is removed after the call goes idle.
	 */
	private static final long OUTGOING_CALL_TIMEOUT = 4000; 
	
	/**
	 * Timer started on the overlay's timer view. It is cancelled and cleared when the call goes
	 * idle, when a repeated OFFHOOK arrives, or when stop() runs.
	 */
	private AsyncTask<Void, Integer, Void> mTimerTask;
			
	private final TelephonyManager mTelMgr;
	
	private final ChatMessage mChatMsg;
	private AccountInfo mAccountInfo;
	private AccountInfo mContactInfo;
	private String mRawPhoneNum;				  
								
	/**
	 * False until the outgoing-call broadcast arrives with the first constructor, true from
	 * construction with the second. It is set back to false on IDLE, on a repeated OFFHOOK, or in
	 * stop().
	 */
	private boolean mIsCallActive;
	private final OnFinishListener mOnFinishListener;
	
	/**
	 * Counts OFFHOOK broadcasts: the first starts the timer, and any later one tears the overlay
	 * down.
	 */
	private int mCallCount;
	
	private final Context mContext;
	
	/**
	 * Overlay view, assigned only through mChannelProvider.setRootView and set to null once
	 * removed from the WindowManager, so null means no overlay is shown.
	 */
	private View mRootView;
	/**
	 * Read by ECIHelper through the channel. It becomes true on a reply or ack, and is true from
	 * the start with the second constructor.
	 */
	private boolean mMsgDelivered;
	
	/**
	 * Created in start() on the calling thread's looper, so start() must run before onReceive
	 * handles an outgoing-call broadcast.
	 */
	private Handler mHandler;
	
	public OutgoingCallReceiver(
			final Context appContext, 
			final ChatMessage chatMsg,
			final AccountInfo accountInfo,
			final AccountInfo contactInfo,
			final String rawPhoneNum,
			final OnFinishListener finishListener) {
		mContext = appContext;
		
		mChatMsg = chatMsg;
		mAccountInfo = accountInfo;
		mContactInfo = contactInfo;
		mRawPhoneNum = rawPhoneNum;
		mOnFinishListener = finishListener;
		
		mTelMgr = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
		
		if(Log.DEBUG) {
			Log.d(TAG, "created OutgoingCallReceiver");
		}
		
		DebugUtils.showDebugToast(appContext, "created OutgoingCallReceiver");
	}
	
	/**
	 * Constructor for a call that is already active; the account info is fetched asynchronously.
	 */
	public OutgoingCallReceiver(
			final Context appContext, 
			final ChatMessage chatMsg,
			final String phoneNum,
			final String rawPhoneNum,
			final JabberClient jabberClient,
			final OnFinishListener finishListener) {
		mContext = appContext;
		
		mChatMsg = chatMsg;
		mAccountInfo = null;
		mRawPhoneNum = rawPhoneNum;
		mOnFinishListener = finishListener;
		
		mTelMgr = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
		
		// The call is already in progress, so start() registers for phone state directly and posts
		// no timeout; the message counts as delivered.
		mIsCallActive=true;
		mMsgDelivered=true;
		
		String userName = Helper.toJabberUName(phoneNum);
		
		AccountInfoCache accInfoCache = AccountInfoCache.getInstance();
		
		// The callback may arrive after the call ended, so mIsCallActive gates adding the overlay.
		// It then shows the message as a reply and starts the timer, which needs mRootView to be
		// set by the time addOutCallView returns.
		accInfoCache.getAccountInfo(appContext, userName, jabberClient, new AccountInfoCache.AccountInfoListener() {
			
			@Override
			public void onAccountInfoRetrieved(AccountInfo accInfo, boolean cached) {
				if(accInfo!=null) {
					if(mIsCallActive) {
						mAccountInfo = accInfo;
		
						ECIHelper.addOutCallView(mContext, chatMsg, mChannelProvider, true);
						handleReplyMessage(chatMsg);
		
	            		TextView timerView = (TextView) mRootView.findViewById(R.id.timer);
	    		        timerView.setTypeface(Helper.getTypeface(mContext, Consts.CONFIG_FONT_DIN_PRO_BOLD));		        
	    		        
	    		        mTimerTask = ECIHelper.startTimer(timerView, mChannelProvider);
					}
				}
			}
		});
		
		if(Log.DEBUG) {
			Log.d(TAG, "created OutgoingCallReceiver");
		}
		
		DebugUtils.showDebugToast(appContext, "created OutgoingCallReceiver");
	}
		
	/**
	 * Starts the listener and or the time initiator
	 */
	public void start() {
		mHandler = new Handler();
		
		if(mIsCallActive) {
			mContext.registerReceiver(this, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		} else {
			// If no outgoing-call broadcast arrives within OUTGOING_CALL_TIMEOUT, run()
			// unregisters and notifies the finish listener.
			mHandler.postDelayed(this, OUTGOING_CALL_TIMEOUT);
			
			IntentFilter filter = new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);
			// Priority 999 places this receiver early among the ordered receivers of the
			// outgoing-call broadcast.
			filter.setPriority(999);
			
			mContext.registerReceiver(this, filter);
		}
		
		if(Log.DEBUG) {
			Log.d(TAG, "OutgoingCallReceiver.start(), mIsCallActive=" + mIsCallActive);
		}
	}
	
	public boolean isCallActive() {
		return mIsCallActive;
	}
	
	public ChatMessage getChatMessage() {
		return mChatMsg;
	}
	
	public AccountInfo getAccountInfo() {
		return mAccountInfo;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        
        if(Log.DEBUG) {
			Log.d(TAG, "OutgoingCallReceiver.onReceive(Context context, Intent intent), action=" + action);
		}
        
        DebugUtils.showDebugToast(context, "onReceive: action="+action);
        
        if(Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) { 
        	mIsCallActive=true;
        	
        	// Cancels the pending timeout so that run() cannot end the session while the call goes
        	// on.
        	mHandler.removeCallbacksAndMessages(null);
        	
        	// Swaps filters: unregistering first stops further outgoing-call broadcasts, and
        	// afterwards the receiver hears only phone-state changes.
        	context.unregisterReceiver(this);
        	
        	context.registerReceiver(this, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));      	
        		
        	// Passes false here, whereas the account-info callback passes true for a call that was
        	// already active.
        	ECIHelper.addOutCallView(context, mChatMsg, mChannelProvider, false);
        } else if(TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
        	String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        	
        	if(Log.DEBUG) {
				Log.d(TAG, "... OutgoingCallReceiver.onReceive(Context context, Intent intent), state=" + state);
			}
        	
        	DebugUtils.showDebugToast(context, "... state="+state);
        	
        	// IDLE ends the call. With an overlay the finish listener is notified from its delayed
        	// removal, without one at once.
        	if(TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
        		mIsCallActive=false;
        		
        		context.unregisterReceiver(this);
        		
        		if(mTimerTask!=null) {
    	        	mTimerTask.cancel(true); 
    	        	mTimerTask=null;
    	        }
        		
        		if(mRootView!=null) {
	        		mRootView.postDelayed(new Runnable() {
						
						@Override
						public void run() {	
							// Rechecks because stop() may have removed the overlay during the
							// delay; the listener is notified either way.
							if(mRootView!=null) {
								WindowManager wm = (WindowManager) mRootView.getContext().getSystemService(Context.WINDOW_SERVICE);
								
								wm.removeView(mRootView);
								mRootView=null;
							}
    						
    						mOnFinishListener.onFinished();
						}
					}, OUTGOING_CALL_TIMEOUT);
        		} else {
        			mOnFinishListener.onFinished();
        		}
        	} else if(TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
        		mCallCount++;
        		
        		// A second OFFHOOK unregisters, stops the timer and removes the overlay, but does
        		// not call the finish listener.
        		if(mCallCount>1) {
        			mIsCallActive=false;
        			
        			context.unregisterReceiver(this);
        			
        			if(mTimerTask!=null) {
        	        	mTimerTask.cancel(true); 
        	        	mTimerTask=null;
        	        }
        			
            		WindowManager wm = (WindowManager) mRootView.getContext().getSystemService(Context.WINDOW_SERVICE);
					
					wm.removeView(mRootView);
					mRootView=null;
        		} else {
            		// On the first OFFHOOK the timer starts on the overlay's timer view with the
            		// bold font, so mRootView must already be set.
            		TextView timerView = (TextView) mRootView.findViewById(R.id.timer);
    		        timerView.setTypeface(Helper.getTypeface(context, Consts.CONFIG_FONT_DIN_PRO_BOLD));		        
    		        
    		        mTimerTask = ECIHelper.startTimer(timerView, mChannelProvider);
                }
        	}
        }
    }
	
	/**
	 * Marks the message as delivered and updates the call view.
	 * @param replyMsg the reply message to show
	 * @return true if the view was updated while the call is off-hook
	 */
	public boolean handleReplyMessage(final ChatMessage replyMsg) {
		// Without an overlay, only the delivered flag changes and false is returned.
		boolean isCallActive = false;
		mMsgDelivered=true;	
			
		if(mRootView!=null) {
			int callState = mTelMgr.getCallState();
			
			if(Log.DEBUG) {
				Log.d(TAG, "OutgoingCallReceiver.handleReplyMessage(ChatMessage replyMsg), mRootView != null, callState=" + callState);
			}
			
			// Stops the sending animation and clears the icon tag before the status reads
			// delivered. The reply is then shown and a notification played.
			mRootView.findViewById(R.id.sending_message).clearAnimation();
			mRootView.findViewById(R.id.sending_icon).setTag(null);	
			((TextView)mRootView.findViewById(R.id.message_status)).setText(R.string.title_message_delivered);
			
			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			
			ECIHelper.setSendingMessage(mRootView.getContext(), mChannelProvider, replyMsg, wm, false);
			
			PhoneUtils.playNotification(mContext);
			
			isCallActive = (callState==TelephonyManager.CALL_STATE_OFFHOOK);	
		} else {
			if(Log.DEBUG) {
				Log.d(TAG, "OutgoingCallReceiver.handleReplyMessage(ChatMessage replyMsg), RootView == null");
			}
		}
			
		return isCallActive;
	}
	
	/**
	 * Works like handleReplyMessage, but only marks the status as delivered: no reply is shown, no
	 * sound plays and nothing is returned.
	 */
	public void handleAckMessage(final ChatMessage ackMsg) {
		mMsgDelivered=true;
		
		if(mRootView!=null) {
			if(Log.DEBUG) {
				Log.d(TAG, "OutgoingCallReceiver.handleAckMessage(ChatMessage replyMsg), mRootView != null");
			}
			
			mRootView.findViewById(R.id.sending_message).clearAnimation();
			mRootView.findViewById(R.id.sending_icon).setTag(null);		
			
			((TextView)mRootView.findViewById(R.id.message_status)).setText(R.string.title_message_delivered);
		} else {
			if(Log.DEBUG) {
				Log.d(TAG, "OutgoingCallReceiver.handleAckMessage(ChatMessage replyMsg), mRootView == null");
			}
		}
	}

	@Override
	public void run() {
		if(Log.DEBUG) {
			Log.d(TAG, "OutgoingCallReceiver.run()");
		}
		
		mContext.unregisterReceiver(this);				
		mOnFinishListener.onFinished();
	}
	
	/**
	 * Ends the session from outside at any point: it clears the active flag, the timer and the
	 * overlay, then calls the finish listener even if IDLE or the timeout already did.
	 */
	public void stop() {
		if(Log.DEBUG) {
			Log.d(TAG, "OutgoingCallReceiver.stop()");
		}
		
		mIsCallActive=false;
		
		// The receiver is already unregistered when the call ended or the timeout ran.
		try {
			mContext.unregisterReceiver(this);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		
		if(mTimerTask!=null) {
        	mTimerTask.cancel(true); 
        	mTimerTask=null;
        }
		
		if(mRootView!=null) {
			WindowManager wm = (WindowManager) mRootView.getContext().getSystemService(Context.WINDOW_SERVICE);
			
			wm.removeView(mRootView);
			mRootView=null;
		}
		
		mOnFinishListener.onFinished();
	}
	
	/**
	 * Notified on IDLE (after the overlay removal delay, or at once without an overlay), on the
	 * timeout, or from stop().
	 */
	public interface OnFinishListener {
		public void onFinished();
	}
	
	/**
	 * The field initializer runs before either constructor body, so the channel is ready for the
	 * account-info callback and for ECIHelper. It gives ECIHelper read access to this receiver's
	 * state and is the only write path for mRootView and mContactInfo.
	 */
	private final ECIHelper.OutCallChannel mChannelProvider = new ECIHelper.OutCallChannel() {
		
		@Override
		public void setRootView(View view) {
			mRootView = view;
		}
		
		@Override
		public void setContactInfo(AccountInfo contactInfo) {
			mContactInfo = contactInfo;
		}
		
		@Override
		public boolean isMsgDelivered() {
			return mMsgDelivered;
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
		public AccountInfo getAccountInfo() {
			return mAccountInfo;
		}
		
		@Override
		public TelephonyManager getTelMgr() {
			return mTelMgr;
		}
		
		@Override
		public View getRootView() {
			return mRootView;
		}
		
		@Override
		public String getRawPhoneNum() {
			// Returns the raw number after Helper.removeZeroPrefix rather than as stored.
			return Helper.removeZeroPrefix(mRawPhoneNum);
		}
	};
}
