/*
 * Stores call-message history and canned replies in a SQLite database that is separate for each
 * login user and named "SW_DB_" plus that user's name. Each public method of CallLogsDb opens a
 * new DBHelper, readable or writable, does one operation and closes the connection, so no database
 * handle is held between calls. The nested OpenHelper creates four tables the first time the file
 * is opened and seeds them with five message types and 28 canned category messages. Writable opens
 * switch on SQLite foreign keys, so deleting a user also deletes the messages that reference it,
 * and deleting a type also deletes its category messages. Rows are mapped to model objects by
 * column position, so the column arrays and the cursor readers must stay in step.
 */
package com.valbetec.saywhat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.valbetec.saywhat.R;
import com.valbetec.saywhat.model.AccountInfo;
import com.valbetec.saywhat.model.Category;
import com.valbetec.saywhat.model.CategoryMessage;
import com.valbetec.saywhat.model.Message;
import com.valbetec.saywhat.model.User;
import com.valbetec.saywhat.util.PhoneUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * Facade over the per-user database; it holds no open connection, only what is needed to open one
 * for each call.
 */
public class CallLogsDb {

    private final Context mContext;
    /**
     * Database file name, built once from the login user name, so two login users never share
     * stored messages or users.
     */
    private final String mStorageName;
    /**
     * Used by getUserLastAction to find the login user's own row so that it can be left out of the
     * recent-contacts list.
     */
    private final String mLoginUserName;

    /**
     * Only stores its arguments; no database is opened until the first method call.
     */
    public CallLogsDb(Context context, String loginUserName) {
        super();
        mContext = context;
        mLoginUserName = loginUserName;
        mStorageName = "SW_DB_" + loginUserName;
    }

    public void deleteUser(User user) {
        DBHelper helper = new DBHelper(mStorageName, mContext, false);
        // Ids from the autoincrement key start at 1, so 0 (never stored) and -1 (failed insert)
        // are skipped and no delete is issued.
        if (user.getId() > 0) {
            helper.deleteUserById(user.getId());
        }
        helper.close();
    }

    /**
     * Delegates to DBHelper.updateUser, which matches by user name and changes the stored names
     * only when the given first name is not empty.
     */
    public void updateUser(User user) {
        DBHelper helper = new DBHelper(mStorageName, mContext, false);
        helper.updateUser(user);
        helper.close();
    }

    /**
     * Drops all four tables through a writable connection; the database file itself stays in
     * place.
     */
    public void deleteTables() {
        DBHelper helper = new DBHelper(mStorageName, mContext, false);
        helper.deleteTables();
        helper.close();
    }

    /**
     * Returns at most 30 users seen in stored messages, excluding the login user; the list is
     * empty when the login user has no stored row.
     */
    public ArrayList<User> getUserLastAction() {
        DBHelper helper = new DBHelper(mStorageName, mContext, true);
        ArrayList<User> users = helper.getLastActionUsers(mContext,mLoginUserName);
        helper.close();
        return users;
    }


    /**
     * Returns null when no row has this user name; when there are duplicates, only the first row
     * the cursor returns is used.
     */
    public User getUserByUserName(String name) {
        DBHelper helper = new DBHelper(mStorageName, mContext, true);
        User user = helper.getUserByUserName(name);
        helper.close();
        return user;
    }

    /**
     * Missing local or remote users are inserted first, and their new ids are written back into
     * the User objects held by the message.
     */
    public void addMessage(Message msg) {
        DBHelper helper = new DBHelper(mStorageName, mContext, false);
        helper.addMessage(msg);
        helper.close();
    }

    public void deleteMessage(Message msg) {
        DBHelper helper = new DBHelper(mStorageName, mContext, false);
        // Same rule as deleteUser: only stored ids, which are 1 or higher, are deleted.
        if(msg.getId() > 0){
            helper.deleteMessageById(msg.getId());
        }
        helper.close();
    }

    /**
     * Returns null rather than an empty list when the user id is negative; an id of 0 is queried
     * and normally matches nothing.
     */
    public ArrayList<Message> getMessagesByUser(User user) {
        DBHelper helper = new DBHelper(mStorageName, mContext, true);
        ArrayList<Message> messages= null;
        if(user.getId() >= 0){
            messages = helper.getMessagesByUserId(user.getId());
        }
        helper.close();
        return messages;
    }

    /**
     * The generated row id is written back into msg, and the current time becomes its sort order,
     * so it is listed after older entries.
     */
    public void addCategoryMessage(CategoryMessage msg) {
        DBHelper helper = new DBHelper(mStorageName, mContext, false);
        helper.addCategoryMessage(msg);
        helper.close();
    }

    /**
     * Matches the row by message id and rewrites its type, text, resource id and call type; the
     * sort order is left unchanged.
     */
    public void updateCategoryMessage(CategoryMessage message) {
        DBHelper helper = new DBHelper(mStorageName, mContext, false);
        helper.updateTextInMessageCategory(message);
        helper.close();
    }

    /**
     * Opens a writable connection even though it only reads.
     */
    public ArrayList<Category> getCategories(boolean isCanYouTalk) {
        DBHelper helper = new DBHelper(mStorageName, mContext, false);
        ArrayList<Category> categories = helper.getCategories(isCanYouTalk);
        helper.close();
        return categories;
    }

    /**
     * See DBHelper.getMessagesByCategoryId for how typeId changes the filter.
     */
    public ArrayList<CategoryMessage> getMessagesByCategoryId(int id, int typeId) {
        DBHelper helper = new DBHelper(mStorageName, mContext, true);
        ArrayList<CategoryMessage> messages = helper.getMessagesByCategoryId(id, typeId);
        helper.close();
        return messages;
    }

    /**
     * Wraps a single open SQLiteDatabase; each instance is used for one operation and then closed
     * by the caller through close().
     */
    private static final class DBHelper {

        /**
         * Message table: one row per message, holding the call type, the local and remote user ids
         * (both cascading from the user table), a time, free text and a message type.
         */
        static final String SW_MSG_TABLE = "SW_MESSAGE";
        static final String SW_MSG_ID = "MsgId";
        static final String SW_MSG_CALL_TYPE = "MsgCallType";
        static final String SW_MSG_LOCAL_USER_ID = "MsgLocUserId";
        static final String SW_MSG_REMOTE_USER_ID = "MsgRemUserId";
        static final String SW_MSG_TIME = "MsgTime";
        static final String SW_MSG_TEXT = "MsgText";
        static final String SW_MSG_TYPE = "MsgType";

