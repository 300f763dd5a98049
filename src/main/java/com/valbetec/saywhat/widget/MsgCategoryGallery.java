/*
 * Shows message categories as a horizontal gallery with one page per category, built from the
 * call-log database. Each page has a header, the chosen message, a row of five icons and a
 * drop-down list of that category's messages. MessageCategoryAdapter builds the pages,
 * ListMessageAdapter fills each page's message list, and MotionAdapter fills the icon row shown in
 * a MotionGallery. Selection state (mSelectedPosition, mSecondSelected, mIsItemViewSelected,
 * mSelectedMessage) lives on the outer gallery, is shared by all three adapters and is read back
 * whenever pages are rebuilt. The triangle button's Integer tag drives a small state machine:
 * ROLL_DOWN_VIEW opens the list, ADD_CATEGORY_MESSAGE or UPDATE_CATEGORY_MESSAGE switch to the
 * editor, and ADD_MESSAGE or UPDATE_MESSAGE save and close. Most helpers find their views inside
 * getSelectedView(), so they act only on the page that is currently selected.
 */
package com.valbetec.saywhat.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valbetec.saywhat.R;
import com.valbetec.saywhat.app.SayWhatApp;
import com.valbetec.saywhat.db.CallLogsDb;
import com.valbetec.saywhat.model.Category;
import com.valbetec.saywhat.model.CategoryMessage;
import com.valbetec.saywhat.util.Helper;
import com.valbetec.saywhat.util.Log;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Paging gallery that watches every touch itself to decide whether a gesture is a horizontal page
 * swipe or a tap or scroll inside the page.
 */
public class MsgCategoryGallery extends android.widget.Gallery {

	/**
	 * When true, the message at list position 1 counts as chosen whatever mSelectedPosition holds;
	 * ListMessageAdapter then highlights row 1, and checkItemView would read index 1.
	 */
	private boolean mSecondSelected;

	/**
	 * Index of the chosen message in the current category's list, or -1 for none; onScroll resets
	 * it whenever a swipe step is larger than 10 px.
	 */
	private int mSelectedPosition = -1;

	/**
	 * Fills a page's message list for one category; a row's text is white when it is the chosen
	 * message and black otherwise.
	 */
	public class ListMessageAdapter extends BaseAdapter {
		private ArrayList<CategoryMessage> mCategoriesMessages;
		private final Context mContext;
		private final LayoutInflater mInflator;
		private final Category mCategory;

		public ListMessageAdapter(final Context aContext,
				final ArrayList<CategoryMessage> aMessages,
				final Category aCategory) {
			mContext = aContext;
			mCategoriesMessages = aMessages;
			mInflator = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mCategory = aCategory;
		}

		public void setCategoryMessages(
				final ArrayList<CategoryMessage> aCategoriesMessages) {
			mCategoriesMessages = aCategoriesMessages;
		}

		@Override
		public int getCount() {
			return mCategoriesMessages.size();
		}

		@Override
		public Object getItem(final int aPosition) {
			return mCategoriesMessages.get(aPosition);
		}

		@Override
		public long getItemId(final int aPosition) {
			// Every row reports id 0; the click listeners here work with positions, not ids.
			return 0;
		}

		@Override
		public View getView(final int aPosition, final View aConvertView,
				final ViewGroup aParent) {
			// A fresh row is inflated on every call and aConvertView is ignored, so rows are never
			// reused.
			final View listMessageLayout = mInflator.inflate(
					R.layout.category_message_item, null);

			final CategoryMessage categoryMessage = mCategoriesMessages
					.get(aPosition);

			final TextView textView = (TextView) listMessageLayout
					.findViewById(R.id.textItem);
			textView.setText(getTextFromMessageCategory(categoryMessage));
			// The row's text view id is replaced by its position.
			textView.setId(aPosition);
			textView.setBackgroundResource(mCategory.getBackgroundResId());

			// Row highlight rule. Example: with mSecondSelected false, mIsItemViewSelected true
			// and mSelectedPosition 2, only row 2 is white; with mSecondSelected true, only row 1
			// is white even if mSelectedPosition is 3.
			if ((!mSecondSelected && mIsItemViewSelected && mSelectedPosition == aPosition)
					|| (mSecondSelected && aPosition == 1)) {
				textView.setTextColor(Color.WHITE);
			} else {
				textView.setTextColor(Color.BLACK);
			}

			return listMessageLayout;
		}
	}

	/**
	 * Adapter that generates the layouts displayed in "Category Gallery", one
	 * per category.
	 * 
	 * Each layout shows the category header, the selected category message,
	 * the icons of the category and a list with all category messages that a
	 * user can choose.
	 */
	public class MessageCategoryAdapter extends BaseAdapter {
		/**
		 * Tag values for the triangle button; handleTriangleButtonClick switches on them to pick
		 * the next step of the open, edit and save sequence.
		 */
		public static final int ROLL_DOWN_VIEW = 10;
		public static final int ADD_CATEGORY_MESSAGE = 11;
		public static final int UPDATE_CATEGORY_MESSAGE = 12;
		public static final int ADD_MESSAGE = 13;
		public static final int UPDATE_MESSAGE = 14;
		/** We need a reference to context of application */
		private final Context mContext;
		/** Need this field for generating layouts */
		private final LayoutInflater mLayoutInflater;
		/** Need this field for reading categories and messages */
		private final CallLogsDb mDb;
		/** Stores all categories that are displayed in the gallery */
		private ArrayList<Category> mCategories;

		/**
		 * Id of the category on the selected page; message queries and inserts use it, and
		 * onItemSelected and getView keep it in step with the selection.
		 */
		private int mCurrentCategoryId;

		/**
		 * True while the message list is dropped down; getView rebuilds pages in the open or
		 * closed layout from it, and handleBackButtonClick checks it.
		 */
		private boolean mIsListOpen;

		private Category mSelectedCategory;

		/**
		 * Shown on recipient pages only when non-null; otherwise the layout's own text stays.
		 */
		private String mBigFullName;

		private String mBigPhoneNum;

		/**
		 * Icon adapter of the page built last; each getView call overwrites it through
		 * configureMotionGallery.
		 */
		private MotionAdapter mMotionAdapter;

		/**
		 * Constructor, that initialises all fields, and reads categories from
		 * database
		 * 
		 * @param aContext
		 *            shouldn't be <code>null</code>
		 */
		public MessageCategoryAdapter(final Context aContext) {
			mContext = aContext;
			mLayoutInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			mDb = SayWhatApp.getInstance().getCallLogsDb();
			// mIsCanYouTalk is still false while init builds this adapter, so the first load uses
			// the normal categories; selectCategoryMessage reloads through updateData when it
			// switches modes.
			mCategories = mDb.getCategories(mIsCanYouTalk);
		}

		public void setBigFullName(final String aFullName) {
			mBigFullName = aFullName;
		}

		public void setBigPhoneNum(final String aPhoneNum) {
			mBigPhoneNum = aPhoneNum;
		}

		@Override
		public int getCount() {
			return mCategories.size();
		}

		public int getCurrentCategoryId() {
			return mCurrentCategoryId;
		}

		public Category getCurrentCategory() {
			return mSelectedCategory;
		}

		@Override
		public Object getItem(final int aPosition) {
			return mCategories.get(aPosition);
		}

		@Override
		public long getItemId(final int aPosition) {
			return aPosition;
		}

