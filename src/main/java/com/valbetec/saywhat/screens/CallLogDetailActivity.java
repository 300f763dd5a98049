/*
 * Shows the message history with one user, who is passed in the starting Intent as a Parcelable
 * User; messages and categories come from the call-log database. The list is refilled from the
 * database in each onResume, so it reflects changes made while the screen was away. A long press
 * asks to delete that message, and deleting the last one also removes the user and closes the
 * screen. The options menu calls the user, either through InnerCallerActivity when the profile is
 * enabled or as a normal call otherwise. The inner adapter picks one of two row layouts by each
 * message's call type and colors each bubble from the category matching the message type.
 */
package com.valbetec.saywhat.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valbetec.saywhat.R;
import com.valbetec.saywhat.analytics.AnalyticActions;
import com.valbetec.saywhat.analytics.AnalyticCategories;
import com.valbetec.saywhat.analytics.AnalyticLabels;
import com.valbetec.saywhat.app.Consts;
import com.valbetec.saywhat.app.SayWhatApp;
import com.valbetec.saywhat.db.CallLogsDb;
import com.valbetec.saywhat.model.Category;
import com.valbetec.saywhat.model.Message;
import com.valbetec.saywhat.model.User;
import com.valbetec.saywhat.util.Helper;
import com.valbetec.saywhat.widget.MsgCategoryGallery;

import java.util.ArrayList;

public class CallLogDetailActivity extends BaseActivity {

    private CallLogsDb mSwDb;
    private User mUser;
    /**
     * Backing list shared with the adapter; the adapter keeps this same instance, so the list is
     * cleared and refilled in place, never replaced.
     */
    private ArrayList<Message> mMesages;
    /**
     * Indexed by message type minus one when bubbles are colored.
     */
    private ArrayList<Category> mCategoires;