        /**
         * Canned category messages; each row points to a type row, and the type delete cascades to
         * it. A row holds either free text or a string resource id.
         */
        static final String SW_MSG_CATEGORIES_TABLE = "SW_CATEGORIES_MSG";
        static final String SW_MSG_CATEGORIES_ID = "CategoriesId";
        static final String SW_MSG_CATEGORIES_TYPE = "CategoriesType";
        static final String SW_MSG_CATEGORIES_TEXT = "CategoriesMsg";
        static final String SW_MSG_CATEGORIES_RES_ID = "CategoriesResId";
        static final String SW_MSG_CATEGORIES_ORDER = "CategoriesOrder";
        static final String SW_MSG_CATEGORIES_CALL_TYPE = "CategoriesCallType";

        /**
         * Message types (categories). Their ids are given explicitly, 1 to 5, when seeded, not
         * generated.
         */
        static final String SW_MSG_TYPES_TABLE = "SW_MSG_TYPE";
        static final String SW_MSG_TYPES_ID = "MsgTypeId";
        static final String SW_MSG_TYPES_RES_ID = "MsgResId";
        static final String SW_MSG_TYPES_SEL_COL_RES_ID = "MsgSelColorResId";
        static final String SW_MSG_TYPES_BACK_IMG_RES_ID = "MsgBackImgResId";
        static final String SW_MSG_TYPES_TR_RES_ID = "MsgTriangResId";
        static final String SW_MSG_TYPES_TR_ADD_RES_ID = "MsgTriangAddResId";
        static final String SW_MSG_TYPES_SEL_BACK_IMG_RES_ID = "MsgSelBackImgResId";

        /**
         * cursorToMessage reads these by position: 0 id, 1 call type, 2 local user id, 3 remote
         * user id, 4 time, 5 text, 6 type.
         */
        static final String[] SW_MSG_COLUMNS = new String[]{
                SW_MSG_ID, SW_MSG_CALL_TYPE, SW_MSG_LOCAL_USER_ID, SW_MSG_REMOTE_USER_ID,
                SW_MSG_TIME, SW_MSG_TEXT, SW_MSG_TYPE
        };

        /**
         * User table; the user name is what lookups match on, and it is not declared unique.
         */
        static final String SW_USER_TABLE = "SW_USER";
        static final String SW_USER_ID = "UserId";
        static final String SW_USER_NAME = "UserName";
        static final String SW_USER_FIRST_NAME = "UserFirstName";
        static final String SW_USER_LAST_NAME = "UserLastName";

        /**
         * cursorToUser reads position 0 as id and 1 to 3 as name, first name and last name; the
         * raw query in getLastActionUsers selects in the same order.
         */
        static final String[] SW_USER_COLUMNS = new String[]{
                SW_USER_ID,SW_USER_NAME,SW_USER_FIRST_NAME,SW_USER_LAST_NAME
        };

        /**
         * cursorToCategoryMessage reads positions 0 to 3 and 5 by index, so reordering this array
         * changes which value each field receives.
         */
        static final String[] SW_MSG_CATEGORIES_COLUMN = new String[]{
                SW_MSG_CATEGORIES_ID, SW_MSG_CATEGORIES_TYPE, SW_MSG_CATEGORIES_TEXT,
                SW_MSG_CATEGORIES_RES_ID, SW_MSG_CATEGORIES_ORDER, SW_MSG_CATEGORIES_CALL_TYPE
        };
        /**
         * cursorToCategory passes all seven positions, in this order, to the Category constructor.
         */
        static final String[] SW_MSG_TYPES_COLUMNS = new String[]{
                SW_MSG_TYPES_ID, SW_MSG_TYPES_RES_ID, SW_MSG_TYPES_SEL_COL_RES_ID,
                SW_MSG_TYPES_BACK_IMG_RES_ID, SW_MSG_TYPES_TR_RES_ID, SW_MSG_TYPES_TR_ADD_RES_ID,
                SW_MSG_TYPES_SEL_BACK_IMG_RES_ID
        };

        /**
         * Creates and seeds the schema on the first open; the version is always 1 as passed by
         * DBHelper, so onUpgrade runs only if that number is raised.
         */
        private static final class OpenHelper extends SQLiteOpenHelper {

            /**
             * Produces "create table SW_USER (UserId INTEGER PRIMARY KEY AUTOINCREMENT, UserName
             * TEXT, UserFirstName TEXT, UserLastName TEXT)".
             */
            static final String CREATE_SW_USER_TABLE = new TableBuilder(SW_USER_TABLE)
                    .addAutoincrementPrimaryKeyColumn(SW_USER_ID)
                    .addColumn(SW_USER_NAME, "TEXT")
                    .addColumn(SW_USER_FIRST_NAME, "TEXT")
                    .addColumn(SW_USER_LAST_NAME, "TEXT")
                    .toSql();

            /**
             * The type column references SW_MSG_TYPE(MsgTypeId) with ON DELETE CASCADE, so
             * removing a type removes its canned messages once foreign keys are on.
             */
            static final String CREATE_SW_CATEGORIES_TABLE = new TableBuilder(SW_MSG_CATEGORIES_TABLE)
                    .addAutoincrementPrimaryKeyColumn(SW_MSG_CATEGORIES_ID)
                    .addReferenceColumn(SW_MSG_CATEGORIES_TYPE,"INTEGER", SW_MSG_TYPES_TABLE, SW_MSG_TYPES_ID, true)
                    .addColumn(SW_MSG_CATEGORIES_TEXT, "TEXT")
                    .addColumn(SW_MSG_CATEGORIES_RES_ID, "INTEGER")
                    .addColumn(SW_MSG_CATEGORIES_ORDER, "INTEGER")
                    .addColumn(SW_MSG_CATEGORIES_CALL_TYPE, "INTEGER")
                    .toSql();

            /**
             * Plain INTEGER PRIMARY KEY, not autoincrement, so the seeder can insert the fixed ids
             * 1 to 5 that category messages and queries depend on.
             */
            static final String CREATE_SW_MSG_TYPES_TABLE = new TableBuilder(SW_MSG_TYPES_TABLE)
                    .addPrimaryKeyColumn(SW_MSG_TYPES_ID)
                    .addColumn(SW_MSG_TYPES_RES_ID, "INTEGER")
                    .addColumn(SW_MSG_TYPES_SEL_COL_RES_ID, "INTEGER")
                    .addColumn(SW_MSG_TYPES_BACK_IMG_RES_ID, "INTEGER")
                    .addColumn(SW_MSG_TYPES_TR_RES_ID, "INTEGER")
                    .addColumn(SW_MSG_TYPES_TR_ADD_RES_ID, "INTEGER")
                    .addColumn(SW_MSG_TYPES_SEL_BACK_IMG_RES_ID, "INTEGER")
                    .toSql();


