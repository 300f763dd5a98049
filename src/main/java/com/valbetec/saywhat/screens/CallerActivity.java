/*
 * Shows the screen where the user picks a message or icon to send with an outgoing call, or
 * answers or sends a "can you talk" request. onCreate reads the intent into mPhoneNum, mPhoneUri,
 * mAccountInfo and mChatMessage, then binds JabberService. Once the service connects, the other
 * party's account info comes from the cache or from the XMPP client, and each successful result
 * redraws the header through setupUI. Phone-book details are fetched separately into mContactInfo
 * and override the shown name and avatar. onCallClick hands the chosen message to the app to start
 * the call, and onCanYouTalkClick sends a request over XMPP or SMS and shows a waiting animation
 * until it is delivered.
 */
package com.valbetec.saywhat.screens;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valbetec.saywhat.R;
import com.valbetec.saywhat.analytics.AnalyticActions;
import com.valbetec.saywhat.analytics.AnalyticCategories;
import com.valbetec.saywhat.analytics.AnalyticLabels;
import com.valbetec.saywhat.app.Consts;
import com.valbetec.saywhat.app.SayWhatApp;
import com.valbetec.saywhat.jabber.AccountInfoListener;
import com.valbetec.saywhat.jabber.IncomingMessageListener;
import com.valbetec.saywhat.jabber.JabberClient;
import com.valbetec.saywhat.jabber.JabberService;
import com.valbetec.saywhat.jabber.LoginListener;
import com.valbetec.saywhat.jabber.SendMessageListener;
import com.valbetec.saywhat.model.AccountInfo;
import com.valbetec.saywhat.model.CategoryMessage;
import com.valbetec.saywhat.model.Message;
import com.valbetec.saywhat.phone.ChatMessage;
import com.valbetec.saywhat.profile.Profile;
import com.valbetec.saywhat.util.AccountInfoCache;
import com.valbetec.saywhat.util.DebugUtils;
import com.valbetec.saywhat.util.Helper;
import com.valbetec.saywhat.util.Log;
import com.valbetec.saywhat.util.PhoneUtils;
import com.valbetec.saywhat.widget.BallonController;
import com.valbetec.saywhat.widget.CallButton;
import com.valbetec.saywhat.widget.MsgCategoryGallery;

import org.jivesoftware.smack.XMPPException;

