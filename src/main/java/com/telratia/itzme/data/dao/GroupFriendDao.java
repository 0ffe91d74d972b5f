/*
 * Stores which users belong to which group in the group_friend table, one row per group and
 * member, each row keeping the member's id, full name and logo URL. A single lazily created
 * instance wraps the shared DBHelper. Members are written in per group and read back as UserModel
 * objects rebuilt from those three columns. Most methods close the helper once their work is done,
 * except where a query gives back no cursor.
 */
package com.telratia.itzme.data.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.telratia.itzme.data.DBHelper;
import com.telratia.itzme.data.model.UserModel;
import com.telratia.itzme.service.ItzmeApplication;

import java.util.ArrayList;
import java.util.List;

public class GroupFriendDao {

    public static final String TABLE_NAME = "group_friend";

    public static final String COLUMN_GROUP_ID = "group_id";
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_USER_NAME = "user_name";
    public static final String COLUMN_LOGO_URL = "logo_url";

    /**
     * The single shared instance, created on the first call to getInstance.
     */
    private static GroupFriendDao mGroupFriendDao;

    private DBHelper mDBHelper;

    private GroupFriendDao(Context context) {
        this.mDBHelper = DBHelper.getInstance(context);
    }

    /**
     * Builds the instance lazily with the application context; the null check and the creation run
     * under a lock held on GroupDao.class.
     */
    public static GroupFriendDao getInstance() {
        synchronized (GroupDao.class) {
            if (mGroupFriendDao == null) {
                mGroupFriendDao = new GroupFriendDao(ItzmeApplication.getContext());
            }
        }
        return mGroupFriendDao;
    }

    // insert group friend
    public boolean insert( final String groupID, final List<UserModel> friendList ) {
        // Every row goes through one helper transaction, and its boolean result is what this
        // method returns; an empty list runs the transaction with nothing to insert.
        boolean isInserted = mDBHelper.execTransaction( new Runnable() {
            @Override
            public void run() {
                for ( UserModel model : friendList ) {
                    ContentValues values = new ContentValues();

                    // Only the group id and these three user fields are written, so the read
                    // methods below fill in no other UserModel fields.
                    values.put(COLUMN_GROUP_ID, groupID);
                    values.put(COLUMN_USER_ID, model.mUserID);
                    values.put(COLUMN_USER_NAME, model.mFullName);
                    values.put(COLUMN_LOGO_URL, model.mLogoUrl);

                    // Each list entry adds one row; nothing here looks for an existing row with
                    // the same group and user first.
                    mDBHelper.insert(TABLE_NAME, values);
                }
            }
        });

        mDBHelper.close();
        return isInserted;
    }

    // delete all records of group
    public int deleteAllByGroup(String _groupID) {
        // Matches every member row of one group, so a group stored with three members gives the
        // helper's delete count for those three rows.
        String where = COLUMN_GROUP_ID + " = ? ";
        String[] whereArgs = new String[] { _groupID };

        int count = mDBHelper.delete( TABLE_NAME, where, whereArgs );
        mDBHelper.close();
        return count;
    }

    // delete all records
    public int deleteAll() {
        // Clears the whole table across all groups, not just one.
        int count = mDBHelper.deleteTable( TABLE_NAME );
        mDBHelper.close();
        return count;
    }

    // get friends of group
    public List<UserModel> getAllByGroup(String _groupID) {
        String selection = COLUMN_GROUP_ID + " = ? ";
        String[] selectionArgs = new String[]{ _groupID };

        // Null columns select every column; only rows of the given group match, and no order is
        // requested.
        Cursor cursor = mDBHelper.query( TABLE_NAME, null, selection, selectionArgs, null, null, null );
        if (cursor != null) {
            int indexForUserId = cursor.getColumnIndexOrThrow(COLUMN_USER_ID);
            int indexForUserName = cursor.getColumnIndexOrThrow(COLUMN_USER_NAME);
            int indexForLogoUrl = cursor.getColumnIndex(COLUMN_LOGO_URL);

            List<UserModel> list = new ArrayList<UserModel>();

            // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and an empty list, not null, is returned.
            cursor.moveToFirst();
            while( !cursor.isAfterLast() ) {
                UserModel friendModel = new UserModel();

                friendModel.mUserID = cursor.getString(indexForUserId);
                friendModel.mFullName = cursor.getString(indexForUserName);
                friendModel.mLogoUrl = cursor.getString(indexForLogoUrl);

                list.add(friendModel);

                cursor.moveToNext();
            }

            cursor.close();
            mDBHelper.close();

            return list;
        }

        // Reached only when the helper gives no cursor; on this path the helper is not closed.
        return null;
    }

    // get the friend of group
    public UserModel getGroupFriendFromGroup(String _groupID, String _friendID ) {

        // Both the group id and the user id must match; if several rows share them, only the first
        // one is read.
        String selection = COLUMN_GROUP_ID + " = ? and " + COLUMN_USER_ID + " = ? ";
        String[] selectionArgs = new String[]{ _groupID, _friendID };

        Cursor cursor = mDBHelper.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
        if (cursor != null) {
            int indexForUserId = cursor.getColumnIndexOrThrow(COLUMN_USER_ID);
            int indexForUserName = cursor.getColumnIndexOrThrow(COLUMN_USER_NAME);
            int indexForLogoUrl = cursor.getColumnIndex(COLUMN_LOGO_URL);

            if(cursor.moveToFirst()){
                UserModel friendModel = new UserModel();

                friendModel.mUserID = cursor.getString(indexForUserId);
                friendModel.mFullName = cursor.getString(indexForUserName);
                friendModel.mLogoUrl = cursor.getString(indexForLogoUrl);

                cursor.close();
                mDBHelper.close();

                return friendModel;
            }

            // No matching row: the cursor and the helper are closed and null is returned, as when
            // no cursor comes back at all.
            cursor.close();
            mDBHelper.close();
        }

        return null;
    }
}