            /**
             * Both user-id columns reference SW_USER with cascade, so a message is deleted when
             * either its local or its remote user is deleted.
             */
            final String CREATE_SW_MSG_TABLE = new TableBuilder(SW_MSG_TABLE)
                    .addAutoincrementPrimaryKeyColumn(SW_MSG_ID)
                    .addColumn(SW_MSG_CALL_TYPE, "INTEGER")
                    .addReferenceColumn(SW_MSG_LOCAL_USER_ID,"INTEGER", SW_USER_TABLE, SW_USER_ID, true)
                    .addReferenceColumn(SW_MSG_REMOTE_USER_ID,"INTEGER", SW_USER_TABLE, SW_USER_ID, true)
                    .addColumn(SW_MSG_TIME, "INTEGER")
                    .addColumn(SW_MSG_TEXT, "TEXT")
                    .addColumn(SW_MSG_TYPE, "INTEGER")
                    .toSql();


            /**
             * Used only by the DBHelper constructor, with a null cursor factory and version 1.
             */
            public OpenHelper(Context context, String name,
                              SQLiteDatabase.CursorFactory factory, int version) {
                super(context, name, factory, version);
            }

            /**
             * Runs only when the database file is first created; the tables are created, then the
             * seed data is inserted in the same callback.
             */
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(CREATE_SW_MSG_TABLE);
                db.execSQL(CREATE_SW_USER_TABLE);
                db.execSQL(CREATE_SW_MSG_TYPES_TABLE);
                db.execSQL(CREATE_SW_CATEGORIES_TABLE);
                // Types are seeded before the category messages so that every seeded message's
                // type id, 1 to 5, already has a matching row.
                insertDefaultValuesInDb(db);
            }

            private void insertDefaultValuesInDb(SQLiteDatabase db) {
                addTypesMsg(db);
                addDefaultMsg(db);
            }

            /**
             * Inserts the five type rows with ids 1 to 5; each stores resource ids for a title
             * string, colors and a triangle drawable, and 0 for the "add" triangle resource.
             */
            private void addTypesMsg(SQLiteDatabase db) {
                ContentValues values = new ContentValues();
                //1
                values.put(SW_MSG_TYPES_ID, 1);
                // Resource ids are stored as integers, so they stay valid only as long as the
                // generated R values do not change between builds.
                values.put(SW_MSG_TYPES_RES_ID, R.string.general_title);
                values.put(SW_MSG_TYPES_SEL_COL_RES_ID, R.color.selected_gen_color);
                values.put(SW_MSG_TYPES_BACK_IMG_RES_ID, R.color.gen_background);
                values.put(SW_MSG_TYPES_TR_RES_ID, R.drawable.gen_triangle);
                values.put(SW_MSG_TYPES_TR_ADD_RES_ID, 0);
                values.put(SW_MSG_TYPES_SEL_BACK_IMG_RES_ID, R.color.selected_gen_color);
                db.insert(SW_MSG_TYPES_TABLE, null, values);
                //2
                ContentValues values2 = new ContentValues();
                values2.put(SW_MSG_TYPES_ID, 2);
                values2.put(SW_MSG_TYPES_RES_ID, R.string.pleasure_title);
                values2.put(SW_MSG_TYPES_SEL_COL_RES_ID, R.color.selected_pleasure_color);
                values2.put(SW_MSG_TYPES_BACK_IMG_RES_ID, R.color.pleasure_background);
                values2.put(SW_MSG_TYPES_TR_RES_ID, R.drawable.pleasure_triangle);
                values2.put(SW_MSG_TYPES_TR_ADD_RES_ID, 0);
                values2.put(SW_MSG_TYPES_SEL_BACK_IMG_RES_ID, R.color.selected_pleasure_color);
                db.insert(SW_MSG_TYPES_TABLE, null, values2);
                //3
                ContentValues values3 = new ContentValues();
                values3.put(SW_MSG_TYPES_ID, 3);
                values3.put(SW_MSG_TYPES_RES_ID, R.string.business_title);
                values3.put(SW_MSG_TYPES_SEL_COL_RES_ID, R.color.selected_business_color);
                values3.put(SW_MSG_TYPES_BACK_IMG_RES_ID, R.color.business_background);
                values3.put(SW_MSG_TYPES_TR_RES_ID, R.drawable.business_triangle);
                values3.put(SW_MSG_TYPES_TR_ADD_RES_ID, 0);
                values3.put(SW_MSG_TYPES_SEL_BACK_IMG_RES_ID, R.color.selected_business_color);
                db.insert(SW_MSG_TYPES_TABLE, null, values3);
                //4
                ContentValues values4 = new ContentValues();
                values4.put(SW_MSG_TYPES_ID, 4);
                values4.put(SW_MSG_TYPES_RES_ID, R.string.love_title);
                values4.put(SW_MSG_TYPES_SEL_COL_RES_ID, R.color.selected_love_color);
                values4.put(SW_MSG_TYPES_BACK_IMG_RES_ID, R.color.love_background);
                values4.put(SW_MSG_TYPES_TR_RES_ID, R.drawable.love_triangle);
                values4.put(SW_MSG_TYPES_TR_ADD_RES_ID, 0);
                values4.put(SW_MSG_TYPES_SEL_BACK_IMG_RES_ID, R.color.selected_love_color);
                db.insert(SW_MSG_TYPES_TABLE, null, values4);
                //5
                ContentValues values5 = new ContentValues();
                values5.put(SW_MSG_TYPES_ID, 5);
                values5.put(SW_MSG_TYPES_RES_ID, R.string.can_talk_title);
                values5.put(SW_MSG_TYPES_SEL_COL_RES_ID, R.color.selected_can_talk_color);
                values5.put(SW_MSG_TYPES_BACK_IMG_RES_ID, R.color.can_talk_background);
                values5.put(SW_MSG_TYPES_TR_RES_ID, R.drawable.can_talk_triangle);
                values5.put(SW_MSG_TYPES_TR_ADD_RES_ID, 0);
                values5.put(SW_MSG_TYPES_SEL_BACK_IMG_RES_ID, R.color.selected_can_talk_color);
                db.insert(SW_MSG_TYPES_TABLE, null, values5);
            }