		/**
		 * Swaps in a fresh category list and notifies, so the gallery rebuilds every page from it.
		 */
		public void updateData(final boolean aIsCanYouTalk) {
			mCategories = mDb.getCategories(aIsCanYouTalk);
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int aPosition, final View aConvertView,
				final ViewGroup aParent) {
			final Category category = mCategories.get(aPosition);
			// Other methods read these fields as the current category, so only the selected page
			// sets them (onItemSelected does when the selection moves to a page already built).
			if (aPosition == getSelectedItemPosition()) {
				mSelectedCategory = category;
				mCurrentCategoryId = category.getCategoryId();
			}

			// Each page is inflated fresh and aConvertView is ignored, so page state is rebuilt
			// from the fields above every time.
			final View view = mLayoutInflater.inflate(R.layout.msg_gallery_item,
					null);
			// Layer visibilities come from the outer fields set through setVisibilityForHeader and
			// setVisibilityForMessagesLayout; until those are called, both ints are 0, which is
			// View.VISIBLE.
			view.findViewById(R.id.animationHeader1).setVisibility(
					mHeaderVisibility);
			view.findViewById(R.id.animationHeader2).setVisibility(
					mMessagesLayoutVisibility);

			final TextView headerTypeMsg = (TextView) view
					.findViewById(R.id.headerTypeMsg);

			configureHeaderView(headerTypeMsg, category);

			// The category title is hidden in 'Can you talk?' mode and in icon-message mode.
			if (mIsCanYouTalk || mIsIconMessage) {
				headerTypeMsg.setVisibility(View.GONE);
			}

			// An open list shows the 'plus' text beside the button, and a closed list shows the
			// black triangle.
			view.findViewById(R.id.triangleCategoryText).setVisibility(
					mIsListOpen ? View.VISIBLE : View.GONE);
			view.findViewById(R.id.triangle).setVisibility(
					mIsListOpen ? View.GONE : View.VISIBLE);
			((ImageButton) view.findViewById(R.id.triangleCategory))
					.setImageResource(category.getDrawableTrResId());

			// configureTriangleView resets the tag to ROLL_DOWN_VIEW, so it must run before the
			// open-list branch below, which overwrites the tag with ADD_CATEGORY_MESSAGE.
			final ImageButton triangleImage = (ImageButton) view
					.findViewById(R.id.triangleCategory);
			configureTriangleView(triangleImage, category);

			final MotionGallery motionGallery = (MotionGallery) view
					.findViewById(R.id.motionGallery);
			configureMotionGallery(motionGallery, category);

			final ListView messageList = (ListView) view
					.findViewById(R.id.listMessage);
			messageList.setFocusableInTouchMode(false);
			final TextView displayField = (TextView) view
					.findViewById(R.id.textViewMessage);
			displayField.setBackgroundDrawable(Helper.generateShapeDrawable(
					getContext(), category.getBackgroundResId()));

			loadSwipteGestureInTextView(displayField);

			configureListMessageByCategory(messageList, displayField, category);

			final EditText editText = (EditText) view
					.findViewById(R.id.editTextCategory);

			// A page rebuilt while the list is open stays open, and the next triangle press goes
			// to the editor; getTextPlus and getBlackTriangle act on the currently selected page,
			// not on the view being built.
			if (mIsListOpen) {
				triangleImage.setTag(ADD_CATEGORY_MESSAGE);
				if (!mIsGalleryTutorial) {
					displayField.setVisibility(View.GONE);
				}
				motionGallery.setVisibility(View.GONE);
				messageList.setVisibility(View.VISIBLE);
				getTextPlus().setVisibility(View.VISIBLE);
				getBlackTriangle().setVisibility(View.GONE);
			} else {
				displayField.setVisibility(View.VISIBLE);
				// On the recipient screen the icon row stays hidden here; configureMotionGallery
				// decides its visibility instead.
				if (!mIsRecepienGallery) {
					motionGallery.setVisibility(View.VISIBLE);
				}
				messageList.setVisibility(View.GONE);

				editText.setVisibility(View.GONE);
			}

			configureRecipientScreen(view, messageList, category);

			return view;
		}

		private void configureRecipientScreen(final View aView,
				final ListView aMessageList, final Category aCategory) {
			// Name and phone fields exist only in the recipient layout, and they follow the
			// messages layer's visibility.
			if (mIsRecepienGallery) {
				final TextView bFull = (TextView) aView
						.findViewById(R.id.big_firts_name);

				final TextView bPhone = (TextView) aView
						.findViewById(R.id.big_phone_num);

				if (mBigFullName != null) {
					bFull.setText(mBigFullName);
				}
				bFull.setVisibility(mMessagesLayoutVisibility);
				if (mBigPhoneNum != null) {
					bPhone.setText(mBigPhoneNum);
				}
				bPhone.setVisibility(mMessagesLayoutVisibility);

			}

		}

		/**
		 * This method configure view, that displays category title
		 * 
		 * @param aHeaderTypeMsg
		 *            - text view that displays title for category
		 * @param aCategory
		 *            - category that is selected currently
		 */
		private void configureHeaderView(final TextView aHeaderTypeMsg,
				final Category aCategory) {
			// The title is upper-cased with the device's default locale.
			aHeaderTypeMsg.setText(mContext.getString(
					aCategory.getTitleResId()).toUpperCase(Locale.getDefault()));
			aHeaderTypeMsg.setBackgroundDrawable(Helper
					.generateShapeDrawable(getContext(), aCategory
							.getColorSelResId()));
		}