    private CallLogDetailListAdapter mMsgLogAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_log_detail);
        ListView list = (ListView) findViewById(R.id.MsgListView);
        mSwDb = SayWhatApp.getInstance().getCallLogsDb();
        // The extra is read under the User class's canonical name, so the starter must store it
        // with that key.
        mUser = getIntent().getParcelableExtra(User.class.getCanonicalName());
        mMesages = mSwDb.getMessagesByUser(mUser);
        // The screen starts with an empty list; onResume, which follows onCreate, loads the
        // messages.
        mMesages = new ArrayList<Message>(0);

        mMsgLogAdapter = new CallLogDetailListAdapter(
                CallLogDetailActivity.this, R.layout.msg_incoming_row,
                R.layout.msg_outcoming_row, mMesages);
        list.setAdapter(mMsgLogAdapter);

        // Returning true consumes the long press, so no ordinary item click follows it.
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {

                showDeleteMessage(position);
                return true;
            }
        });

        mCategoires = mSwDb.getCategories(false);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared and refilled in place so the adapter, which holds this same list, sees the new
        // data.
        mMesages.clear();
        mMesages.addAll(mSwDb.getMessagesByUser(mUser));
        mMsgLogAdapter.notifyDataSetChanged();
    }

    /**
     * Show dialog that deletes a message; if it was the last message, the
     * user is deleted too and the screen is closed.
     * 
     * @param position
     *            position in list of message
     */
    private void showDeleteMessage(final int position) {
        // position is the row index captured when the long press happened, and OK acts on that
        // index.
        final AlertDialog deleteAlert = new AlertDialog.Builder(
                CallLogDetailActivity.this).create();
        deleteAlert.setTitle(R.string.title_message_delete);
        deleteAlert.setMessage(getString(R.string.text_message_delete));
        deleteAlert.setButton(getString(R.string.title_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        handleEvent(AnalyticCategories.CATEGORY_CALL_LOG_DETAIL, AnalyticActions.ACTION_DELETING,
                                AnalyticLabels.LABEL_DELETING_LOG);
                        // The database row is removed first, then the same entry from the
                        // in-memory list, and then the adapter is told to redraw.
                        mSwDb.deleteMessage(mMesages.get(position));
                        mMesages.remove(position);
                        mMsgLogAdapter.notifyDataSetChanged();
                        // With no messages left, the user's entry is deleted too and the screen
                        // closes, e.g. after deleting the only message in a one-message history.
                        if (mMesages.isEmpty()) {
                            mSwDb.deleteUser(mUser);
                            CallLogDetailActivity.this.finish();
                        }
                    }
                });
        deleteAlert.setButton2(getString(R.string.title_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The negative button only closes the dialog.
                return;
            }
        });
        deleteAlert.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.call_detail_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
        // The user name is used as the number after a plus sign, e.g. name "123" dials "tel:+123".
        case R.id.callItem:
            handleEvent(AnalyticCategories.CATEGORY_CALL_LOG_DETAIL, AnalyticActions.ACTION_CALLING, AnalyticLabels.LABEL_CALLING_FROM_LOG);
            // When the profile is disabled, the call bypasses the app's own caller screen.
            if (!SayWhatApp.getInstance().getProfile().isEnabled()) {
                SayWhatApp.getInstance().startUsualCall(
                        Uri.parse("tel:+" + mUser.getUserName()));
            } else {
                Intent goCall = new Intent(CallLogDetailActivity.this,
                        InnerCallerActivity.class);
                goCall.setData(Uri.parse("tel:+" + mUser.getUserName()));
                startActivity(goCall);
            }
            result = true;
            break;
        default:
            // Other menu items go to the default handling.
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    /**
     * Adapter for list of message log
     * 
     */
    private class CallLogDetailListAdapter extends BaseAdapter {
        /**
         * getItemViewType returns the call type, and the list requires view types from 0 up to
         * this count minus one, so each call type must fall in that range.
         */
        private final static int TYPE_MAX_COUNT = 2;
        private final Context mContext;
        private final LayoutInflater mInflater;
        private final ArrayList<Message> mData;
        int mInComingMsgLayoutId;
        int mOutComingMsgLayoutId;

        public CallLogDetailListAdapter(Context context,
                int inComingMsgLayoutId, int outComingMsgLayoutId,
                ArrayList<Message> data) {
            mContext = context;
            mInComingMsgLayoutId = inComingMsgLayoutId;
            mOutComingMsgLayoutId = outComingMsgLayoutId;
            // The inflater comes from the enclosing activity, not from the context argument.
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mData = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MessageHolder holder = null;
            View v = convertView;
            // The list recycles a convertView only into a row of the same view type, so a recycled
            // view's holder matches this layout.
            int type = getItemViewType(position);

            // A new row is inflated and its child views cached in a holder on the view's tag, so
            // recycled rows skip findViewById.
            if (v == null) {
                holder = new MessageHolder();
                switch (type) {
                case Message.INCOMING:
                    v = mInflater.inflate(mInComingMsgLayoutId, null);
                    holder.messageText = (TextView) v
                            .findViewById(R.id.textMessage);
                    holder.messageText.setTypeface(Helper.getTypeface(CallLogDetailActivity.this, Consts.CONFIG_FONT_DIN_PRO_MEDIUM));
                    holder.icon = (ImageView) v.findViewById(R.id.icon);

                    holder.backgroundFrame = (FrameLayout) v
                            .findViewById(R.id.backImageFrameLayout);
                    holder.triangleImage = (ImageView) v
                            .findViewById(R.id.triangle);

                    holder.detailText = (TextView) v
                            .findViewById(R.id.description);
                    holder.detailText.setTypeface(Helper.getTypeface(CallLogDetailActivity.this, Consts.CONFIG_FONT_DIN_PRO_MEDIUM));
                    break;

                case Message.OUTCOMING:
                    v = mInflater.inflate(mOutComingMsgLayoutId, null);
                    holder.messageText = (TextView) v
                            .findViewById(R.id.textMessage);
                    holder.icon = (ImageView) v.findViewById(R.id.icon);
                    holder.messageText.setTypeface(Helper.getTypeface(CallLogDetailActivity.this, Consts.CONFIG_FONT_DIN_PRO_MEDIUM));
                    holder.backgroundFrame = (FrameLayout) v
                            .findViewById(R.id.backImageFrameLayout);
                    holder.triangleImage = (ImageView) v
                            .findViewById(R.id.triangle);
                    holder.detailText = (TextView) v
                            .findViewById(R.id.description);
                    holder.detailText.setTypeface(Helper.getTypeface(CallLogDetailActivity.this, Consts.CONFIG_FONT_DIN_PRO_MEDIUM));
                    break;
                }
                v.setTag(holder);
            } else {
                holder = (MessageHolder) v.getTag();
            }

            // Content is filled on every call, for new and recycled rows alike.
            Message msg = mData.get(position);
            setInfoInItem(msg, holder);
            return v;
        }

        /**
         * Sets the sender label, the bubble colors and either an icon or the text. Both visibility
         * states are set each time because a recycled row may still show the other one.
         */
        public void setInfoInItem(Message msg, MessageHolder holder) {
            String text = "";
            if (msg.getCallType() == Message.INCOMING) {
                // Incoming rows are labelled with the user's full name and use the category's
                // selected color with a north-pointing triangle; outgoing rows are labelled "You"
                // and use the category background with a south-pointing triangle.
                text = mUser.getFirstName() + " " + mUser.getLastName();
                // Types not listed keep whatever bubble drawables the row already had.
                switch (msg.getType()) {
                case Message.GENERAL_MSG:
                case Message.PLEASURE_MSG:
                case Message.BUSINESS_MSG:
                case Message.LOVE_MSG:
                    // set style back icon for bubbles
                    Category category = mCategoires
                            .get(msg.getType() - 1);
                    holder.backgroundFrame.setBackgroundDrawable(Helper
                            .generateShapeDrawable(mContext,
                                    category.getColorSelResId()));
                    holder.triangleImage.setImageDrawable(Helper
                            .generateTriangleShape(mContext,
                                    Helper.Direction.NORTH,
                                    category.getColorSelResId()));

                    break;
                }
            } else {
                text = "You";
                switch (msg.getType()) {
                case Message.GENERAL_MSG:
                case Message.PLEASURE_MSG:
                case Message.BUSINESS_MSG:
                case Message.LOVE_MSG:
                    // set style back icon for bubbles
                    Category category = mCategoires
                            .get(msg.getType() - 1);
                    holder.backgroundFrame.setBackgroundDrawable(Helper
                            .generateShapeDrawable(mContext,
                                    category.getBackgroundResId()));
                    holder.triangleImage.setImageDrawable(Helper
                            .generateTriangleShape(mContext,
                                    Helper.Direction.SOUTH,
                                    category.getBackgroundResId()));
                    break;
                }

            }

            // The detail line joins the label and the formatted message time with a space.
            holder.detailText.setText(text + " "
                    + Helper.getDateByLong(msg.getTime()));
            // The message text is looked up as a full resource name; if it matches one of the
            // gallery icons, the message is drawn as that image.
            int idRes = getResources().getIdentifier(msg.getText(), null, null);
            // getIdentifier returns 0 when no resource has that name, so plain text falls through
            // to the text branch below.
            if (idRes > 0) {
                for (int i = 0; i < MsgCategoryGallery.ICONS.length; i++) {
                    if (idRes == MsgCategoryGallery.ICONS[i]) {
                        Drawable drawable = getResources().getDrawable(
                                MsgCategoryGallery.ICONS[i]);
                        ImageView imageView = holder.icon;
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageDrawable(drawable);
                        imageView.setTag(true);
                        holder.messageText.setVisibility(View.GONE);
                        // Returns early so the text branch below does not undo the icon display.
                        return;
                    }
                }
            }

            // Plain text: the text view is shown and the icon is hidden.
            TextView sendingMsg = holder.messageText;
            sendingMsg.setVisibility(View.VISIBLE);
            sendingMsg.setText(msg.getText());
            holder.icon.setVisibility(View.GONE);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row positions serve as ids, so an id changes when an earlier message is deleted.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is the message's call type, which picks the row layout in getView.
            return mData.get(position).getCallType();
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

    }

    /**
     * Caches a row's child views; getView stores it as the row's tag.
     */
    private static class MessageHolder {
        public TextView messageText;
        public ImageView icon;
        public FrameLayout backgroundFrame;
        public ImageView triangleImage;
        public TextView detailText;

    }
}