            /**
             * Seeds 28 canned messages: five each for types 1 to 3, ten for type 4 (five with call
             * type 1 and five with call type 0) and three for type 5; none sets text, all use a
             * string resource id.
             */
            private void addDefaultMsg(SQLiteDatabase db) {
                // Every seeded row sets the same four keys, so a ContentValues reused from the
                // previous row, as happens at each section start, has all of its values replaced
                // before the next insert.
                ContentValues values = new ContentValues();
                values.put(SW_MSG_CATEGORIES_TYPE, 1);
                values.put(SW_MSG_CATEGORIES_RES_ID, R.string.general_msg_1);
                // The current time in milliseconds is the sort key; rows seeded in the same
                // millisecond share a value and have no defined order among themselves.
                values.put(SW_MSG_CATEGORIES_ORDER, new Date().getTime());
                values.put(SW_MSG_CATEGORIES_CALL_TYPE, 1);
                db.insert(SW_MSG_CATEGORIES_TABLE, null, values);

                ContentValues values1 = new ContentValues();
                values1.put(SW_MSG_CATEGORIES_TYPE, 1);
                values1.put(SW_MSG_CATEGORIES_RES_ID, R.string.general_msg_2);
                values1.put(SW_MSG_CATEGORIES_ORDER, new Date().getTime());
                values1.put(SW_MSG_CATEGORIES_CALL_TYPE, 1);
                db.insert(SW_MSG_CATEGORIES_TABLE, null, values1);

                ContentValues values2 = new ContentValues();
                values2.put(SW_MSG_CATEGORIES_TYPE, 1);
                values2.put(SW_MSG_CATEGORIES_RES_ID, R.string.general_msg_3);
                values2.put(SW_MSG_CATEGORIES_ORDER, new Date().getTime());
                values2.put(SW_MSG_CATEGORIES_CALL_TYPE, 1);
                db.insert(SW_MSG_CATEGORIES_TABLE, null, values2);

                ContentValues values3 = new ContentValues();
                values3.put(SW_MSG_CATEGORIES_TYPE, 1);
                values3.put(SW_MSG_CATEGORIES_RES_ID, R.string.general_msg_4);
                values3.put(SW_MSG_CATEGORIES_ORDER, new Date().getTime());
                values3.put(SW_MSG_CATEGORIES_CALL_TYPE, 1);
                db.insert(SW_MSG_CATEGORIES_TABLE, null, values3);

                ContentValues values4 = new ContentValues();
                values4.put(SW_MSG_CATEGORIES_TYPE, 1);
                values4.put(SW_MSG_CATEGORIES_RES_ID, R.string.general_msg_5);
                values4.put(SW_MSG_CATEGORIES_ORDER, new Date().getTime());
                values4.put(SW_MSG_CATEGORIES_CALL_TYPE, 1);
                db.insert(SW_MSG_CATEGORIES_TABLE, null, values4);

                ////////////////////////////////PLEASURE

                values4.put(SW_MSG_CATEGORIES_TYPE, 2);
                // Continues the reused values4 from the general section; its type was just set to
                // 2 and these puts replace the remaining three values.
                values4.put(SW_MSG_CATEGORIES_RES_ID, R.string.pleasure_msg_1);
                values4.put(SW_MSG_CATEGORIES_ORDER, new Date().getTime());
                values4.put(SW_MSG_CATEGORIES_CALL_TYPE, 1);
                db.insert(SW_MSG_CATEGORIES_TABLE, null, values4);

                ContentValues values5 = new ContentValues();
                values5.put(SW_MSG_CATEGORIES_TYPE, 2);
                values5.put(SW_MSG_CATEGORIES_RES_ID, R.string.pleasure_msg_2);
                values5.put(SW_MSG_CATEGORIES_ORDER, new Date().getTime());
                values5.put(SW_MSG_CATEGORIES_CALL_TYPE, 1);
                db.insert(SW_MSG_CATEGORIES_TABLE, null, values5);

                ContentValues values6 = new ContentValues();
                values6.put(SW_MSG_CATEGORIES_TYPE, 2);
                values6.put(SW_MSG_CATEGORIES_RES_ID, R.string.pleasure_msg_3);
                values6.put(SW_MSG_CATEGORIES_ORDER, new Date().getTime());
                values6.put(SW_MSG_CATEGORIES_CALL_TYPE, 1);
                db.insert(SW_MSG_CATEGORIES_TABLE, null, values6);

                ContentValues values7 = new ContentValues();
                values7.put(SW_MSG_CATEGORIES_TYPE, 2);
                values7.put(SW_MSG_CATEGORIES_RES_ID, R.string.pleasure_msg_4);
                values7.put(SW_MSG_CATEGORIES_ORDER, new Date().getTime());
                values7.put(SW_MSG_CATEGORIES_CALL_TYPE, 1);
                db.insert(SW_MSG_CATEGORIES_TABLE, null, values7);

                ContentValues values8 = new ContentValues();
                values8.put(SW_MSG_CATEGORIES_TYPE, 2);
                values8.put(SW_MSG_CATEGORIES_RES_ID, R.string.pleasure_msg_5);
                values8.put(SW_MSG_CATEGORIES_ORDER, new Date().getTime());
                values8.put(SW_MSG_CATEGORIES_CALL_TYPE, 1);
                db.insert(SW_MSG_CATEGORIES_TABLE, null, values8);

                ////////////////////////////BUSINESS

                values8.put(SW_MSG_CATEGORIES_TYPE, 3);
                values8.put(SW_MSG_CATEGORIES_RES_ID, R.string.business_msg_1);
                values8.put(SW_MSG_CATEGORIES_ORDER, new Date().getTime());
                values8.put(SW_MSG_CATEGORIES_CALL_TYPE, 1);
                db.insert(SW_MSG_CATEGORIES_TABLE, null, values8);

                ContentValues values9 = new ContentValues();
                values9.put(SW_MSG_CATEGORIES_TYPE, 3);
                values9.put(SW_MSG_CATEGORIES_RES_ID, R.string.business_msg_2);
                values9.put(SW_MSG_CATEGORIES_ORDER, new Date().getTime());
                values9.put(SW_MSG_CATEGORIES_CALL_TYPE, 1);
                db.insert(SW_MSG_CATEGORIES_TABLE, null, values9);

                ContentValues values10 = new ContentValues();
                values10.put(SW_MSG_CATEGORIES_TYPE, 3);
                values10.put(SW_MSG_CATEGORIES_RES_ID, R.string.business_msg_3);
                values10.put(SW_MSG_CATEGORIES_ORDER, new Date().getTime());
                values10.put(SW_MSG_CATEGORIES_CALL_TYPE, 1);
                db.insert(SW_MSG_CATEGORIES_TABLE, null, values10);

                ContentValues values11 = new ContentValues();
                values11.put(SW_MSG_CATEGORIES_TYPE, 3);
                values11.put(SW_MSG_CATEGORIES_RES_ID, R.string.business_msg_4);
                values11.put(SW_MSG_CATEGORIES_ORDER, new Date().getTime());
                values11.put(SW_MSG_CATEGORIES_CALL_TYPE, 1);
                db.insert(SW_MSG_CATEGORIES_TABLE, null, values11);

                ContentValues values12 = new ContentValues();
                values12.put(SW_MSG_CATEGORIES_TYPE, 3);
                values12.put(SW_MSG_CATEGORIES_RES_ID, R.string.business_msg_5);
                values12.put(SW_MSG_CATEGORIES_ORDER, new Date().getTime());
                values12.put(SW_MSG_CATEGORIES_CALL_TYPE, 1);
                db.insert(SW_MSG_CATEGORIES_TABLE, null, values12);

                ////////////////////////////LOVE

                values12.put(SW_MSG_CATEGORIES_TYPE, 4);
                values12.put(SW_MSG_CATEGORIES_RES_ID, R.string.love_msg_1);
                values12.put(SW_MSG_CATEGORIES_ORDER, new Date().getTime());
                values12.put(SW_MSG_CATEGORIES_CALL_TYPE, 1);
                db.insert(SW_MSG_CATEGORIES_TABLE, null, values12);

                ContentValues values13 = new ContentValues();
                values13.put(SW_MSG_CATEGORIES_TYPE, 4);
                values13.put(SW_MSG_CATEGORIES_RES_ID, R.string.love_msg_2);
                values13.put(SW_MSG_CATEGORIES_ORDER, new Date().getTime());
                values13.put(SW_MSG_CATEGORIES_CALL_TYPE, 1);
                db.insert(SW_MSG_CATEGORIES_TABLE, null, values13);

                ContentValues values14 = new ContentValues();
                values14.put(SW_MSG_CATEGORIES_TYPE, 4);
                values14.put(SW_MSG_CATEGORIES_RES_ID, R.string.love_msg_3);
                values14.put(SW_MSG_CATEGORIES_ORDER, new Date().getTime());
                values14.put(SW_MSG_CATEGORIES_CALL_TYPE, 1);
                db.insert(SW_MSG_CATEGORIES_TABLE, null, values14);

                ContentValues values15 = new ContentValues();
                values15.put(SW_MSG_CATEGORIES_TYPE, 4);
                values15.put(SW_MSG_CATEGORIES_RES_ID, R.string.love_msg_4);
                values15.put(SW_MSG_CATEGORIES_ORDER, new Date().getTime());
                values15.put(SW_MSG_CATEGORIES_CALL_TYPE, 1);
                db.insert(SW_MSG_CATEGORIES_TABLE, null, values15);

                ContentValues values16 = new ContentValues();
                values16.put(SW_MSG_CATEGORIES_TYPE, 4);
                values16.put(SW_MSG_CATEGORIES_RES_ID, R.string.love_msg_5);
                values16.put(SW_MSG_CATEGORIES_ORDER, new Date().getTime());
                values16.put(SW_MSG_CATEGORIES_CALL_TYPE, 1);
                db.insert(SW_MSG_CATEGORIES_TABLE, null, values16);

                // recipient messages (call type 0)
                values16.put(SW_MSG_CATEGORIES_TYPE, 4);
                // Call type 0 marks these five rows under type 4; getMessagesByCategoryId returns
                // them for typeId 0 whatever category id is passed.
                values16.put(SW_MSG_CATEGORIES_RES_ID, R.string.recipient_msg_1);
                values16.put(SW_MSG_CATEGORIES_ORDER, new Date().getTime());
                values16.put(SW_MSG_CATEGORIES_CALL_TYPE, 0);
                db.insert(SW_MSG_CATEGORIES_TABLE, null, values16);

                ContentValues values17 = new ContentValues();
                values17.put(SW_MSG_CATEGORIES_TYPE, 4);
                values17.put(SW_MSG_CATEGORIES_RES_ID, R.string.recipient_msg_2);
                values17.put(SW_MSG_CATEGORIES_ORDER, new Date().getTime());
                values17.put(SW_MSG_CATEGORIES_CALL_TYPE, 0);
                db.insert(SW_MSG_CATEGORIES_TABLE, null, values17);

                ContentValues values18 = new ContentValues();
                values18.put(SW_MSG_CATEGORIES_TYPE, 4);
                values18.put(SW_MSG_CATEGORIES_RES_ID, R.string.recipient_msg_3);
                values18.put(SW_MSG_CATEGORIES_ORDER, new Date().getTime());
                values18.put(SW_MSG_CATEGORIES_CALL_TYPE, 0);
                db.insert(SW_MSG_CATEGORIES_TABLE, null, values18);

                ContentValues values19 = new ContentValues();
                values19.put(SW_MSG_CATEGORIES_TYPE, 4);
                values19.put(SW_MSG_CATEGORIES_RES_ID, R.string.recipient_msg_4);
                values19.put(SW_MSG_CATEGORIES_ORDER, new Date().getTime());
                values19.put(SW_MSG_CATEGORIES_CALL_TYPE, 0);
                db.insert(SW_MSG_CATEGORIES_TABLE, null, values19);

                ContentValues values20 = new ContentValues();
                values20.put(SW_MSG_CATEGORIES_TYPE, 4);
                values20.put(SW_MSG_CATEGORIES_RES_ID, R.string.recipient_msg_5);
                values20.put(SW_MSG_CATEGORIES_ORDER, new Date().getTime());
                values20.put(SW_MSG_CATEGORIES_CALL_TYPE, 0);
                db.insert(SW_MSG_CATEGORIES_TABLE, null, values20);

                //can you talk
                values20.put(SW_MSG_CATEGORIES_TYPE, 5);
                // Type 5 rows are the ones getCategories(true) selects when
                // Message.CATEGORY_CAN_YOU_TALK matches id 5.
                values20.put(SW_MSG_CATEGORIES_RES_ID, R.string.can_talk_msg_1);
                values20.put(SW_MSG_CATEGORIES_ORDER, new Date().getTime());
                values20.put(SW_MSG_CATEGORIES_CALL_TYPE, 1);
                db.insert(SW_MSG_CATEGORIES_TABLE, null, values20);

                ContentValues values21 = new ContentValues();
                values21.put(SW_MSG_CATEGORIES_TYPE, 5);
                values21.put(SW_MSG_CATEGORIES_RES_ID, R.string.can_talk_msg_2);
                values21.put(SW_MSG_CATEGORIES_ORDER, new Date().getTime());
                values21.put(SW_MSG_CATEGORIES_CALL_TYPE, 1);
                db.insert(SW_MSG_CATEGORIES_TABLE, null, values21);

                ContentValues values22 = new ContentValues();
                values22.put(SW_MSG_CATEGORIES_TYPE, 5);
                values22.put(SW_MSG_CATEGORIES_RES_ID, R.string.can_talk_msg_3);
                values22.put(SW_MSG_CATEGORIES_ORDER, new Date().getTime());
                values22.put(SW_MSG_CATEGORIES_CALL_TYPE, 1);
                db.insert(SW_MSG_CATEGORIES_TABLE, null, values22);

            }