		/**
		 * This method configure view, that displays button, that opens list,
		 * with messages for current category
		 * 
		 * @param aTriangleImage
		 *            - button that opens list with categories messages
		 * @param aCategory
		 *            - category that is selected currently
		 */
		private void configureTriangleView(final ImageButton aTriangleImage,
				final Category aCategory) {
			// Set image and it related listener
			aTriangleImage.setTag(ROLL_DOWN_VIEW);
			aTriangleImage.setImageResource(aCategory.getDrawableTrResId());
			// The button acts on ACTION_DOWN and returns true for every event, so the press fires
			// at once and no click or long-click handling runs on it.
			aTriangleImage.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(final View aView,
						final MotionEvent aEvent) {
					if (aEvent.getAction() == MotionEvent.ACTION_DOWN) {
						handleTriangleButtonClick((ImageButton) aView);
					}

					return true;
				}
			});
		}

		/**
		 * Puts the selected page's button into its closed look: triangle image for the category,
		 * black triangle shown, 'plus' text hidden.
		 */
		protected void setTriangleBackground(final Category aSelectedCategory) {
			getTextPlus().setVisibility(View.GONE);
			getBlackTriangle().setVisibility(View.VISIBLE);
			getTriangle().setImageResource(
					aSelectedCategory.getDrawableTrResId());
		}

		/**
		 * This method handles all states of icon for triangle button. It
		 * implements logic of displaying, including the animation
		 * 
		 * @param aTriangleImage
		 *            - button that opens list with categories messages
		 */
		private void handleTriangleButtonClick(final ImageButton aTriangleImage) {
			if (Log.DEBUG) {
				Log.d("MsgCategoryGallery", "Triangle Button Click");
			}
			// The button is disabled for 1500 ms; a disabled view does not pass touches to its
			// touch listener, so taps during the running animations are dropped.
			aTriangleImage.setEnabled(false);
			aTriangleImage.postDelayed(new Runnable() {

				@Override
				public void run() {
					aTriangleImage.setEnabled(true);
				}
			}, 1500);

			final ListView listMessage = getSelectedListMessages();
			final EditText et = getEditTextView();
			final TextView firstTextMesage = getMessageTextView();

			// The tag must be one of the Integer constants above; every path that changes it sets
			// one of them.
			int state = (Integer) aTriangleImage.getTag();
			switch (state) {
			// Opens the list: hides the icon row (the tutorial keeps it), runs the drop-down and
			// clears any icon choice.
			case ROLL_DOWN_VIEW:
				if (!mIsGalleryTutorial) {
					getSelectedMotionGallery().setVisibility(View.GONE);
				}
				starDropDownAnimationFor(listMessage);
				setSelectedIcontAtIndex(-1);
				break;
			// Pressed while the list is open: folds the list away, swaps in an empty editor, and
			// arms ADD_MESSAGE for the next press.
			case ADD_CATEGORY_MESSAGE:
				mIsListOpen = false;
				changeSize();
				getTriangle().setTag(ADD_MESSAGE);
				et.setText("");
				break;

			// Reached from a long press on a message; the caller has already put the message text
			// into the editor.
			case UPDATE_CATEGORY_MESSAGE:
				mIsListOpen = false;
				changeSize();
				getTextPlus().setVisibility(View.GONE);
				getBlackTriangle().setVisibility(View.GONE);
				getTriangle().setImageResource(R.drawable.apply_message_triang);
				getTriangle().setTag(UPDATE_MESSAGE);
				break;
			// Saves the typed text as a new message, if there is any, then plays the roll
			// animation back to the closed layout.
			case ADD_MESSAGE:
				mIsListOpen = false;
				firstTextMesage.setVisibility(View.GONE);
				listMessage.setVisibility(View.GONE);
				startAddMessageAnimation(new AnimationListener() {

					@Override
					public void onAnimationStart(final Animation animation) {

					}

					@Override
					public void onAnimationRepeat(final Animation animation) {

					}

					@Override
					public void onAnimationEnd(final Animation animation) {
						aTriangleImage.setTag(ROLL_DOWN_VIEW);
						setTriangleBackground(mSelectedCategory);
						onEndAnimation();
					}
				});

				// Only non-empty text is saved, and the new message becomes the chosen one as the
				// last list entry. Example: with 3 messages the new one is index 3 and
				// mSecondSelected is false; with 1 message it lands at index 1, so mSecondSelected
				// becomes true.
				if (!TextUtils.isEmpty(et.getText().toString())) {
					addMessageForCategory(et);
					ArrayList<CategoryMessage> categoryMessages = mDb
							.getMessagesByCategoryId(mCurrentCategoryId,
									mIsRecepienGallery ? 0 : 1);
					mSelectedPosition = categoryMessages.size() - 1;
					mSecondSelected = mSelectedPosition == 1;
					mSelectedMessage = categoryMessages.get(mSelectedPosition);

					mIsItemViewSelected = true;
				}
				break;
			// Saves the edited text into mSelectedMessage and returns to the closed layout once
			// the roll animation ends.
			case UPDATE_MESSAGE:
				mIsListOpen = false;
				updateMessage(et);
				getTriangle().setTag(ROLL_DOWN_VIEW);
				setTriangleBackground(mSelectedCategory);
				et.setVisibility(View.GONE);
				startAddMessageAnimation(new AnimationListener() {

					@Override
					public void onAnimationStart(final Animation animation) {
					}

					@Override
					public void onAnimationRepeat(final Animation animation) {
					}

					@Override
					public void onAnimationEnd(final Animation animation) {
						getMessageTextView().setVisibility(View.VISIBLE);
						getSelectedListMessages().setVisibility(View.GONE);
						if (!mIsRecepienGallery) {
							getSelectedMotionGallery()
									.setVisibility(View.VISIBLE);
						}
						onEndAnimation();
						getTriangle().setTag(ROLL_DOWN_VIEW);
						setTriangleBackground(mSelectedCategory);
					};
				});
				break;
			}
		}

		/**
		 * Inserts the editor's text as a new message of the current category. The type value is 0
		 * on the recipient screen and 1 otherwise, the same value every query here filters on, so
		 * each mode sees only its own messages.
		 */
		private void addMessageForCategory(final EditText aEditText) {
			final CategoryMessage newCategoryMessage = new CategoryMessage(
					mCurrentCategoryId, aEditText.getText().toString(),
					mIsRecepienGallery ? 0 : 1);
			// compareTo("") != 0 is a non-empty check; empty text is not stored and the shown
			// message turns black.
			if (newCategoryMessage.getText().compareTo("") != 0) {

				mDb.addCategoryMessage(newCategoryMessage);
				((MsgCategoryGallery.ListMessageAdapter) getSelectedListMessages()
						.getAdapter())
						.setCategoryMessages(mDb.getMessagesByCategoryId(
								mCurrentCategoryId,
								mIsRecepienGallery ? 0 : 1));
				((MsgCategoryGallery.ListMessageAdapter) getSelectedListMessages()
						.getAdapter()).notifyDataSetChanged();
				getMessageTextView().setTextColor(Color.WHITE);
				getMessageTextView().setText(newCategoryMessage.getText());
				getMessageTextView().setTag(newCategoryMessage);
			} else {
				getMessageTextView().setTextColor(Color.BLACK);
			}
			hideKeyboard();
		}

		/**
		 * Needs mSelectedMessage to be non-null; it is edited in place before the emptiness check,
		 * so that check restores the old text when nothing is saved.
		 */
		private void updateMessage(final EditText aEditText) {
			final String oldText = mSelectedMessage.getText();
			mSelectedMessage.setText(aEditText.getText().toString());
			mSelectedMessage
					.setTypeCall(mIsRecepienGallery ? 0 : 1);
			if (mSelectedMessage.getText().compareTo("") != 0) {

				mDb.updateCategoryMessage(mSelectedMessage);
				((MsgCategoryGallery.ListMessageAdapter) getSelectedListMessages()
						.getAdapter())
						.setCategoryMessages(mDb.getMessagesByCategoryId(
								mCurrentCategoryId,
								mIsRecepienGallery ? 0 : 1));
				((MsgCategoryGallery.ListMessageAdapter) getSelectedListMessages()
						.getAdapter()).notifyDataSetChanged();
				// On the recipient screen with the second message chosen, the display text is left
				// unchanged and shown black.
				if (mIsRecepienGallery) {
					if (mSecondSelected) {
						getMessageTextView().setTextColor(Color.BLACK);
					} else {
						getMessageTextView().setTextColor(Color.WHITE);
						getMessageTextView().setText(
								mSelectedMessage.getText());
					}

				} else {
					getMessageTextView().setTextColor(Color.WHITE);
					getMessageTextView().setText(mSelectedMessage.getText());
				}
				getMessageTextView().setTag(mSelectedMessage);
			} else {
				// Nothing is saved, so the message keeps its text.
				mSelectedMessage.setText(oldText);
				getMessageTextView().setTextColor(Color.BLACK);
			}
			hideKeyboard();
		}

		/**
		 * Stretches the gallery to full parent height and sets a layout animation on the page,
		 * which fades in over 50 ms and slides the content down from one own-height above over 600
		 * ms.
		 */
		private void starDropDownAnimationFor(final ListView aListMessage) {

			getLayoutParams().height = ViewGroup.LayoutParams.FILL_PARENT;
			requestLayout();
			final AnimationSet set = new AnimationSet(true);
			final Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
			fadeInAnimation.setDuration(50);

			set.addAnimation(fadeInAnimation);

			final Animation slideDownAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1f,
					Animation.RELATIVE_TO_SELF, 0.0f);

			slideDownAnimation.setDuration(600);

			slideDownAnimation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(final Animation animation) {
					if (Log.DEBUG) {
						Log.d("Animator", "starDropDownAnimationFor: "
								+ "onAnimationStart");
					}

					// The switch to the open layout happens when the slide starts, so the list is
					// already visible as it slides in; mIsListOpen turns true here, not at the
					// tap.
					onStartAnimation();
					getMessageTextView().setVisibility(View.GONE);
					getSelectedListMessages().setVisibility(View.VISIBLE);
					getTriangle().setTag(ADD_CATEGORY_MESSAGE);
					setTriangleBackground(mSelectedCategory);
					getBlackTriangle().setVisibility(View.GONE);
					getTextPlus().setVisibility(View.VISIBLE);
					mIsListOpen = true;
				}

				@Override
				public void onAnimationRepeat(final Animation aAnimation) {

				}

				@Override
				public void onAnimationEnd(final Animation aAnimation) {
					if (Log.DEBUG) {
						Log.d("Animator", "starDropDownAnimationFor: "
								+ "onAnimationEnd");
					}
				}
			});
			set.addAnimation(slideDownAnimation);

			// Each child starts 0.25 of the animation length after the previous one.
			final LayoutAnimationController controller = new LayoutAnimationController(
					set, 0.25f);
			((ViewGroup) getViewLayout()).setLayoutAnimation(controller);

		}

		/**
		 * Configure motion gallery - here the adapter with icons will be loaded
		 * 
		 * @param aMotionGallery
		 *            - view that will be configured
		 * @param aCategory
		 *            - category that is selected currently
		 */
		private void configureMotionGallery(final MotionGallery aMotionGallery,
				final Category aCategory) {
			// Every page gets a new icon adapter for its own category, and the middle of its five
			// icons, index 2, is centred.
			aMotionGallery.setBackgroundDrawable(Helper
					.generateShapeDrawable(getContext(), aCategory
							.getBackgroundResId()));
			mMotionAdapter = new MotionAdapter(mContext,
					aCategory.getCategoryId());
			aMotionGallery.setAdapter(mMotionAdapter);
			aMotionGallery.setSelection(2); // set third image as selected in
			// this
			// category
			if (mIsRecepienGallery) {
				// On the recipient screen the icon row is shown exactly when the messages layer is
				// GONE.
				aMotionGallery.setVisibility(mMessagesLayoutVisibility == View.GONE ? View.VISIBLE
						: View.GONE);

			}

		}

		/**
		 * Configure list with all messages for one concrete category. Also
		 * configures and loads first message and sets selected, previously
		 * selected message, for current category.
		 * 
		 * @param aMessageList
		 *            - list view that will be configured
		 * @param aDisplayField
		 *            - text view that displays the selected message
		 * @param aCategory
		 *            - category that is selected currently
		 */
		private void configureListMessageByCategory(
				final ListView aMessageList, final TextView aDisplayField,
				final Category aCategory) {
			// Load all CategoryMessages
			aMessageList.setBackgroundResource(aCategory.getBackgroundResId());
			aMessageList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			// Messages are filtered by category and by the type value of the current mode (0 on
			// the recipient screen, 1 otherwise).
			final ArrayList<CategoryMessage> messages = mDb
					.getMessagesByCategoryId(aCategory.getCategoryId(),
							mIsRecepienGallery ? 0 : 1);
			final ListMessageAdapter msgAdap = new ListMessageAdapter(mContext,
					messages, aCategory);

			// Set first message as default
			aDisplayField.setText(getTextFromMessageCategory(messages.get(0)));
			aMessageList.setAdapter(msgAdap);

			aMessageList.setOnItemLongClickListener(new OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(
						final AdapterView<?> aParent, final View aView,
						final int aPosition, final long aId) {

					// On the recipient screen a tapped position is not stored, so the recipient's
					// chosen position stays as it was.
					if (!mIsRecepienGallery) {
						mSelectedPosition = aPosition;
					}
					mIsItemViewSelected = true;
					boolean totalRet = false;

					// When long clicked on Item in List of CategoryMessages,
					// open it for editing
					if (aParent.getCount() > aPosition) {
						totalRet = true;
						// updateMessageCategory sets the same tag and then runs
						// handleTriangleButtonClick, which takes the UPDATE_CATEGORY_MESSAGE
						// branch to open the editor.
						getTriangle().setTag(UPDATE_CATEGORY_MESSAGE);
						updateMessageCategory((CategoryMessage) aParent
								.getAdapter().getItem(aPosition));
					}
					return totalRet;
				}

			});

			// A tap closes the list with the drop-up animation showing the tapped message, then
			// tells the ClickListener.
			aMessageList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> aParent,
						final View aView, final int aPosition, final long aId) {
					if (!mIsRecepienGallery) {
						mSelectedPosition = aPosition;
					}
					mIsItemViewSelected = true;
					// When clicked on Item in List of CategoryMessages
					if (aParent.getCount() > aPosition) {
						// Simulate Click on CategoryMessage
						simulateItemClick((CategoryMessage) aParent
								.getAdapter().getItem(aPosition));
						messageDidSelected();
					}
				}
			});

			// Shows the previously selected message, if there is one
			if (mSelectedPosition >= 0 && mSelectedPosition < messages.size()
					&& mIsItemViewSelected) {
				aDisplayField.setText(getTextFromMessageCategory(messages
						.get(mSelectedPosition)));
				aDisplayField.setTag(messages.get(mSelectedPosition));
				aDisplayField.setTextColor(Color.WHITE);
			}
		}

		/**
		 * A long press on the shown message opens the editor for the chosen message, falling back
		 * to the category's first message when none is chosen.
		 */
		private void loadSwipteGestureInTextView(final TextView aTextView) {
			aTextView.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(final View aV) {
					EditText et = getEditTextView();
					if (mSelectedMessage == null) {
						mSelectedMessage = mDb.getMessagesByCategoryId(
								mCurrentCategoryId,
								mIsRecepienGallery ? 0 : 1).get(0);
					}
					et.setText(getTextFromMessageCategory(mSelectedMessage));
					getTriangle().setTag(UPDATE_CATEGORY_MESSAGE);
					((MsgCategoryGallery.MessageCategoryAdapter) getAdapter())
							.handleTriangleButtonClick(getTriangle());
					setSelectedIcontAtIndex(-1);
					return true;
				}
			});

			// The touch listener returns true for every event, so it handles taps on the shown
			// message itself.
			aTextView.setOnTouchListener(messageClickListener);
		}

		/**
		 * On ACTION_DOWN, toggles whether the shown message counts as chosen, repaints the list
		 * highlight and clears any icon choice.
		 */
		private final android.view.View.OnTouchListener messageClickListener = new OnTouchListener() {

			@Override
			public boolean onTouch(final View aView, final MotionEvent aE) {
				if (aE.getAction() == MotionEvent.ACTION_DOWN) {
					checkItemView(aView);
					((MsgCategoryGallery.ListMessageAdapter) getSelectedListMessages()
							.getAdapter()).notifyDataSetChanged();
					setSelectedIcontAtIndex(-1);

				}
				return true;
			}
		};

		/**
		 * Toggle rule for the shown message. Example: first touch with nothing chosen sets
		 * mIsItemViewSelected, turns mSelectedPosition -1 into 0 and reloads message 0; a second
		 * touch clears the flag and sets mSelectedMessage to null.
		 */
		private void checkItemView(final View aView) {

			switch (aView.getId()) {
			case R.id.textViewMessage:
				// If the second message was chosen, a touch always selects rather than toggles.
				if (mSecondSelected) {
					getMessageTextView().setTextColor(Color.WHITE);
					mIsItemViewSelected = true;
					messageDidSelected();
				} else {
					if (!mIsItemViewSelected) {
						getMessageTextView().setTextColor(Color.WHITE);
						mIsItemViewSelected = true;
						messageDidSelected();
					} else {
						getMessageTextView().setTextColor(Color.BLACK);
						mIsItemViewSelected = false;
					}
				}
				mSecondSelected = false;
				if (mSelectedPosition == -1) {
					mSelectedPosition = 0;
				}
				break;
			}
			// The chosen message is re-read from the database, so it reflects stored text rather
			// than the row objects held by the list.
			if (mIsItemViewSelected) {
				mSelectedMessage = mDb
						.getMessagesByCategoryId(
								mCurrentCategoryId,
								mIsRecepienGallery ? 0 : 1).get(
								mSecondSelected ? 1 : mSelectedPosition);
			} else {
				mSelectedMessage = null;
			}
		}

		/**
		 * Closes the list: the gallery shrinks to wrap its content, and the page fades out while
		 * its height scales from 1 to 0 about y = 0 (ScaleAnimation pivots are in pixels here). On
		 * end it restores the closed layout.
		 */
		private void startDropUpAnimationFor(final ListView aListMessage,
				final CategoryMessage aCategoryMessage) {

			getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			requestLayout();

			mIsListOpen = false;
			final AnimationSet set = new AnimationSet(true);

			final Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
			fadeOutAnimation.setFillAfter(true);
			fadeOutAnimation.setDuration(500);
			set.addAnimation(fadeOutAnimation);

			final ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f,
					1.0f, 1.0f, 0.0f, .5f, 0f);
			scaleAnimation.setDuration(600);
			scaleAnimation.setFillAfter(true);
			scaleAnimation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(final Animation animation) {
					if (Log.DEBUG) {
						Log.d("Animator", "onAnimationStart");
					}

					// A null message, as sent by the back button, closes the list without changing
					// the shown text.
					if (aCategoryMessage != null) {
						if (mIsRecepienGallery) {
							if (mSecondSelected) {
								getMessageTextView().setTextColor(Color.BLACK);
							} else {
								getMessageTextView().setText(
										getTextFromMessageCategory(aCategoryMessage));
								getMessageTextView().setTextColor(Color.WHITE);
							}

						} else {
							getMessageTextView().setText(
									getTextFromMessageCategory(aCategoryMessage));
							getMessageTextView().setTextColor(Color.WHITE);
						}
					}
				}

				@Override
				public void onAnimationRepeat(final Animation animation) {

				}

				@Override
				public void onAnimationEnd(final Animation animation) {
					if (Log.DEBUG) {
						Log.d("Animator", "onAnimationEnd");
					}

					getMessageTextView().setVisibility(View.VISIBLE);
					getSelectedListMessages().setVisibility(View.GONE);
					if (!mIsRecepienGallery) {
						getSelectedMotionGallery()
								.setVisibility(View.VISIBLE);
					}
					getTriangle().setTag(ROLL_DOWN_VIEW);
					// Reaches the adapter through the gallery rather than calling
					// setTriangleBackground directly.
					MessageCategoryAdapter adapter = (MessageCategoryAdapter) getAdapter();
					adapter.setTriangleBackground(mSelectedCategory);

					onEndAnimation();

				}
			});
			set.addAnimation(scaleAnimation);
			// The set is attached rather than started, so it runs when the page is next drawn.
			getViewLayout().setAnimation(set);

		}

		/**
		 * Checks for null views and for a missing window token, because the page may have no
		 * editor or may not yet be attached.
		 */
		private void hideKeyboard() {
			EditText et = getEditTextView();
			if (et != null) {
				final IBinder windowToken = getEditTextView()
						.getWindowToken();
				if (windowToken != null) {
					((InputMethodManager) mContext
							.getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(windowToken, 0);
				}
			}
		}

	}

	/** Specifies count of icons that contains gallery by default */
	public static final int ICON_NUMBER = 5;

	/** Images that must be displayed by default */
	public final static Integer[] ICONS = { R.drawable.wink_off,
			R.drawable.heart_off, R.drawable.smile_off,
			R.drawable.thumbsup_off, R.drawable.mark_off,
			R.drawable.applause_off, R.drawable.cheers_off,
			R.drawable.music_off, R.drawable.party_off, R.drawable.tongue_off,
			R.drawable.clock_off, R.drawable.light_off, R.drawable.noway_off,
			R.drawable.questions_off, R.drawable.zzz_off,
			R.drawable.angrysmile_off, R.drawable.blush_off,
			R.drawable.flowers_off, R.drawable.kiss_off, R.drawable.sad_off,
			R.drawable.plane_off, R.drawable.heart_off, R.drawable.noway_off,
			R.drawable.smile_off, R.drawable.zzz_off, };

	/** Images that must be displayed by default for selected state */
	public final static Integer[] ICONS_SELECTED = { R.drawable.wink_on,
			R.drawable.heart_on, R.drawable.smile_on, R.drawable.thumbsup_on,
			R.drawable.mark_on, R.drawable.applause_on, R.drawable.cheers_on,
			R.drawable.music_on, R.drawable.party_on, R.drawable.tongue_on,
			R.drawable.clock_on, R.drawable.light_on, R.drawable.noway_on,
			R.drawable.questions_on, R.drawable.zzz_on,
			R.drawable.angrysmile_on, R.drawable.blush_on,
			R.drawable.flowers_on, R.drawable.kiss_on, R.drawable.sad_on,
			R.drawable.plane_on, R.drawable.heart_on, R.drawable.noway_on,
			R.drawable.smile_on, R.drawable.zzz_on, };

	/**
	 * Text for each icon, matching ICONS and ICONS_SELECTED by index; 25 entries cover five blocks
	 * of ICON_NUMBER icons.
	 */
	public static String ICON_STRINGS[] = { ";-)", "\"Heart\" (Icon)", ":-)",
			"\"Thumbs Up\" (Icon)", "!", "\"Applause\" (Icon)",
			"\"Cheers\" (Icon)", "\"Music notes\" (Icon)",
			"\"Party Hat\" (Icon)", ":-P", "\"Alarm clock\" (Icon)",
			"\"Light Bulb\" (Icon)", "\"No Way\" (Icon)", "\"?\"", "zZZ",
			">:O", ":-[", "\"Flowers\" (Icon)", ":-*", ":-(",
			"\"Airplane\" (Icon)", "\"Heart\" (Icon)", "\"No Way\" (Icon)",
			":-)", "zZZ" };

	public static int LIST_HEIGHT = -1;
	private static final String VIEW_LOG_TAG = "MsgCategoryGallery";

	/** This field specifies, that gallery is scrolling horizontally */
	private boolean mScrollingHorizontally = false;

	/** If this field is <code>true</code>, scrolling is available */
	private boolean mIsScroolEnable = true;

	/**
	 * If this field is <code>true</code>, category gallery is displayed on the
	 * recipient screen
	 */
	private boolean mIsRecepienGallery = false;
	/**
	 * If this field is <code>true</code>, the category header is hidden
	 */
	private boolean mIsIconMessage = false;

	/** Interface that must be implemented by entity that uses this gallery */
	public interface ClickListener {
		void messageDidSelected();
	}

	/**
	 * This field contains the object, that implements the
	 * MsgCategoryGallery.ClickListener interface
	 */
	private ClickListener mClickListener;

	/**
	 * True when the shown message counts as chosen; touching an icon or swiping between pages
	 * clears it.
	 */
	private boolean mIsItemViewSelected = false;

	/**
	 * Message that editing and getSelectedCategoryMessage work on; checkItemView,
	 * simulateItemClick and the list handlers keep it in step with the selection.
	 */
	private CategoryMessage mSelectedMessage = null;

	/** Visibility of header layer, that contains category name */
	private int mHeaderVisibility;

	/**
	 * 'Can you talk?' mode, set only by selectCategoryMessage; it picks which categories
	 * getCategories returns and hides the header.
	 */
	private boolean mIsCanYouTalk;

	/** Visibility of layer, where category message is displayed */
	private int mMessagesLayoutVisibility;

	/**
	 * If it is <code>true</code>, Category gallery is displayed in Adding
	 * gallery tutorial
	 */
	private boolean mIsGalleryTutorial = false;

	/** Class constructor */
    public MsgCategoryGallery(final Context context,
                              final AttributeSet attrs) {
		// Each constructor calls init, so the page adapter exists as soon as the view is created.
		super(context, attrs);
        init(context);
	}

	/** Class constructor */
    public MsgCategoryGallery(final Context context, final AttributeSet attrs,
                              final int defStyle) {
		super(context, attrs, defStyle);
        init(context);
	}

	/** Class constructor */
    public MsgCategoryGallery(final Context context) {
		super(context);
        init(context);
	}

	/**
	 * Passes every event to this gallery's own onTouchEvent so its gesture handling sees touches
	 * meant for the children, and takes over the gesture only once a horizontal scroll has been
	 * detected.
	 */
	@Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        if (Log.DEBUG) {
            Log.d(VIEW_LOG_TAG, "onInterceptTouchEvent, action="
                    + event.getAction());
		}
        onTouchEvent(event);
		return mScrollingHorizontally;
	}

	@Override
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2,
                            final float distanceX, final float distanceY) {
        // With scrolling turned off the gesture is consumed and nothing moves.
        if (mIsScroolEnable) {
            // A single step of more than 10 px either way clears the message selection, so a
            // category reached by swiping starts with nothing selected.
            if (Math.abs(distanceX) > 10) {
                // Swiping resets the message selection, so a category reached by swiping starts
                // with nothing chosen.
                setAnimationDuration(600);
                mSelectedPosition = -1;
                mSecondSelected = false;
                mIsItemViewSelected = false;
            }
            // Once a gesture is horizontal it stays so until ACTION_UP or ACTION_CANCEL. Example:
            // distanceX 4 and distanceY 12 on the first step is not horizontal, so false is
            // returned and the inner list can scroll.
            if (Math
                    .abs(distanceX) > Math.abs(distanceY)
                    || mScrollingHorizontally) {
                mScrollingHorizontally = true;
                super.onScroll(e1, e2, distanceX, distanceY);
            }
            return mScrollingHorizontally;
        }
        return true;
	}

	@Override
    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Ends horizontal mode, so the next gesture is judged afresh in onScroll.
			mScrollingHorizontally = false;
			break;
		default:
			break;
		}
        super.onTouchEvent(event);
		return mScrollingHorizontally;
	}

	/**
	 * Closes the open message list.
	 * 
	 * @return <code>true</code>, if the back button click was handled
	 */
	public boolean handleBackButtonClick() {
		// Back closes an open list through the normal close path, with a null message so the shown
		// text stays.
		if (((MessageCategoryAdapter) getAdapter()).mIsListOpen) {
			simulateItemClick(null);
			return true;
		}
		return false;
	}

    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2,
                           final float key_velocityX,
                           final float key_velocityY) {
        // Flings are ignored, so pages change only through scroll steps.
        return false;
	}

	public void setMessageClickListener(final ClickListener aClickListener) {
		mClickListener = aClickListener;
	}

    /** Is called when needs to initialise gallery */
    public void init(final Context context) {
        setVerticalFadingEdgeEnabled(false);
        setHorizontalFadingEdgeEnabled(false);
        setSpacing(Helper.toPixels(5, context));
        // The layout editor skips this block, which needs the app's database.
        if (!isInEditMode()) {
            setGravity(Gravity.TOP);

            MessageCategoryAdapter messageCategoryAdapter = new MessageCategoryAdapter(
                    context);
            setAdapter(messageCategoryAdapter);
            setSelection(0, true);
            // Keeps the adapter's current category in step with the selected page even when that
            // page is not rebuilt, and hides any open keyboard.
            setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    MessageCategoryAdapter adapter = (MessageCategoryAdapter) getAdapter();
                    adapter.mSelectedCategory = (Category) adapter.getItem(position);
                    adapter.mCurrentCategoryId = adapter.mSelectedCategory.getCategoryId();
                    adapter.hideKeyboard();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
		}
	}

	/**
	 * Sends keys to the focused child first; KeyEvent.dispatch then calls this view's own key
	 * callbacks, such as onKeyDown.
	 */
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		boolean handled = false;

		if (getFocusedChild() != null) {
			handled = getFocusedChild().dispatchKeyEvent(event);
		}

		if (!handled) {
			handled = event.dispatch(this, null, null);
		}

		return handled;
	}

	public void isGalleryTutorial(final boolean aIsGalleryTutorial) {
		mIsGalleryTutorial = aIsGalleryTutorial;
	}

	/**
	 * These lookups go through getSelectedView(); only getEditTextView and getTextPlus return null
	 * when no page is selected.
	 */
	private ListView getSelectedListMessages() {
		return (ListView) getSelectedView().findViewById(R.id.listMessage);
	}

	private MotionGallery getSelectedMotionGallery() {
		return (MotionGallery) getSelectedView()
				.findViewById(R.id.motionGallery);
	}

	private EditText getEditTextView() {
		View sView = getSelectedView();
		return sView == null ? null : (EditText) sView.findViewById(R.id.editTextCategory);

	}

	private ImageButton getTriangle() {
		return (ImageButton) getSelectedView().findViewById(
				R.id.triangleCategory);
	}

	private TextView getTextPlus() {
		View sView = getSelectedView();
		return sView == null ? null : (TextView) sView.findViewById(R.id.triangleCategoryText);

	}

	private ImageView getBlackTriangle() {
		return (ImageView) getSelectedView().findViewById(R.id.triangle);
	}

	private TextView getMessageTextView() {
		return (TextView) getSelectedView().findViewById(R.id.textViewMessage);
	}

	private View getViewLayout() {
		return getSelectedView().findViewById(R.id.msgCategoryLayout);
	}

	private AnimationListener mAnimationListener;

	public void setEnableTextView(final boolean aIsTextViewGestureEnable) {
	}

	public void setAnimatioListener(
			final AnimationListener aAnimationListener) {
		mAnimationListener = aAnimationListener;
	}

	/**
	 * Sets the gallery mode: 'Can you talk?' mode reloads its own categories and locks scrolling;
	 * the recipient screen locks onto one category and hides the icon row; any other id re-enables
	 * scrolling.
	 */
	public void selectCategoryMessage(final int aCategoryId,
			final boolean aIsRecepientGallery, final boolean aIsIconMessage) {
		mIsIconMessage = aIsIconMessage;

		// Category id of the 'Can you talk?' categories
		if (5 == aCategoryId) {
			setSelection(0);
			mIsCanYouTalk = true;
			mIsScroolEnable = false;
			((MessageCategoryAdapter) getAdapter()).updateData(mIsCanYouTalk);
		} else if (aIsRecepientGallery) {
			mIsRecepienGallery = true;
			// Positions follow category ids as id − 1; for example, id 3 selects page 2.
			setSelection(aCategoryId - 1);
			((MessageCategoryAdapter) getAdapter()).notifyDataSetChanged();
			((MessageCategoryAdapter) getAdapter()).mCurrentCategoryId = aCategoryId;
			mIsScroolEnable = false;
			getSelectedMotionGallery().setVisibility(View.GONE);
		} else {
			mIsScroolEnable = true;
		}
	}

	/**
	 * Same as the three-argument form, but the caller's scroll flag overrides whatever that form
	 * chose.
	 */
	public void selectCategoryMessage(final int aCategoryId,
			final boolean aIsRecepientGallery, final boolean aIsIconMessage,
			final boolean aIsScroolEnable) {
		selectCategoryMessage(aCategoryId, aIsRecepientGallery, aIsIconMessage);
		mIsScroolEnable = aIsScroolEnable;
	}

	/**
	 * A message is returned only when one is chosen and no icon is selected, so an icon choice
	 * hides the message choice.
	 */
	public CategoryMessage getSelectedCategoryMessage() {
		return mIsItemViewSelected && getSelectedIconIndex() == -1 ? mSelectedMessage
				: null;
	}

	/**
	 * Stored for pages built later and applied at once to the current page.
	 */
	public void setVisibilityForHeader(final int aVisibility) {
		mHeaderVisibility = aVisibility;
		getSelectedView().findViewById(R.id.animationHeader1).setVisibility(
				aVisibility);
	}

	public void setVisibilityForMessagesLayout(final int aVisibility) {
		mMessagesLayoutVisibility = aVisibility;
		getSelectedView().findViewById(R.id.animationHeader2).setVisibility(
				aVisibility);
	}

	/*******************************************************************************************
	 * Helper methods
	 ******************************************************************************************/

	/**
	 * Selects given icon index inside Category Gallery. The index should be
	 * between Category indices
	 * 
	 * @param aMotionSelected
	 *            position of icon
	 */
	public void setSelectedIcontAtIndex(final int aMotionSelected) {
		((MsgCategoryGallery.MotionAdapter) getSelectedMotionGallery()
				.getAdapter()).setMotionSelect(aMotionSelected);
	}

	/**
	 * Index into ICONS and ICONS_SELECTED for the selected page's chosen icon, or -1 when none is
	 * chosen.
	 */
	public int getSelectedIconIndex() {
		return ((MsgCategoryGallery.MotionAdapter) getSelectedMotionGallery()
				.getAdapter()).getMotionSelected();
	}

	public int getSelectedCategoryId() {
		// The selected page's category; the adapter's current one is the page it built last.
		return ((Category) getSelectedItem()).getCategoryId();
	}

	/**
	 * Returns text from messages category. Depending on type of message, either
	 * 'Text' property will used or getStringResourseId() method of
	 * CategoryMessage will be used
	 * 
	 * @param aMsgCategory
	 *            message category, from which text must be retrieved
	 * @return String that represents text that will be displayed as message
	 *         category
	 */
	public String getTextFromMessageCategory(final CategoryMessage aMsgCategory) {
		// Uses the message's own text when it has one, else its string resource.
		return aMsgCategory.getText() != null ? aMsgCategory.getText()
				: getContext().getString(aMsgCategory.getStringResourseId());
	}

	/**
	 * Specifies, that category gallery scrolling is allowed or not
	 * 
	 * @param aIsScroolEnable
	 *            specifies - scrolling allowance. True, if gallery scrolling
	 *            must be enabled
	 */
	public void isScrollEnable(final boolean aIsScroolEnable) {
		mIsScroolEnable = aIsScroolEnable;
	}

	private void messageDidSelected() {
		if (mClickListener != null) {
			mClickListener.messageDidSelected();
		}
	}

	/**
	 * Outside listeners get null in place of an Animation; they only learn that a transition began
	 * or ended.
	 */
	private void onStartAnimation() {
		if (mAnimationListener != null) {
			mAnimationListener.onAnimationStart(null);
		}
	}

	private void onEndAnimation() {
		if (mAnimationListener != null) {
			mAnimationListener.onAnimationEnd(null);
		}
	}

	/**
	 * Closes the open list; with a message, that message becomes the chosen one and the shown
	 * text, and with null only the list closes.
	 */
	private void simulateItemClick(final CategoryMessage aCategoryMessage) {
		MessageCategoryAdapter adapter = (MessageCategoryAdapter) getAdapter();
		adapter.mIsListOpen = false;

		adapter.hideKeyboard();
		adapter.startDropUpAnimationFor(getSelectedListMessages(),
				aCategoryMessage);
		if (aCategoryMessage != null) {
			getMessageTextView().setTag(aCategoryMessage);
			mSelectedMessage = aCategoryMessage;
		}
	}

	/**
	 * Loads the message into the editor (its text, or its string resource when text is null) and
	 * runs the triangle handler in the UPDATE_CATEGORY_MESSAGE state.
	 */
	private void updateMessageCategory(final CategoryMessage aCategoryMessage) {
		MessageCategoryAdapter adapter = (MessageCategoryAdapter) getAdapter();
		EditText et = getEditTextView();
		if (aCategoryMessage.getText() != null) {
			et.setText(aCategoryMessage.getText());
		} else {
			et.setText(aCategoryMessage.getStringResourseId());

		}

		mSelectedMessage = aCategoryMessage;
		getMessageTextView().setTag(aCategoryMessage);
		getTriangle().setTag(
				MessageCategoryAdapter.UPDATE_CATEGORY_MESSAGE);
		adapter.handleTriangleButtonClick(getTriangle());

	}

	/**
	 * Hint animation that bounces the header and message layers in from opposite sides while
	 * neighbour category titles show beside them. It reads adapter items 3 and 1, so the gallery
	 * needs at least four categories.
	 */
	public void startBounceAnimation() {
		long DURATION = 2000;

		final int width = Helper.getWindowWidth(getContext());

		final View headerLayout = getHeaderLayer();
		final View displayMessageLayout = getDisplayMessageLayer();
		final View leftHeaderView = headerLayout
				.findViewById(R.id.anim1TextView1);
		final View rightHeaderView = headerLayout
				.findViewById(R.id.anim1TextView2);
		final View leftDisplayMessageView = displayMessageLayout
				.findViewById(R.id.anim2TextView1);
		final View rightDisplayMessageView = displayMessageLayout
				.findViewById(R.id.anim2TextView2);

		// Starts one window width to the left and bounces to rest. Example: a 480 px window starts
		// the header at x = -480, with the layer widened to 1440 px during the animation.
		TranslateAnimation tRightAnim = new TranslateAnimation(-width, 0, 0, 0);
		tRightAnim.setInterpolator(new BounceInterpolator());
		tRightAnim.setDuration(DURATION);

		final Category leftCategory = (Category) getAdapter()
				.getItem(3);
		final Category rightCategory = (Category) getAdapter()
				.getItem(1);
		tRightAnim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// The layer is widened to three window widths so the side titles have room while
				// it slides; the end handler restores FILL_PARENT.
				headerLayout.getLayoutParams().width = 3 * width;
				leftHeaderView.setVisibility(View.VISIBLE);
				rightHeaderView.setVisibility(View.VISIBLE);
				((TextView) leftHeaderView).setText(leftCategory
						.getTitleResId());
				((TextView) rightHeaderView).setText(rightCategory
						.getTitleResId());
				leftHeaderView.setBackgroundDrawable(Helper
						.generateShapeDrawable(getContext(), leftCategory
								.getBackgroundResId()));
				rightHeaderView.setBackgroundDrawable(Helper
						.generateShapeDrawable(getContext(), rightCategory
								.getBackgroundResId()));

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				leftHeaderView.setVisibility(View.GONE);
				rightHeaderView.setVisibility(View.GONE);
				headerLayout.getLayoutParams().width = ViewGroup.LayoutParams.FILL_PARENT;
			}
		});

		// Starts one window width to the right, so the two layers move toward each other.
		TranslateAnimation tLeftAnim = new TranslateAnimation(width, 0, 0, 0);
		tLeftAnim.setInterpolator(new BounceInterpolator());
		tLeftAnim.setDuration(DURATION);
		tLeftAnim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				displayMessageLayout.getLayoutParams().width = 3 * width;
				leftDisplayMessageView.setVisibility(View.VISIBLE);
				rightDisplayMessageView.setVisibility(View.VISIBLE);
				((TextView) leftDisplayMessageView).setText(leftCategory
						.getTitleResId());
				((TextView) rightDisplayMessageView).setText(rightCategory
						.getTitleResId());
				leftDisplayMessageView.setBackgroundDrawable(Helper
						.generateShapeDrawable(getContext(), leftCategory
								.getBackgroundResId()));
				rightDisplayMessageView.setBackgroundDrawable(Helper
						.generateShapeDrawable(getContext(), rightCategory
								.getBackgroundResId()));
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				displayMessageLayout.getLayoutParams().width = ViewGroup.LayoutParams.FILL_PARENT;
				leftDisplayMessageView.setVisibility(View.GONE);
				rightDisplayMessageView.setVisibility(View.GONE);

				leftDisplayMessageView.setBackgroundDrawable(Helper
						.generateShapeDrawable(getContext(), leftCategory
								.getBackgroundResId()));
				rightDisplayMessageView.setBackgroundDrawable(Helper
						.generateShapeDrawable(getContext(), rightCategory
								.getBackgroundResId()));

			}
		});

		headerLayout.startAnimation(tRightAnim);
		displayMessageLayout.startAnimation(tLeftAnim);

	}

	private View getHeaderLayer() {
		return getSelectedView().findViewById(R.id.animationHeader1);
	}

	private View getDisplayMessageLayer() {
		return getSelectedView().findViewById(R.id.animationHeader2);
	}

	/**
	 * This method implements effect with scaling, in moment, when needs to
	 * display EditView, instead of TextView
	 */
	private void changeSize() {
		getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		requestLayout();
		final AnimationSet set = new AnimationSet(true);

		final Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setFillAfter(true);
		fadeOutAnimation.setDuration(500);
		set.addAnimation(fadeOutAnimation);

		final ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.0f,
				1.0f, 0.0f, .5f, 0f);
		scaleAnimation.setDuration(600);
		scaleAnimation.setFillAfter(true);
		scaleAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				getSelectedListMessages().setVisibility(View.GONE);
				getEditTextView().setVisibility(View.VISIBLE);

				startEditAnimation();
			}
		});
		set.addAnimation(scaleAnimation);
		getViewLayout().setAnimation(set);

	}

	/**
	 * This method implements effect of scaling, in moment, when needs to show
	 * the the EditView for editing message
	 */
	private void startEditAnimation() {
		final AnimationSet set = new AnimationSet(true);
		final AnimationListener editListener = new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				getEditTextView().setVisibility(View.VISIBLE);
				InputMethodManager imm = (InputMethodManager) getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(getEditTextView(),
						InputMethodManager.SHOW_IMPLICIT);
				getTextPlus().setVisibility(View.GONE);
				getBlackTriangle().setVisibility(View.GONE);
				getTriangle().setImageResource(
						R.drawable.apply_message_triang);
			}

		};

		final Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setFillAfter(true);
		fadeOutAnimation.setDuration(600);

		final ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.0f,
				0.0f, 1.0f, .5f, 0f);
		scaleAnimation.setDuration(600);
		scaleAnimation.setAnimationListener(editListener);
		set.addAnimation(scaleAnimation);

		getViewLayout().setAnimation(set);
	}

	/**
	 * Two-stage roll: the page first folds up (height 1 to 0) with the shown text hidden; at its
	 * end the editor is swapped back for the shown message, and a fade-in plus unfold plays. The
	 * caller's listener is on that second unfold, so its end runs about 1000 ms after the start.
	 */
	private void startAddMessageAnimation(
			final AnimationListener aAnimationListener) {
		long Duration = 500;
		final AnimationSet set = new AnimationSet(true);

		final Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnimation.setFillAfter(true);
		fadeInAnimation.setDuration(Duration);
		set.addAnimation(fadeInAnimation);

		final ScaleAnimation rollAnimation = new ScaleAnimation(1.0f, 1.0f,
				0.0f, 1.0f, .5f, 0f);
		rollAnimation.setDuration(Duration);
		rollAnimation.setAnimationListener(aAnimationListener);
		set.addAnimation(rollAnimation);

		final ScaleAnimation unRollAnimation = new ScaleAnimation(1.0f, 1.0f,
				1.0f, 0.0f, .5f, 0f);
		unRollAnimation.setDuration(Duration);
		unRollAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				getMessageTextView().setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				getEditTextView().setVisibility(View.GONE);
				getMessageTextView().setVisibility(View.VISIBLE);
				if (!mIsRecepienGallery) {
					getSelectedMotionGallery().setVisibility(View.VISIBLE);
				}
				getViewLayout().startAnimation(set);
				onEndAnimation();
			}
		});
		getViewLayout().startAnimation(unRollAnimation);

	}

	/**
	 * Specifies, that item from thread list must be selected
	 * 
	 * @param aSelectedPosition
	 *            position of item inside Category thread list
	 */
	public void setSelectedMessagePosition(final int aSelectedPosition) {
		mIsItemViewSelected = true;
		if (mSelectedPosition == 1) {
			mSecondSelected = true;
		} else {
			mSelectedPosition = aSelectedPosition;
		}
		((MessageCategoryAdapter) getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Returns position in thread list of selected item
	 * 
	 * @return The position of selected item
	 */
	public int getSelectedMessagePosition() {
		if (!mIsItemViewSelected && mSelectedPosition == 0) {
			mSecondSelected = false;
			mSelectedPosition = -1;
		}
		return mIsItemViewSelected && mSelectedPosition == -1 ? 0
				: mSelectedPosition;
	}

	/**
	 * Supplies the five icons of one category. They are a slice of ICONS starting at (categoryId −
	 * 1) × 5, or at 20 on the recipient screen; for example, category 3 uses indices 10 to 14.
	 */
	public class MotionAdapter extends BaseAdapter {
		/** Current selected icon index. '-1' if no icon is selected */
		private int mMotionSelected = -1;
		private final Context mContext;
		private final ArrayList<ImageView> mMotionImages = new ArrayList<ImageView>();
		/**
		 * First global index of this category's icons in ICONS and ICONS_SELECTED.
		 */
		private int mStartIndexPosition;

		public MotionAdapter(final Context aContext, final int aCategoryId) {
			mContext = aContext;

			mStartIndexPosition = mIsRecepienGallery ? ICON_NUMBER * 4 : (aCategoryId * ICON_NUMBER)
					- ICON_NUMBER;

			initialiseMotion();
		}

		private void initialiseMotion() {
			final int endIndex = mStartIndexPosition + ICON_NUMBER;
			for (int i = mStartIndexPosition; i < endIndex; i++) {
				// Icon view that keeps its own decoded bitmap and draws it centred;
				// setImageResource is overridden, so the ImageView's own drawable stays unset.
				ImageView image = new ImageView(mContext) {
					private Bitmap mIcon;

					@Override
					public void setImageResource(final int aResId) {
						try {
							// The decode is retried once after System.gc() if it throws.
							mIcon = BitmapFactory.decodeResource(getResources(),
									aResId);
						} catch (final Exception e) {
							// Retries once after freeing memory
							System.gc();
							mIcon = BitmapFactory.decodeResource(getResources(),
									aResId);
						}
						invalidate();
					}

					@Override
					protected void onDraw(final Canvas canvas) {
						if (mIcon != null) {
							// Centres the bitmap. Example: a 90 px wide view with a 60 px bitmap
							// draws it at x = 15.
							final int _x = (getWidth() - mIcon.getWidth()) / 2;
							final int _y = (getHeight() - mIcon.getHeight()) / 2;
							canvas.drawBitmap(mIcon, _x, _y, null);
						}
					}
				};
				LayoutParams layoutParams = new Gallery.LayoutParams(
						Helper.toPixels(45, mContext), Helper.toPixels(56,
								mContext));
				image.setLayoutParams(layoutParams);
				image.setImageResource(ICONS[i]);
				image.setPadding(0, Helper.toPixels(8, mContext), 0,
						Helper.toPixels(8, mContext));
				image.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(final View aV, final MotionEvent aEvent) {
						if (aEvent.getAction() == MotionEvent.ACTION_DOWN) {
							if (Log.DEBUG) {
                                Log.d("MsgCategoryGallery",
                                        "Icon Click");
							}
							ImageView image = (ImageView) aV;
							// The touched icon toggles between on and off, and every other icon is
							// reset to off, so at most one icon is on.
							for (int i = 0; i < mMotionImages.size(); i++) {
								if (aV.equals(mMotionImages.get(i))) {
									if (i == mMotionSelected) {
										image.setImageResource(ICONS[mStartIndexPosition
												+ i]);
										mMotionSelected = -1;
										if (mIconSelectionListener != null) {
											mIconSelectionListener
													.onIconDeselected();
										}
									} else {
										image.setImageResource(ICONS_SELECTED[mStartIndexPosition
												+ i]);
										mMotionSelected = i;
										messageDidSelected();
										if (mIconSelectionListener != null) {
											mIconSelectionListener
													.onIconSelected();
										}
									}
								} else {
									mMotionImages.get(i).setImageResource(
											ICONS[mStartIndexPosition + i]);
								}
							}
							// Choosing or clearing an icon also clears the message choice and
							// turns the shown text black.
							mSecondSelected = false;
							getMessageTextView().setTextColor(Color.BLACK);
							mIsItemViewSelected = false;
						}
						return true;

					}
				});
				mMotionImages.add(image);
			}
		}

		/**
		 * Turns the local index into a global one. Example: local 2 in a slice starting at 10
		 * returns 12, while -1 stays -1.
		 */
		public int getMotionSelected() {
			return mMotionSelected == -1 ? mMotionSelected : mMotionSelected + mStartIndexPosition;
		}

		public void setMotionSelect(int aMotionSelected) {
			// Reduces a global index to a local one; Java's % keeps -1 as -1, so the clear path
			// below still works. Example: 12 becomes 2.
			aMotionSelected %= ICON_NUMBER;
			if (aMotionSelected == -1) {
				if (mMotionSelected != -1) {
					mMotionImages
							.get(mMotionSelected)
							.setImageResource(
									ICONS[mStartIndexPosition
											+ mMotionSelected]);
					mMotionSelected = -1;
				}
			} else {
				mMotionSelected = aMotionSelected;
				mMotionImages.get(aMotionSelected).setImageResource(
						ICONS_SELECTED[mStartIndexPosition + aMotionSelected]);
			}
		}

		@Override
		public int getCount() {
			return ICON_NUMBER;
		}

		@Override
		public Object getItem(final int aPosition) {
			// Items are global icon indices, not views.
			return mStartIndexPosition + aPosition;
		}

		@Override
		public long getItemId(final int aPosition) {
			return 0;
		}

		@Override
		public View getView(final int aPosition, final View aConvertView,
				final ViewGroup aParent) {
			// Returns the prebuilt icon views, so each one keeps its on or off image across
			// layouts.
			return mMotionImages.get(aPosition);
		}

		public ArrayList<ImageView> getMotionImages() {
			return mMotionImages;
		}

	}

	/**
	 * Icon row for one page; it does not handle touches itself, and its key and scroll handling
	 * depend on mIsScrollingEnable.
	 */
	public static class MotionGallery extends Gallery {
		private boolean mIsScrollingEnable;

		public MotionGallery(final Context aContext) {
			super(aContext);
		}

		public MotionGallery(final Context aContext, final AttributeSet aAttrs) {
			super(aContext, aAttrs);

		}

		@Override
		public boolean onTouchEvent(final MotionEvent event) {
			// Returns false without calling Gallery's handler, so touches here are left to the
			// parents and the icons' own listeners.
			return false;
		}

		@Override
		public boolean onKeyDown(final int keyCode, final KeyEvent event) {
			boolean handled = true;
			switch (keyCode) {

			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
				handled = super.onKeyDown(keyCode, event);
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				// When mIsScrollingEnable is true the key is reported handled without moving;
				// otherwise Gallery moves the selection by one icon.
				handled = mIsScrollingEnable || super.onKeyDown(keyCode, event);

				break;
			default:
				handled = super.onKeyDown(keyCode, event);
				break;
			}
			return handled;

		}

        private boolean isScrollingLeft(final MotionEvent e1,
                                        final MotionEvent e2) {
			// True when the finger ended to the right of where it started; onFling maps that to
			// DPAD_LEFT.
			return e2.getX() > e1.getX();
		}

		@Override
		public boolean onScroll(final MotionEvent e1, final MotionEvent e2,
				final float distanceX, final float distanceY) {
			setAnimationDuration(600);
			// With scrolling off the scroll is consumed and the row stays where it is.
			return !mIsScrollingEnable ? true : super.onScroll(e1, e2,
					distanceX, distanceY);
		}

		/**
		 * Clamps the speed to 1000 to 2500, subtracts 600, and uses 500000 divided by the result
		 * as the animation length in ms, then moves one icon by key. Example: 3000 becomes 1900,
		 * giving 263 ms; 500 becomes 400, giving 1250 ms.
		 */
		@Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2,
                               final float velocityX, final float velocityY) {
			float velMax = 2500;
			float velMin = 1000;
            float velX = Math.abs(velocityX);
			if (velX > velMax) {
                velX = velMax;
            } else if (velX < velMin) {
                velX = velMin;
			}
            velX -= 600;
			int k = 500000;
            int speed = (int) Math.floor(1.0f / velX * k);
			setAnimationDuration(speed);

			int kEvent;
			if (isScrollingLeft(e1, e2)) {
				kEvent = KeyEvent.KEYCODE_DPAD_LEFT;
			} else {
				kEvent = KeyEvent.KEYCODE_DPAD_RIGHT;
			}

			// The key event is passed as null; the step's result is ignored, and the fling always
			// counts as handled.
			onKeyDown(kEvent, null);
			return true;
		}

	}

	/**
	 * Told when the user turns an icon on or off by touching it.
	 */
	public interface IconSelectionListener {
		void onIconSelected();

		void onIconDeselected();
	}

	/**
	 * If this field is not <code>null</code> that controller will be notified
	 * about user's interacting with this gallery
	 */
	private IconSelectionListener mIconSelectionListener;

	/**
	 * Set listener that will be notified about user's selecting icon in this
	 * gallery
	 * 
	 * @param aIconSelectionListener
	 *            - the listener that will be notified about user's interacting
	 *            with this gallery
	 */
	public void setIconSelectionListener(
			final IconSelectionListener aIconSelectionListener) {
		// May be null, in which case icon touches notify no one beyond the ClickListener.
		mIconSelectionListener = aIconSelectionListener;
	}
}