public class CallerActivity extends BaseActivity implements LoginListener, CallButton.CallButtonHolder,
		AccountInfoListener, IncomingMessageListener {
	public static final String EXTRA_LONG_TIME = "LONG_TIME";

	public static final String EXTRA_CHAT_MESSAGE = "CHAT_MESSAGE";

	public static final String EXTRA_ACCOUNT_INFO = "ACCOUNT_INFO";

	public static final String EXTRA_NOTIFICATION_ID = "NOTIFICATION_ID";

	/**
	 * Intent action that only closes the screen, whether it arrives in onCreate or in onNewIntent.
	 */
	public static final String ACTION_FINISH = "com.valbetec.saywhat.action.FINISH";

	/**
	 * Boolean extra that selects can-you-talk mode, which also makes isSingleCallButton return
	 * true.
	 */
	public static final String EXTRA_CAN_YOU_TALK = "CAN_YOU_TALK";

	public static final String ACTION_SMS_SENT = "com.valbetec.saywhat.caller.action.SMS_SENT";

	public static final String ACTION_SMS_DELIVERED = "com.valbetec.saywhat.caller.action.SMS_DELIVERED";

	/**
	 * Milliseconds between steps of the waiting animation in onWait.
	 */
	private static final long WAIT_ANIM_DELAY = 1000;

	/**
	 * Unregistered and cleared in onDestroy when set.
	 */
	private BroadcastReceiver mDeliveredReceiver;

	private BroadcastReceiver mSentReceiver;

	private boolean mIsCanYouTalkMode;

	private String mPhoneNum;

	/**
	 * Server-side profile of the other party, package-private so CallerAccountInfoListener can set
	 * it; when null, setupUI shows only the number.
	 */
	AccountInfo mAccountInfo;

	/**
	 * True once a lookup has finished, including a cache hit or a "not found" answer; together
	 * with mPassed10Secs it decides in onCallClick whether a message is attached to the call.
	 */
	private boolean mAccountInfoRetrieved;

	private ChatMessage mChatMessage;

	private Uri mPhoneUri;

	private JabberService.JabberClientBinder mJabberClientBinder;

	/**
	 * Time shown beside the message balloon: the intent extra for a missed message, or the moment
	 * a reply arrived.
	 */
	private long mDateTimeStamp;

	/**
	 * Set when account info came from the cache, so onServiceConnected refreshes it from the
	 * server.
	 */
	private boolean mNeedRefresh;

	private TextView mCYTMessage1;

	private TextView mCYTMessage2;

	private TextView mCYTMessage3;

	/**
	 * Request sent by onCanYouTalkClick; incoming acks and replies count only when they match its
	 * session.
	 */
	private ChatMessage mCanYouTalkMsg;

	private View mRootView;

	private Handler mHandler;

	private CallButton mCallButton;

	/**
	 * Name and avatar from the phone's contacts, drawn over the server profile by
	 * updateContactInfoView and passed on to startCall.
	 */
	private AccountInfo mContactInfo;

	/**
	 * Set by a delayed task ten seconds after onCreate.
	 */
	private boolean mPassed10Secs;

	protected MsgCategoryGallery mGallery;


	/**
	 * Subclasses returning true skip intent parsing and service binding and take the other party
	 * from getLastCallAccountInfo.
	 */
	public boolean isTutorial() {
		return false;
	}

	/**
	 * Reached only when isTutorial returns true, so a subclass that turns tutorial mode on must
	 * override this.
	 */
	protected AccountInfo getLastCallAccountInfo() {
		throw new IllegalStateException();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// A request to place the call directly is passed to PhoneUtils, and the screen closes
		// without ever showing.
		if (intent.getBooleanExtra(Consts.EXTRA_SAYWHAT_CALLING, false)) {
			PhoneUtils.call(getApplicationContext(), intent.getData());
			finish();
			return;
		}
		if (Log.DEBUG) {
			Log.d("CallerActivity", "onCreate: action=" + intent.getAction() + ", data=" + intent.getData()
					);
		}

		Profile p = SayWhatApp.getInstance().getProfile();
		// Without a profile, or with it disabled outside the tutorial, the user is sent to
		// settings instead.
		if (p == null || (!p.isEnabled() && !this.isTutorial())) {
			finish();
			startActivity(new Intent(this, SettingsActivity.class));
			return;
		}
		if (ACTION_FINISH.equals(intent.getAction())) {
			finish();
			return;
		}

		mIsCanYouTalkMode = intent.getBooleanExtra(EXTRA_CAN_YOU_TALK, false);

		// If inflating the layout throws, the activity restarts itself with the same intent.
		try {
			this.setContentView(R.layout.dialer);
		} catch (Exception e) {
			if (Log.DEBUG) {
				Log.d("CallerActivity", e.toString());
			}
			finish();
			startActivity(intent);
			return;
		}

		this.mHandler = new Handler();

		mRootView = findViewById(R.id.root);

		mGallery = (MsgCategoryGallery) findViewById(R.id.gallery);
		mCallButton = (CallButton) findViewById(R.id.call);

		// Launched from a notification: the extras already carry the account and message, so no
		// number has to be extracted.
		if (intent.getExtras() != null && intent.getExtras().containsKey(EXTRA_NOTIFICATION_ID)) {

			int notification = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
			if (mIsCanYouTalkMode) {
				// A can-you-talk launch flagged FROM_BACKGROUND cancels notification id 0 instead
				// of the id in the extra.
				if ((intent.getFlags() & Intent.FLAG_FROM_BACKGROUND) == Intent.FLAG_FROM_BACKGROUND) {
					notification = 0;
				}
				handleCanYouTalk(intent);
			} else {
				handleMissedCall(intent);
			}
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(notification);

		} else {

			if (this.isTutorial()) {
				mAccountInfo = getLastCallAccountInfo();
				if (mAccountInfo == null) {
					finish();
					return;
				}
				mAccountInfoRetrieved = true;
				String normPhone = mAccountInfo.getPhoneNum().toString();
				mPhoneUri = Uri.parse("tel:" + Uri.encode(normPhone));
				mPhoneNum = mAccountInfo.getPhoneNum().toString();
			} else {
				if (Log.DEBUG) {
					Log.d("CallerActivity", "Extracting phone number");
				}
				// Falls back to the platform's own extraction when the intent and contact lookups
				// give nothing.
				mPhoneNum = extractPhoneNum(intent);
				if (Log.DEBUG) {
					Log.d("CallerActivity", "Extracted: " + mPhoneNum);
				}
				if (mPhoneNum == null) {
					mPhoneNum = PhoneNumberUtils.getNumberFromIntent(intent, this);
					if (Log.DEBUG) {
						Log.d("CallerActivity", "Second attempt> Extracted: " + mPhoneNum);
					}
				}
				mCallButton.start();
				// Content URIs from contact picks become a tel: URI with a leading plus, e.g.
				// mPhoneNum 441234567 gives tel:+441234567; any other URI is used unchanged.
				mPhoneUri = (intent.getData().getScheme().equals("content")) ? Uri.parse("tel:+" + mPhoneNum)
						: intent.getData();

				if (Log.DEBUG) {
					Log.d("CallerActivity", "PhoneUri: " + mPhoneUri.toString());
				}

				// An account passed in the intent makes the server lookup unnecessary; otherwise
				// mAccountInfoRetrieved stays false until a lookup finishes.
				mAccountInfo = intent.getParcelableExtra(EXTRA_ACCOUNT_INFO);
				mAccountInfoRetrieved = mAccountInfo != null;
			}

			// The root view stays hidden until setupUI makes it visible.
			clearUI();
		}

		setupUI();

		if (!isTutorial()) {
			Intent intent1 = new Intent(this, JabberService.class);
			// Flags 0 means this bind does not create the service; the result is kept so onDestroy
			// unbinds only after a successful bind.
			mServiceBound = bindService(intent1, mServiceConnection, 0);
			retrieveContactInfo();
		}

		if (!mIsCanYouTalkMode && !this.isTutorial()) {
			mGallery.startBounceAnimation();
		}
		
		// After ten seconds onCallClick attaches the selected message even if the account lookup
		// has not finished.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mPassed10Secs = true;				
			}
		}, 10000);		

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// All touches on the activity go to the gallery.
		return mGallery.onTouchEvent(event);
	}

	@Override
	public void onBackPressed() {
		// The gallery gets the back press first; only when it does not use it does the activity
		// close and cancel its notification.
		if (!mGallery.handleBackButtonClick()) {
			super.onBackPressed();
	
			int notification = getIntent().getIntExtra(EXTRA_NOTIFICATION_ID, 0);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(notification);
		}
	}

	/**
	 * Takes the platform number for a non-content data URI, otherwise the display form of
	 * mPhoneNum, and passes it through Helper.removeZeroPrefix; this is the form shown on screen
	 * and used for the contact lookup.
	 */
	private String getRawPhoneNum() {
		Intent intent = getIntent();
		String phoneNum = ((intent.getData() != null) && !intent.getData().getScheme().equals("content")) ? PhoneNumberUtils
				.getNumberFromIntent(intent, this) : Helper.getDisplayPhoneNum(mPhoneNum);
		phoneNum = Helper.removeZeroPrefix(phoneNum);
		return phoneNum;
	}

	/**
	 * Looks the number up in the phone's contacts through PhoneUtils; an empty number skips the
	 * lookup, and the result only overrides the header.
	 */
	private void retrieveContactInfo() {
		String rawPhoneNum = getRawPhoneNum();
		if (!TextUtils.isEmpty(rawPhoneNum)) {
			PhoneUtils.executeContactTask(this, rawPhoneNum, new PhoneUtils.ContactInfoListener() {

				@Override
				public void onContactInfoRetrieved(AccountInfo accountInfo) {
					mContactInfo = accountInfo;
					updateContactInfoView();
				}
			});
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (Log.DEBUG) {
			Log.d("CallerActivity", "onNewIntent; action: " + intent.getAction());
		}

		if (ACTION_FINISH.equals(intent.getAction())) {
			finish();
		} else {
			finish();
			startActivity(intent);
			this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	@Override
	protected void onDestroy() {
		// Listeners are detached before the binder is dropped so that no more callbacks reach this
		// activity.
		super.onDestroy();		

		if (mCallButton != null) {
			mCallButton.stop();
		}

		if (mJabberClientBinder != null) {
			mJabberClientBinder.removeLoginListener(this);
			if (mJabberClientBinder.getJabberClient() != null) {
				mJabberClientBinder.getJabberClient().removeIncomingMessageListener(this);
			}
			if (mRefreshLoginListener != null) {
				mJabberClientBinder.removeLoginListener(mRefreshLoginListener);
			}
			mJabberClientBinder = null;
		}

		// Bound in onCreate whether or not the service connected (or disconnected) since.
		if (mServiceBound) {
			unbindService(mServiceConnection);
		}

		if (mSentReceiver != null) {
			unregisterReceiver(mSentReceiver);
			mSentReceiver = null;
		}

		if (mDeliveredReceiver != null) {
			unregisterReceiver(mDeliveredReceiver);
			mDeliveredReceiver = null;
		}

	}

	/**
	 * Replaces a cached profile with fresh server data through CallerAccountInfoListener. If the
	 * client is not logged in, mRefreshLoginListener waits for login; it removes itself after a
	 * successful login, but after a login error only once the activity is finishing. Called only
	 * from onServiceConnected, so the binder is set.
	 */
	private void refreshAccountInfo() {
		mNeedRefresh = false;
		if (mJabberClientBinder.checkState(JabberService.JabberClientBinder.STATE_LOGGED_IN)) {
			mJabberClientBinder.getJabberClient().getAccountInfo(Helper.toJabberUName(mPhoneNum),
					new CallerAccountInfoListener(this));
		} else {
			mJabberClientBinder.addLoginListener(mRefreshLoginListener = new LoginListener() {

				@Override
				public void onLoginError(Exception e) {
					if (isFinishing() && mJabberClientBinder != null) {
						mJabberClientBinder.removeLoginListener(this);
					}
				}

				@Override
				public void onLoggedIn(JabberClient client) {
					if (mJabberClientBinder != null) {
						mJabberClientBinder.removeLoginListener(this);
					}
					if (!isFinishing()) {
						client.getAccountInfo(Helper.toJabberUName(mPhoneNum), new CallerAccountInfoListener(
								CallerActivity.this));
					}
				}
			});
		}
	}

	/**
	 * Registered in onServiceConnected when no account info is known; the lookup result comes back
	 * to onAccountInfoRetrieved.
	 */
	@Override
	public void onLoggedIn(JabberClient client) {
		client.getAccountInfo(Helper.toJabberUName(mPhoneNum), this);
	}

	@Override
	public void onLoginError(Exception e) {

	}

	/**
	 * Caches the result for later screens and redraws; a null result leaves every field unchanged.
	 */
	@Override
	public void onAccountInfoRetrieved(AccountInfo accountInfo) {
		if (accountInfo != null) {
			mAccountInfo = accountInfo;
			mAccountInfoRetrieved = true;

			AccountInfoCache infoCache = AccountInfoCache.getInstance();
			infoCache.addAccountInfo(getApplicationContext(), accountInfo);

			if (!isFinishing()) {
				setupUI();
			}
		}
	}

	@Override
	public void onAccountInfoRetrieveError(Exception e) {
		if (!isFinishing()) {
			// An XMPP 404 error or AccountInfoNotFound means the number has no account, so the
			// lookup counts as finished with no info.
			if ((e instanceof XMPPException && ((XMPPException) e).getXMPPError() != null
					&& ((XMPPException) e).getXMPPError().getCode() == 404)
					|| (e instanceof JabberClient.AccountInfoNotFound)) {
				// account info does not exist
				mAccountInfo = null;
				mAccountInfoRetrieved = true;
				return;
			} else {
				// Other errors retry only while the client is connected, drawing on mTryNum for
				// the whole life of the activity: starting from 5, the sixth failure in a row no
				// longer retries.
				if (mTryNum > 0 && mJabberClientBinder != null && mJabberClientBinder.getJabberClient() != null
						&& mJabberClientBinder.getJabberClient().isConnected()) {
					mTryNum--;
					mJabberClientBinder.getJabberClient().getAccountInfo(Helper.toJabberUName(mPhoneNum), this);
				}
			}
		}
	}

	/**
	 * Retries left for onAccountInfoRetrieveError.
	 */
	private int mTryNum = 5;
	private boolean mServiceBound;
	private LoginListener mRefreshLoginListener;

	/**
	 * On connect the cache is tried first: a hit is shown at once and refreshed from the server
	 * when the network is up, while a miss leads to a direct lookup, or to waiting for login. With
	 * no network and no cached entry nothing is requested.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mJabberClientBinder = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mJabberClientBinder = (JabberService.JabberClientBinder) service;

			if (mAccountInfo == null) {
				AccountInfoCache infoCache = AccountInfoCache.getInstance();
				mAccountInfo = infoCache.getAccountInfo(getApplicationContext(), Helper.toJabberUName(mPhoneNum));

				if (mAccountInfo != null) {
					mNeedRefresh = true;
					mAccountInfoRetrieved = true;
				}
			}

			if (mAccountInfo == null) {
				if (SayWhatApp.getInstance().isNetworkAvailable()) {

					if (mJabberClientBinder.checkState(JabberService.JabberClientBinder.STATE_LOGGED_IN)) {
						mJabberClientBinder.getJabberClient().getAccountInfo(Helper.toJabberUName(mPhoneNum),
								CallerActivity.this);
					} else {
						mJabberClientBinder.addLoginListener(CallerActivity.this);
					}
				}
			} else {
				if (mNeedRefresh && SayWhatApp.getInstance().isNetworkAvailable()) {
					refreshAccountInfo();
				}
				setupUI();
			}
		}
	};

	private void handleMissedCall(Intent intent) {
		mAccountInfo = intent.getParcelableExtra(EXTRA_ACCOUNT_INFO);
		mAccountInfoRetrieved = true;
		mChatMessage = intent.getParcelableExtra(EXTRA_CHAT_MESSAGE);
		mDateTimeStamp = intent.getLongExtra(EXTRA_LONG_TIME, 0);

		// mPhoneNum is kept without a plus; the plus is added only for the tel: URI and the SMS
		// destination.
		mPhoneUri = Uri.parse("tel:+" + mAccountInfo.getPhoneNum().toString());
		mPhoneNum = mAccountInfo.getPhoneNum().toString();
		// Preselects the missed message's category in the gallery.
		mGallery.selectCategoryMessage(mChatMessage.getCategory(), false, false, true);
	}

	private void handleCanYouTalk(Intent intent) {
		mAccountInfo = intent.getParcelableExtra(EXTRA_ACCOUNT_INFO);
		mAccountInfoRetrieved = true;
		mChatMessage = intent.getParcelableExtra(EXTRA_CHAT_MESSAGE);
		mDateTimeStamp = intent.getLongExtra(EXTRA_LONG_TIME, 0);

		mPhoneUri = Uri.parse("tel:+" + mAccountInfo.getPhoneNum().toString());
		mPhoneNum = mAccountInfo.getPhoneNum().toString();

		handleEvent(AnalyticCategories.CATEGORY_RECIPIENT, AnalyticActions.ACTION_REPLYING, AnalyticLabels.LABEL_REPLYING_REQUEST);

		// setupUI styles these fields in can-you-talk mode, so they have to be found before it
		// runs.
		mCYTMessage1 = (TextView) findViewById(R.id.message_cyt_1);
		mCYTMessage2 = (TextView) findViewById(R.id.message_cyt_2);
		mCYTMessage3 = (TextView) findViewById(R.id.message_cyt_3);

		// A received request of type TYPE_CHAT_REQUEST swaps the gallery for three reply texts
		// handled by onCYTMsgClick; any other message preselects the general category.
		if (ChatMessage.TYPE_CHAT_REQUEST.equals(mChatMessage.getMsgType())) {
			mGallery.setVisibility(View.GONE);
			mCYTMessage1.setVisibility(View.VISIBLE);
			mCYTMessage2.setVisibility(View.VISIBLE);
			mCYTMessage3.setVisibility(View.VISIBLE);
		} else {
			mGallery.selectCategoryMessage(Message.GENERAL_MSG, false, false, true);
		}

		setupUI();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Any touch stops the call button that onCreate started, then dispatches as usual.
		if (mCallButton != null && mCallButton.isRunning()) {
			mCallButton.stop();
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Every path ends with finish() unless the activity was already finishing, and every path that
	 * gets past airplane mode places a call.
	 */
	public void onCallClick(View view) {
		if (Log.DEBUG) {
			Log.d("CallerActivity", "void onCallClick(View view)");
		}
	    DebugUtils.showDebugToast(SayWhatApp.getInstance(), "onCallClick");
	    if (isFinishing()) {
	        if (Log.DEBUG) {
	            Log.d("CallerActivity", "exit: activity is finishing");
	        }
	    } else {
	        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	        // While a call is ringing or active, the number is passed on for a plain call with no
	        // message.
	        if (telMgr.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
	            SayWhatApp.getInstance().startUsualCall(mPhoneUri);
	            finish();
	            if (Log.DEBUG) {
	                Log.d("CallerActivity", "starting usual call: Call State != TelephonyManager.CALL_STATE_IDLE");
	            }
	        } else {
	            boolean isAirplaneModeOn = Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON,
	                    0) == 1;
	            if (isAirplaneModeOn) {
	                Toast.makeText(this, R.string.msg_airplane_mode, Toast.LENGTH_SHORT).show();
	                finish();
	                if (Log.DEBUG) {
	                    Log.d("CallerActivity", "exit: isAirplaneModeOn");
	                }
	            } else {
	                int notification = getIntent().getIntExtra(EXTRA_NOTIFICATION_ID, 0);
	                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	                notificationManager.cancel(notification);
	                
	                // No message is attached until the account lookup has finished or ten seconds
	                // have passed since onCreate.
	                if (!mAccountInfoRetrieved && !mPassed10Secs) {
	                    if (Log.DEBUG) {
	                        Log.d("CallerActivity", "starting usual call: !(mAccountInfoRetrieved || mPassed10Secs)");
	                    }
	                    DebugUtils.showDebugToast(SayWhatApp.getInstance(), "starting USUAL call");
	                    SayWhatApp.getInstance().startUsualCall(mPhoneUri);
	                } else {
	                    CategoryMessage msg = mGallery.getSelectedCategoryMessage();
	                    int catId = mGallery.getSelectedCategoryId();
	                    String xmppMsg, smsMsg;
	                    // With no text message selected, an icon index of -1 means nothing was
	                    // chosen and a plain call follows; a chosen icon goes over XMPP as its
	                    // resource name and by SMS as prepared text.
	                    if (msg == null) {
	                        int selIconIndex = mGallery.getSelectedIconIndex();
	                        if (selIconIndex == -1) {
	                            if (Log.DEBUG) {
	                                Log.d("CallerActivity", "starting usual call: message is not selected");
	                            }
	                            SayWhatApp.getInstance().startUsualCall(mPhoneUri);
	                            finish();
	                            this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	                            return;
	                        } else {
	                            smsMsg = PhoneUtils.prepareCallWithIcon(this.getResources(),
	                                    MsgCategoryGallery.ICON_STRINGS[selIconIndex]);
	                            xmppMsg = getResources().getResourceName(MsgCategoryGallery.ICONS[selIconIndex]);

	                            handleEvent(AnalyticCategories.CATEGORY_CALLER, AnalyticActions.ACTION_CALLING, AnalyticLabels.LABEL_CALLING_WITH_ICON + " " + (xmppMsg == null ? smsMsg
	                                    : xmppMsg));
	                        }
	                    } else {
	                        // A chosen text message goes over XMPP as is, and by SMS wrapped by
	                        // prepareCallWithMessage.
	                        String txtMsg = Helper.retrieveMessage(this, msg);
	                        smsMsg = PhoneUtils.prepareCallWithMessage(this.getResources(), txtMsg);
	                        xmppMsg = txtMsg;

	                        handleEvent(AnalyticCategories.CATEGORY_CALLER, AnalyticActions.ACTION_CALLING, AnalyticLabels.LABEL_CALLING_WITH_TEXT + " " + (xmppMsg == null ? smsMsg
	                                : xmppMsg));
	                    }
	                    if (Log.DEBUG) {
	                        Log.d("CallerActivity", String.format("starting call: mPhoneNum=%s, mPhoneUri=%s", mPhoneNum,
	                                mPhoneUri.toString()));
	                    }
	                    DebugUtils.showDebugToast(SayWhatApp.getInstance(), "starting SayWhat call");
	                    // Both the normalized and the raw number are passed, with the server
	                    // profile and the contact details, either of which may be null.
	                    SayWhatApp.getInstance().startCall(mPhoneNum, getRawPhoneNum(), mPhoneUri, catId, xmppMsg,
	                            smsMsg, mAccountInfo, mContactInfo);
	                }

	                finish();
	                this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	            }
	        }
	    }
	}

	/**
	 * Airplane mode only shows a toast. With a known account and a client the request goes over
	 * XMPP and falls back to SMS only if sending fails; otherwise it goes straight out by SMS.
	 * Both routes start the waiting animation.
	 */
	public void onCanYouTalkClick(View view) {
		boolean isAirplaneModeOn = Settings.System
				.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
		if (isAirplaneModeOn) {
			Toast.makeText(this, R.string.msg_airplane_mode, Toast.LENGTH_SHORT).show();
		} else {
			// Before the service connects there is no binder; the request then goes by SMS.
			JabberClient client = mJabberClientBinder == null ? null : mJabberClientBinder.getJabberClient();
			if (mAccountInfo != null && client != null) {
				handleEvent(AnalyticCategories.CATEGORY_CALLER, AnalyticActions.ACTION_SENDING, AnalyticLabels.LABEL_SENDING_REQUEST);
				String user = Helper.toJabberUName(mPhoneNum);
				mCanYouTalkMsg = ChatMessage
						.createRequestMessage(SayWhatApp.getInstance().getApplicationContext(), user,
								Message.CATEGORY_CAN_YOU_TALK, getString(R.string.msg_can_you_talk));
				client.sendTextMessage(new Handler(), user, mCanYouTalkMsg.formatMsg(), new SendMessageListener() {

					@Override
					public void onError(JabberClient client, Exception e) {
						// fall back to SMS when the XMPP message could not be sent
						final String smsMsg = PhoneUtils.prepareSendCanYouTalk(getResources());
						Helper.sendSMSMessage(SayWhatApp.getInstance(), "+" + mPhoneNum, smsMsg,
								new Helper.MessageSendListener() {

									@Override
									public void messageSent(boolean resultOk) {

									}

									@Override
									public void messageDelivered() {

									}
								}, 0);

					}
				});
				// Lets the ack and reply be matched in handleAckMessage and handleIncomingMessage.
				client.addIncomingMessageListener(this);
			} else {
				final String smsMsg = PhoneUtils.prepareSendCanYouTalk(getResources());
				Helper.sendSMSMessage(SayWhatApp.getInstance(), "+" + mPhoneNum, smsMsg, new Helper.MessageSendListener() {

					@Override
					public void messageSent(final boolean resultOk) {
						// A successful SMS send is shown as delivered after 15 seconds unless a
						// delivery report does so sooner; a failed send leaves the waiting view
						// up.
						mRootView.postDelayed(new Runnable() {

							@Override
							public void run() {
								if (!isFinishing() && resultOk) {
									onDelivered();
								}
							}
						}, 15000);
					}

					@Override
					public void messageDelivered() {
						onDelivered();
					}
				}, 0);
			}
			onWait();
		}
	}

	/**
	 * The first square stays light while the other two cycle every WAIT_ANIM_DELAY ms: counter 1
	 * lights square 2, counter 2 lights squares 2 and 3, counter 3 darkens both, and so on. Once
	 * the waiting view is hidden, the next tick clears the squares and stops posting.
	 */
	private void onWait() {
		findViewById(R.id.can_you_talk).setVisibility(View.INVISIBLE);
		final View waitView = findViewById(R.id.waiting);
		waitView.setVisibility(View.VISIBLE);
		final ImageView square1 = (ImageView) findViewById(R.id.square_1);
		final ImageView square2 = (ImageView) findViewById(R.id.square_2);
		final ImageView square3 = (ImageView) findViewById(R.id.square_3);

		square1.setVisibility(View.VISIBLE);
		square2.setVisibility(View.VISIBLE);
		square3.setVisibility(View.VISIBLE);

		square1.setImageResource(R.drawable.wait_light);
		square2.setImageResource(R.drawable.wait_dark);
		square3.setImageResource(R.drawable.wait_dark);

		waitView.postDelayed(new Runnable() {
			int mCounter = 1;

			@Override
			public void run() {
				if (waitView.getVisibility() != View.VISIBLE) {
					square1.setImageDrawable(null);
					square2.setImageDrawable(null);
					square3.setImageDrawable(null);

					square1.setVisibility(View.INVISIBLE);
					square2.setVisibility(View.INVISIBLE);
					square3.setVisibility(View.INVISIBLE);

				} else {

					square2.setImageResource((mCounter % 3 > 0) ? R.drawable.wait_light : R.drawable.wait_dark);
					square3.setImageResource((mCounter % 3 > 1) ? R.drawable.wait_light : R.drawable.wait_dark);

					mCounter++;
					waitView.postDelayed(this, WAIT_ANIM_DELAY);
				}
			}
		}, WAIT_ANIM_DELAY);
	}

	/**
	 * Hiding the waiting view ends onWait's loop at its next tick.
	 */
	private void onDelivered() {
		findViewById(R.id.waiting).setVisibility(View.INVISIBLE);
		findViewById(R.id.delivered).setVisibility(View.VISIBLE);
	}

	/**
	 * Sends the tapped reply text as the answer to the received request, calls
	 * PhoneUtils.playNotification and closes the screen.
	 */
	public void onCYTMsgClick(View target) {
		int notification = getIntent().getIntExtra(EXTRA_NOTIFICATION_ID, 0);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notification);
		TextView selectedText = (TextView) target;
		String txtMsg = selectedText.getText().toString();
		SayWhatApp.getInstance().replyCanYouTalk(mChatMessage, Message.CATEGORY_CAN_YOU_TALK,
				txtMsg);
		PhoneUtils.playNotification(this);
		finish();
		this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	private void clearUI() {
		((TextView) findViewById(R.id.firts_name)).setText("");
		((TextView) findViewById(R.id.last_name)).setText("");
		((ImageView) findViewById(R.id.avatar)).setImageBitmap(null);
		// Hidden until setupUI runs, so empty fields are never shown.
		this.mRootView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Can run many times as data arrives: it fills the header from mAccountInfo or with just the
	 * number, reapplies the contact override, and shows the missed message balloon.
	 */
	final void setupUI() {
		if (mAccountInfo == null) {
			((TextView) findViewById(R.id.phone_num)).setText(getRawPhoneNum());
			((TextView) findViewById(R.id.phone_num)).setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_BOLD));
		} else {
			((TextView) findViewById(R.id.firts_name)).setText(mAccountInfo.getFirstName());
			((TextView) findViewById(R.id.firts_name)).setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_BOLD));

			((TextView) findViewById(R.id.last_name)).setText(mAccountInfo.getLastName());
			((TextView) findViewById(R.id.last_name)).setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_BOLD));

			((TextView) findViewById(R.id.phone_num)).setText(getRawPhoneNum());
			((TextView) findViewById(R.id.phone_num)).setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_BOLD));

			((ImageView) findViewById(R.id.avatar)).setImageBitmap(mAccountInfo.getAvatar());
		}

		// Contact name and avatar take priority over the server profile, so they are reapplied
		// after each redraw.
		updateContactInfoView();

		if (mChatMessage != null) {
			((TextView) findViewById(R.id.missed_message)).setTypeface(Helper.getTypeface(this,
					Consts.CONFIG_FONT_DIN_PRO_MEDIUM));
			setMissedMessage(mChatMessage.getMsgBody());
			((TextView) findViewById(R.id.missed_timestamp)).setTypeface(Helper.getTypeface(this,
					Consts.CONFIG_FONT_DIN_PRO_MEDIUM));
		}

		this.mRootView.setVisibility(View.VISIBLE);

		if (mIsCanYouTalkMode) {
			findViewById(R.id.bubble).setVisibility(View.INVISIBLE);
			mCYTMessage1.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_MEDIUM));
			mCYTMessage2.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_MEDIUM));
			mCYTMessage3.setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_MEDIUM));
		}

		((TextView) findViewById(R.id.can_you_title)).setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_MEDIUM));
		((TextView) findViewById(R.id.talk_title)).setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_MEDIUM));

		((TextView) findViewById(R.id.waiting)).setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_MEDIUM));
		((TextView) findViewById(R.id.delivered)).setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_MEDIUM));

		((TextView) findViewById(R.id.missed_message)).setTypeface(Helper.getTypeface(this, Consts.CONFIG_FONT_DIN_PRO_MEDIUM));
	}

	/**
	 * Tries the number carried by the intent first: with separators stripped, it is normalized if
	 * isGlobalPhoneNumber accepts it, keeping the stripped form if normalization gives null.
	 * Otherwise the data URI is resolved through contacts, and null is returned when nothing is
	 * found.
	 */
	private String extractPhoneNum(Intent intent) {

		String phoneNum = PhoneNumberUtils.getNumberFromIntent(intent, this);
		if (!TextUtils.isEmpty(phoneNum)) {
			phoneNum = PhoneNumberUtils.stripSeparators(phoneNum);
			if (!TextUtils.isEmpty(phoneNum)) {
				if (PhoneNumberUtils.isGlobalPhoneNumber(phoneNum)) {
					phoneNum = PhoneNumberUtils.stripSeparators(phoneNum);
					String normalizedPhone = Helper.normalizePhoneNum(phoneNum);
					return (normalizedPhone != null) ? normalizedPhone : phoneNum;
				} else if (!TextUtils.isEmpty(phoneNum)) {
					return phoneNum;
				}
			}
		}
		Uri data = intent.getData();

		if (data == null) {
			return null;
		}

		String dataStr = data.toString();
		String uriStr = Contacts.CONTENT_URI.toString();
		// A URI outside Contacts is mapped to a contact id and then to that contact's first phone
		// row; a Contacts URI is queried for its number directly.
		if (!dataStr.contains(uriStr)) {
			String[] projection = { Phone.CONTACT_ID };
			Cursor c = getContentResolver().query(data, projection, null, null, null);
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						String contactId = c.getString(0);
						Cursor phones = getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.NUMBER },
								Phone.CONTACT_ID + "=?", new String[] { contactId }, null);
						if (phones != null) {
							try {
								if (phones.moveToFirst()) {
									String simplePhone = phones.getString(0);
									return Helper.normalizePhoneNum(simplePhone);
								}
							} finally {
								phones.close();
							}
						}
					}
				} finally {
					c.close();
				}
			}
		} else {
			String[] projection = new String[] { Phone.NUMBER };
			Cursor c = getContentResolver().query(data, projection, null, null, null);
			try {
				if (c.moveToFirst()) {
					return Helper.normalizePhoneNum(c.getString(0));
				}
			} finally {
				c.close();
			}
		}
		return null;
	}

	@Override
	public void onIncomingMessageReceive(JabberClient jabberClient, String from, final ChatMessage chatMsg) {
		// Work moves to the UI thread; acks go to handleAckMessage, can-you-talk messages to
		// handleIncomingMessage, and anything else is ignored.
		if (chatMsg != null) {
			if (ChatMessage.TYPE_CHAT_ACK.equals(chatMsg.getMsgType())) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						handleAckMessage(chatMsg);
					}
				});
			} else if (chatMsg.getCategory() == Message.CATEGORY_CAN_YOU_TALK) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						handleIncomingMessage(chatMsg);
					}
				});
			}
		}
	}

	private void handleAckMessage(ChatMessage chatMsg) {
		// Only an ack for the request this screen sent switches the view to delivered.
		if (!isFinishing() && mCanYouTalkMsg != null && mCanYouTalkMsg.equelSession(chatMsg)) {
			onDelivered();
		}
	}

	private void handleIncomingMessage(ChatMessage chatMsg) {
		// The first matching reply is shown in the balloon, stamped with the current time, and
		// then listening stops.
		if (mCanYouTalkMsg.equelSession(chatMsg)) {
			if (!isFinishing()) {
				mDateTimeStamp = System.currentTimeMillis();
				setMissedMessage(chatMsg.getMsgBody());

				if (mJabberClientBinder != null) {
					mJabberClientBinder.getJabberClient().removeIncomingMessageListener(this);
				}
			}
		}
	}

	private void setMissedMessage(String msg) {
		BallonController ballonController = new BallonController(mRootView);
		// A body that names an icon resource, as onCallClick sends over XMPP, is shown as that
		// icon's selected image; getIdentifier gives 0 for any other name, and the body is then
		// shown as text.
		int iconResId = getResources().getIdentifier(msg, null, null);

		if (iconResId > 0) {
			int count = MsgCategoryGallery.ICONS.length;
			for (int i = 0; i < count; i++) {
				if (iconResId == MsgCategoryGallery.ICONS[i]) {
					ballonController.showMessage(MsgCategoryGallery.ICONS_SELECTED[i], mDateTimeStamp);
					return;
				}
			}
		}
		ballonController.showMessage(msg, mDateTimeStamp);
	}

	private void updateContactInfoView() {
		if (mContactInfo != null) {
			// Name fields change only when the contact has a first name, and the avatar only when
			// the contact has one.
			if (!TextUtils.isEmpty(mContactInfo.getFirstName())) {
				((TextView) findViewById(R.id.firts_name)).setText(mContactInfo.getFirstName());
				((TextView) findViewById(R.id.last_name)).setText(mContactInfo.getLastName());
			}
			if (mContactInfo.getAvatar() != null) {
				((ImageView) findViewById(R.id.avatar)).setImageBitmap(mContactInfo.getAvatar());
			}
		}
	}

	@Override
	public boolean isSingleCallButton() {
		// Can-you-talk mode uses a single call button.
		return mIsCanYouTalkMode;
	}
}