            /**
             * Drops all four tables; it is called only when the version passed to the helper goes
             * above the stored version, and DBHelper always passes 1.
             */
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + SW_MSG_TABLE);
                db.execSQL("DROP TABLE IF EXISTS " + SW_USER_TABLE);
                db.execSQL("DROP TABLE IF EXISTS " + SW_MSG_CATEGORIES_TABLE);
                db.execSQL("DROP TABLE IF EXISTS " + SW_MSG_TYPES_TABLE);
            }

            @Override
            public void onOpen(SQLiteDatabase db) {
                super.onOpen(db);
                if (!db.isReadOnly()) {
                    // Enable foreign key constraints
                    db.execSQL("PRAGMA foreign_keys=ON;");
                }
            }

            /**
             * Builds a CREATE TABLE statement by appending to one buffer; for example, new
             * TableBuilder("T").addPrimaryKeyColumn("A").addColumn("B", "TEXT").toSql() gives
             * "create table T (A INTEGER PRIMARY KEY, B TEXT)".
             */
            private static final class TableBuilder {
                private final StringBuilder mSb = new StringBuilder();
                /**
                 * False until the first column is added; it decides whether the next column opens
                 * the list with " (" or is separated by ", ".
                 */
                private boolean mAddedFirstColumn;

                TableBuilder(String tableName) {
                    mSb.append("create table ").append(tableName);
                }

                /**
                 * The type is appended verbatim, for example "TEXT" or "INTEGER", with no
                 * checking.
                 */
                TableBuilder addColumn(String name, String type) {
                    if (mAddedFirstColumn) {
                        mSb.append(", ");
                    } else {
                        mSb.append(" (");
                    }
                    mSb.append(name)
                            .append(" ")
                            .append(type);
                    mAddedFirstColumn = true;
                    return this;
                }

                /**
                 * Adds an INTEGER key whose generated values are never reused, even after rows are
                 * deleted.
                 */
                TableBuilder addAutoincrementPrimaryKeyColumn(String name) {
                    if (mAddedFirstColumn) {
                        mSb.append(", ");
                    } else {
                        mSb.append(" (");
                    }
                    mSb.append(name)
                            .append(" INTEGER PRIMARY KEY AUTOINCREMENT");
                    mAddedFirstColumn = true;
                    return this;
                }

                /**
                 * Adds an INTEGER key that accepts explicit values, as the type seeder needs.
                 */
                TableBuilder addPrimaryKeyColumn(String name) {
                    if (mAddedFirstColumn) {
                        mSb.append(", ");
                    } else {
                        mSb.append(" (");
                    }
                    mSb.append(name)
                            .append(" INTEGER PRIMARY KEY");
                    mAddedFirstColumn = true;
                    return this;
                }

                /**
                 * isDelCascade is a boxed Boolean, so passing null throws a NullPointerException
                 * when it is unboxed in the if.
                 */
                TableBuilder addReferenceColumn(String name, String type, String refTable, String refColumn, Boolean isDelCascade) {
                    if (mAddedFirstColumn) {
                        mSb.append(", ");
                    } else {
                        mSb.append(" (");
                    }
                    mSb.append(name)
                        .append(" ")
                        .append(type)
                        .append(" REFERENCES ")
                        .append(refTable)
                        .append("(")
                        .append(refColumn)
                        .append(")");
                    // The clause carries a trailing space, which SQLite ignores before the closing
                    // parenthesis or the next ", ".
                    if(isDelCascade){
                        mSb.append(" ON DELETE CASCADE ");
                    }
                    mAddedFirstColumn = true;
                    return this;
                }

                /**
                 * Appends the closing parenthesis to the shared buffer, so it should be called
                 * once, after the last column; each call adds another ")".
                 */
                String toSql() {
                    mSb.append(")");
                    return mSb.toString();
                }
            }
        }

        /**
         * Connection opened in the constructor and released only by close().
         */
        private final SQLiteDatabase mDb;

        /**
         * A new OpenHelper is built for every DBHelper; the first open of the file runs onCreate,
         * and each later open runs onOpen.
         */
        DBHelper(String storageName, Context context, boolean readOnly) {
            OpenHelper helper = new OpenHelper(context, storageName, null, 1);
            mDb = readOnly ? helper.getReadableDatabase() : helper.getWritableDatabase();
        }

        /**
         * Closes only the database; the OpenHelper is not kept as a field.
         */
        void close() {
            mDb.close();
        }

        /**
         * Inserts a new row with no duplicate check, then writes the generated row id, or -1 when
         * the insert fails, into the given User.
         */
        public void addUser(User user) {
            ContentValues values = new ContentValues();
            values.put(SW_USER_NAME, user.getUserName());
            values.put(SW_USER_FIRST_NAME, user.getFirstName());
            values.put(SW_USER_LAST_NAME, user.getLastName());
            user.setId(mDb.insert(SW_USER_TABLE, null, values));
        }

        /**
         * Finds the stored row by user name and updates it by that row's id; the user name itself
         * is never changed here.
         */
        public void updateUser(User user) {
            // An empty or null first name leaves the stored row untouched, so an incomplete
            // profile cannot blank the stored names.
            if(!TextUtils.isEmpty(user.getFirstName())) {
                // Lookup uses the same connection; when no row has this name, nothing is inserted
                // or updated.
                User storedUser = getUserByUserName(user.getUserName());
                if (storedUser != null) {
                    ContentValues values = new ContentValues();
                    values.put(SW_USER_FIRST_NAME, user.getFirstName());
                    // A null last name is stored as an empty string, so a shorter name replaces an
                    // older last name instead of leaving it.
                    String lastName = user.getLastName() == null? "" : user.getLastName();
                    values.put(SW_USER_LAST_NAME, lastName);
                    mDb.update(SW_USER_TABLE, values, SW_USER_ID + "=?",
                            new String[]{Long.toString(storedUser.getId())});
                }
            }
        }

        /**
         * With foreign keys on, this delete cascades to every message whose local or remote user
         * id equals id.
         */
        private void deleteUserById(long id){
            mDb.delete(SW_USER_TABLE, SW_USER_ID + " = " + id, null);
        }

        /**
         * Uses a bound argument for the name and returns null when the cursor is empty.
         */
        private User getUserByUserName(String name) {
            User user = null;
            Cursor cursor = mDb.query(SW_USER_TABLE, SW_USER_COLUMNS, SW_USER_NAME + " = ?",new String[]{name}, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                user = cursorToUser(cursor);
            }
            cursor.close();
            return user;
        }

        /**
         * Works in two passes: the SQL join collects users who appear as local or remote user on
         * any message, and each result then gets its names from the phone book contact with that
         * user name, if there is one.
         */
        private ArrayList<User> getLastActionUsers(Context context, String currentUserName) {
            ArrayList<User> users = new ArrayList<>();
            User curUser = getUserByUserName(currentUserName);
            // Without a stored login user there is no id to exclude, so an empty list is returned
            // and no query runs.
            if(curUser != null) {
                // The join keeps users linked to any message by either user-id column, the WHERE
                // clause drops the login user's own id, rows are ordered newest message first, and
                // LIMIT caps the result at 30 rows.
                String selectQuery = "SELECT DISTINCT(user." + SW_USER_ID + ")" +
                        ", user." + SW_USER_NAME +
                        ", user." + SW_USER_FIRST_NAME +
                        ", user." + SW_USER_LAST_NAME +
                        " FROM " + SW_USER_TABLE + " user " +
                        "JOIN " + SW_MSG_TABLE + " msg " +
                        "  ON (msg." + SW_MSG_REMOTE_USER_ID + "= user." + SW_USER_ID +
                        " OR msg." + SW_MSG_LOCAL_USER_ID + "= user." + SW_USER_ID + ")" +
                        "\tWHERE ((" + SW_USER_ID + " != " + Long.toString(curUser.getId()) + ")" +
                        " AND (msg." + SW_MSG_REMOTE_USER_ID + "= user." + SW_USER_ID +
                        " OR  msg." + SW_MSG_LOCAL_USER_ID + "= user." + SW_USER_ID + ")" +
                        ") ORDER BY msg." + SW_MSG_TIME + " DESC" +
                        "\tLIMIT 30 ";
                // Column positions of this query, 0 id and 1 to 3 names, are what cursorToUser
                // expects.
                Cursor cursor = mDb.rawQuery(selectQuery, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    User user = cursorToUser(cursor);
                    // Contact names replace the stored ones only in the returned objects; nothing
                    // is written back to the database.
                    AccountInfo accountInfo = PhoneUtils.getAccountInfoFromBookContact(context,
                            user.getUserName());
                    // A contact with no first name is ignored, so a user with a stored name keeps
                    // it instead of showing a blank.
                    if (accountInfo != null && !TextUtils.isEmpty(accountInfo.getFirstName())) {
                        user.setFirstName(accountInfo.getFirstName());
                        user.setLastName(accountInfo.getLastName());
                    }
                    users.add(user);
                    cursor.moveToNext();
                }
                cursor.close();
            }else{
                users = new ArrayList<>(0);
            }
            return users;
        }

        /**
         * Positions 0 to 3 must follow SW_USER_COLUMNS order; the constructor gets name, first
         * name and last name, and the id is set afterwards.
         */
        private User cursorToUser(Cursor cursor) {
            User user = new User(cursor.getString(1),cursor.getString(2),cursor.getString(3));
            user.setId(cursor.getLong(0));
            return user;
        }

        /**
         * Both users are looked up by name before anything is inserted; the message row always
         * stores database ids, from the stored row or from a fresh insert.
         */
        public void addMessage(Message message) {
            User localUser = getUserByUserName(message.getLocalUser().getUserName());
            User remoteUser = getUserByUserName(message.getRemoteUser().getUserName());
            ContentValues values = new ContentValues();
            values.put(SW_MSG_CALL_TYPE, message.getCallType());
            // For a user not yet stored, addUser sets the User's id from the insert, and that id
            // is what the message row references.
            if(localUser == null){
                addUser( message.getLocalUser());
                values.put(SW_MSG_LOCAL_USER_ID, message.getLocalUser().getId());
            }else{
                values.put(SW_MSG_LOCAL_USER_ID, localUser.getId());
            }
            if(remoteUser == null){
                addUser( message.getRemoteUser());
                values.put(SW_MSG_REMOTE_USER_ID, message.getRemoteUser().getId());
            }else{
                values.put(SW_MSG_REMOTE_USER_ID, remoteUser.getId());
            }
            // Time, text and type are copied as they are; only the user references are resolved.
            values.put(SW_MSG_TIME, message.getTime());
            values.put(SW_MSG_TEXT, message.getText());
            values.put(SW_MSG_TYPE, message.getType());
            mDb.insert(SW_MSG_TABLE, null, values);
        }

        /**
         * With foreign keys on, no other table references messages, so only this row is removed.
         */
        private void deleteMessageById(long id){
            mDb.delete(SW_MSG_TABLE, SW_MSG_ID + " = " + id, null);
        }

        /**
         * Returns every message in which the user is either the remote or the local side, newest
         * first; the list is empty when none match.
         */
        private ArrayList<Message> getMessagesByUserId(long userId) {
            ArrayList<Message> messages = new ArrayList<>();
            // The id is a long formatted into the SQL text, so it cannot contain quotes; for id 7
            // the condition is "MsgRemUserId = 7 OR MsgLocUserId = 7".
            String whereCondition = SW_MSG_REMOTE_USER_ID + " = " + Long.toString(userId) +
                    " OR " + SW_MSG_LOCAL_USER_ID + " = " + Long.toString(userId);
            Cursor  cursor = mDb.query(SW_MSG_TABLE,SW_MSG_COLUMNS,
                    whereCondition,null, null, null, SW_MSG_TIME + " DESC");

            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Message message = cursorToMessage(cursor);
                messages.add(message);
                cursor.moveToNext();
            }
            cursor.close();
            return messages;
        }

        /**
         * The Message constructor gets call type, local id, remote id, time, text and type in
         * SW_MSG_COLUMNS order; the id at position 0 is set afterwards.
         */
        private Message cursorToMessage(Cursor cursor) {
            Message message = new Message(cursor.getInt(1),cursor.getInt(2),
                    cursor.getInt(3),cursor.getLong(4),cursor.getString(5),cursor.getInt(6));
            message.setId(cursor.getLong(0));
            return message;
        }

        /**
         * Selects type rows by comparing each id with Message.CATEGORY_CAN_YOU_TALK: true keeps
         * only the matching row, false keeps all the others. No ORDER BY is given.
         */
        private ArrayList<Category> getCategories(boolean isCanYouTalk){
            ArrayList<Category> categories = new ArrayList<>();
            String typeCondition;
            if(isCanYouTalk){
                typeCondition = SW_MSG_TYPES_ID + " = " + Integer.toString(Message.CATEGORY_CAN_YOU_TALK);
            }else{
                typeCondition = SW_MSG_TYPES_ID + " != " + Integer.toString(Message.CATEGORY_CAN_YOU_TALK);
            }
            Cursor  cursor = mDb.query(SW_MSG_TYPES_TABLE, SW_MSG_TYPES_COLUMNS,
                    typeCondition,null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Category category = cursorToCategory(cursor);
                categories.add(category);
                cursor.moveToNext();
            }
            cursor.close();
            return categories;
        }

        /**
         * Positions 0 to 6 follow SW_MSG_TYPES_COLUMNS: id, title resource, selected color,
         * background, triangle, add-triangle and selected background.
         */
        private Category cursorToCategory(Cursor cursor) {
            return new Category(cursor.getInt(0),cursor.getInt(1),
                    cursor.getInt(2),cursor.getInt(3),cursor.getInt(4),cursor.getInt(5),
                    cursor.getInt(6));
        }

        /**
         * The resource id column is not set, so a user-added message carries its text only; the
         * text and call type come from the message.
         */
        private void addCategoryMessage(CategoryMessage message){
            ContentValues values = new ContentValues();
            values.put(SW_MSG_CATEGORIES_TYPE, message.getTypeId());
            values.put(SW_MSG_CATEGORIES_TEXT, message.getText());
            // Using the current time as the order means getMessagesByCategoryId lists this message
            // after every earlier row.
            values.put(SW_MSG_CATEGORIES_ORDER, new Date().getTime());
            values.put(SW_MSG_CATEGORIES_CALL_TYPE, message.getTypeCall());
            // The long row id is narrowed to int; a failed insert gives -1.
            message.setId((int)mDb.insert(SW_MSG_CATEGORIES_TABLE, null, values));
        }

        /**
         * Updates the row whose id equals the message id; when no row matches, nothing changes and
         * no error is raised.
         */
        private void updateTextInMessageCategory(CategoryMessage message){
            String[] strArgs = new String[] { Integer.toString(message.getId())};
            ContentValues values = new ContentValues();
            values.put(SW_MSG_CATEGORIES_TYPE, message.getTypeId());
            values.put(SW_MSG_CATEGORIES_TEXT, message.getText());
            values.put(SW_MSG_CATEGORIES_RES_ID, message.getStringResourseId());
            values.put(SW_MSG_CATEGORIES_CALL_TYPE, message.getTypeCall());
            mDb.update(SW_MSG_CATEGORIES_TABLE, values, SW_MSG_CATEGORIES_ID + " = ?", strArgs);
        }

        /**
         * Returns canned messages sorted by ascending order value, so the oldest-added come first.
         */
        private ArrayList<CategoryMessage> getMessagesByCategoryId(int id, int typeId) {
            ArrayList<CategoryMessage> messages = new ArrayList<>(); {
                    String typeCondition;
                    // With typeId 1 both filters apply; for example, id 2 and typeId 1 give
                    // "CategoriesType = 2 AND CategoriesCallType = 1", which matches the five
                    // seeded type 2 rows.
                    if(1 == typeId){
                        typeCondition =SW_MSG_CATEGORIES_TYPE + " = " +
                                Integer.toString(id) + " AND " + SW_MSG_CATEGORIES_CALL_TYPE +
                                " = " + Integer.toString(typeId);
                    }else{
                        // For any other typeId the category id is not used: typeId 0 returns every
                        // call-type-0 row, which are the five seeded type 4 rows plus any
                        // user-added ones.
                        typeCondition = SW_MSG_CATEGORIES_CALL_TYPE + " = " + Integer.toString(typeId);
                    }
                // SW_MSG_CATEGORIES_COLUMN fixes the positions that cursorToCategoryMessage reads.
                Cursor cursor = mDb.query(SW_MSG_CATEGORIES_TABLE, SW_MSG_CATEGORIES_COLUMN,
                        typeCondition, null, null, null, SW_MSG_CATEGORIES_ORDER);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    CategoryMessage message = cursorToCategoryMessage(cursor);
                    messages.add(message);
                    cursor.moveToNext();
                }
                // make sure to close the cursor
                cursor.close();
            }
            return messages;
        }

        /**
         * Reads SW_MSG_CATEGORIES_COLUMN by position: id, type, text, resource id and call type
         * (position 5); the order column (4) is not read.
         */
        private CategoryMessage cursorToCategoryMessage(Cursor cursor) {
            CategoryMessage message = new CategoryMessage(cursor.getInt(0),cursor.getInt(1),
                    cursor.getString(2),cursor.getInt(3),
                    cursor.getInt(5));
            System.out.println("String cursor type:"+cursor.getInt(5));
            return message;
        }

        /**
         * Drops the tables on this open connection without recreating them; dropping user before
         * message rows removes no rows through cascade because the message table is already gone.
         */
        void deleteTables() {
            mDb.execSQL("DROP TABLE IF EXISTS " + SW_MSG_TABLE);
            mDb.execSQL("DROP TABLE IF EXISTS " + SW_USER_TABLE);
            mDb.execSQL("DROP TABLE IF EXISTS " + SW_MSG_CATEGORIES_TABLE);
            mDb.execSQL("DROP TABLE IF EXISTS " + SW_MSG_TYPES_TABLE);
        }

    }
}
