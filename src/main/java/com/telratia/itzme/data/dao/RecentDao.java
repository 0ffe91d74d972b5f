/*
 * Keeps a capped list of recently used phonebook entries, friends and groups in the recent table.
 * Before rows are added, checkIfOutOfSetting deletes those with the oldest last access time, so
 * the count stays within the number read from ConfigDao. getAllByTimeDESC returns rows newest
 * first and turns each one into a UserModel. Phonebook entries are built from the stored name and
 * phone, other rows are looked up through FriendDao or GroupDao, and rows that resolve to no user
 * are dropped. Unlike the two DAOs above, each caller builds its own instance from a context.
 */
package com.telratia.itzme.data.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.telratia.itzme.data.DBHelper;
import com.telratia.itzme.data.model.RecentModel;
import com.telratia.itzme.data.model.UserModel;

import java.util.ArrayList;
import java.util.List;

public class RecentDao {

    public static final String TABLE_NAME = "recent";

    public static final String COLUMN_RECENT_ID = "recent_id";
    public static final String COLUMN_RECENT_TYPE = "recent_type";
    public static final String COLUMN_LAST_ACCESS_TIME = "last_access_time";
    public static final String COLUMN_IMPORT_TYPE = "import_type";

    public static final String COLUMN_USER_NAME = "user_name";
    public static final String COLUMN_PHONE_NUMBER = "phone_number";

    private DBHelper mDBHelper;

    public RecentDao(Context context) {
        this.mDBHelper = DBHelper.getInstance(context);
    }

    public boolean insert( final List<RecentModel> recentList ) {
        // The table is trimmed before the insert, making room for the whole list, and again after
        // it for a list longer than the setting.
        checkIfOutOfSetting(recentList.size());

        boolean isInserted = mDBHelper.execTransaction( new Runnable() {
            @Override
            public void run() {
                for ( RecentModel model : recentList ) {
                    insertRow(model);
                }
            }
        });
        // With a setting of 10, 5 stored rows and 15 new entries, the first call counts 20 and its
        // limit of 10 finds and deletes all 5 stored rows; after the inserts this call counts 15
        // and deletes the oldest 5, leaving 10.
        checkIfOutOfSetting(0);

        mDBHelper.close();
        return isInserted;
    }

    /**
     * Writes one row with all six fields and returns the helper's insert result; it neither trims
     * nor closes the helper, which lets insert(List) run it repeatedly inside one transaction.
     */
    private long insertRow( RecentModel model ) {
        long result;

        ContentValues values = new ContentValues();

        values.put(COLUMN_RECENT_ID, model.mRecentID);
        values.put(COLUMN_RECENT_TYPE, model.mUserType);
        values.put(COLUMN_LAST_ACCESS_TIME, model.mLastAccessTime);
        values.put(COLUMN_IMPORT_TYPE, model.mImportType);

        values.put(COLUMN_USER_NAME, model.mUserName);
        values.put(COLUMN_PHONE_NUMBER, model.mPhoneNumber);

        result = mDBHelper.insert(TABLE_NAME, values);

        return result;
    }

    public long insert(RecentModel model) {
        // Makes room for exactly one row before inserting it.
        checkIfOutOfSetting(1);

        long result = insertRow(model);
        mDBHelper.close();

        return result;
    }

    // remove the oldest records so the table stays within the configured count
    public void checkIfOutOfSetting( int _countNew ) {
        Cursor cursor = mDBHelper.query( TABLE_NAME, null, null, null, null, null, null);

        // _countNew counts rows about to be added, while 0 trims the table as it stands.
        int countTotal = cursor.getCount() + _countNew;

        cursor.close();

        int countSetting = ConfigDao.getInstance().getShowRecentNumber();

        int diff = 0;
        // Example: 9 stored rows, 2 new and a setting of 10 give a total of 11 and diff 1; a total
        // at or below the setting leaves diff at 0 and nothing is deleted.
        if( countTotal >= countSetting ){
            diff = countTotal - countSetting;
        }

        if( diff > 0 ){
            // The subquery picks the diff oldest access times and the outer delete removes every
            // row holding one of those times, so rows that share a time are deleted together.
            String deleteSQL = "delete from " + TABLE_NAME + " where " + COLUMN_LAST_ACCESS_TIME +
                    " in ( select " + COLUMN_LAST_ACCESS_TIME + " from " + TABLE_NAME +
                    " order by " + COLUMN_LAST_ACCESS_TIME + " asc limit " + diff + ")";

            mDBHelper.execSQL( deleteSQL );
        }

        mDBHelper.close();
    }

    public boolean isHaveRecord( String _recentID ) {
        String selection = COLUMN_RECENT_ID + " = ? ";
        String[] selectionArgs = new String[]{ _recentID };

        boolean resutl = false;

        Cursor cursor = mDBHelper.query( TABLE_NAME, null, selection, selectionArgs,
                null, null, null);


        // True as soon as one row with this recent id exists.
        if (cursor != null && cursor.moveToFirst())
            resutl = true;
        cursor.close();
        mDBHelper.close();

        return resutl;
    }

    public long insertOrUpdate( RecentModel model ) {
        long result;

        ContentValues values = new ContentValues();

        // For an existing id only the access time, type and import type are rewritten and the
        // stored name and phone are kept; a new id trims room for one row and then writes all six
        // fields.
        values.put(COLUMN_LAST_ACCESS_TIME, model.mLastAccessTime);

        if ( isHaveRecord(model.mRecentID) ){
            String where = COLUMN_RECENT_ID + " = ? ";
            String[] whereArgs = new String[]{ model.mRecentID };

            values.put(COLUMN_RECENT_TYPE, model.mUserType);
            values.put(COLUMN_IMPORT_TYPE, model.mImportType);

            result = mDBHelper.update( TABLE_NAME, values, where, whereArgs);
        }
        else {
            checkIfOutOfSetting(1);

            values.put(COLUMN_RECENT_ID, model.mRecentID);
            values.put(COLUMN_RECENT_TYPE, model.mUserType);
            values.put(COLUMN_IMPORT_TYPE, model.mImportType);

            values.put(COLUMN_USER_NAME, model.mUserName);
            values.put(COLUMN_PHONE_NUMBER, model.mPhoneNumber);

            result = mDBHelper.insert(TABLE_NAME, values);
        }

        mDBHelper.close();

        return result;
    }

    public int deleteAll(){
        int count = mDBHelper.deleteTable( TABLE_NAME );
        mDBHelper.close();
        return count;
    }

    /**
     * Counts every row, giving 0 when no cursor comes back; this method leaves the helper open.
     */
    public int getCount() {
        Cursor cursor = mDBHelper.query( TABLE_NAME, null, null, null, null, null, null);

        int rl;
        if (cursor != null) {
            rl = cursor.getCount();
            cursor.close();
        }
        else {
            rl = 0;
        }

        return rl;
    }

    // get all records
    public List<RecentModel> getAllByTimeDESC() {
        String selection = null;
        String[] selectionArgs = null;
        // Newest access first, so the most recently used entry heads the list.
        String orderBy = COLUMN_LAST_ACCESS_TIME + " desc";

        Cursor cursor = mDBHelper.query(TABLE_NAME, null, selection, selectionArgs,
                null, null, orderBy );

        if (cursor != null) {
            // The row's own id key is read into mID, which update later uses to target this exact
            // row.
            int indexForID = cursor.getColumnIndex("id");
            int indexForRecentID = cursor.getColumnIndex(COLUMN_RECENT_ID);
            int indexForRecentType = cursor.getColumnIndex(COLUMN_RECENT_TYPE);
            int indexForLastAccessTime = cursor.getColumnIndex(COLUMN_LAST_ACCESS_TIME);
            int indexForImportType = cursor.getColumnIndex(COLUMN_IMPORT_TYPE);

            int indexForUserName = cursor.getColumnIndex(COLUMN_USER_NAME);
            int indexForPhoneNumber = cursor.getColumnIndex(COLUMN_PHONE_NUMBER);

            List<RecentModel> recentList = new ArrayList<RecentModel>();

            cursor.moveToFirst();
            while( !cursor.isAfterLast() ) {
                RecentModel recentModel = new RecentModel();

                recentModel.mID = cursor.getLong(indexForID);

                recentModel.mRecentID = cursor.getString(indexForRecentID);

                recentModel.mUserType = cursor.getInt(indexForRecentType);

                recentModel.mLastAccessTime = cursor.getLong(indexForLastAccessTime);
                recentModel.mImportType = cursor.getInt(indexForImportType);

                recentModel.mUserName = cursor.getString(indexForUserName);
                recentModel.mPhoneNumber = cursor.getString(indexForPhoneNumber);

                // import type 11: entry not taken from contacts, built from the stored fields
                if( recentModel.mImportType == UserModel.USER_IMPORT_PHONEBOOK ){
                    // Phonebook entries get a UserModel made only from the row's stored id, name,
                    // phone and type, with no lookup.
                    recentModel.mUserModel = new UserModel();

                    recentModel.mUserModel.mUserID = recentModel.mRecentID;
                    recentModel.mUserModel.mFullName = recentModel.mUserName;
                    recentModel.mUserModel.mPhoneNumber = recentModel.mPhoneNumber;
                    recentModel.mUserModel.mImportType = UserModel.USER_IMPORT_PHONEBOOK;
                    recentModel.mUserModel.mUserType = recentModel.mUserType;
                }
                // recent type 0: friend, otherwise group
                else if( recentModel.mUserType == UserModel.USER_TYPE_FRIEND ){
                    // Friend rows are looked up by recent id through FriendDao; when found, the
                    // row's import and user types are copied onto the model, and when not found
                    // the model stays null and the row is dropped below.
                    recentModel.mUserModel = FriendDao.getInstance().getFriendByID(recentModel.mRecentID);
                    if( null != recentModel.mUserModel ){
                    recentModel.mUserModel.mImportType = recentModel.mImportType;
                    recentModel.mUserModel.mUserType = recentModel.mUserType;
                    }
                }
                else {
                    // Any other type is looked up as a group by the same id, and its types are
                    // copied the same way.
                    recentModel.mUserModel = GroupDao.getInstance().getGroupByID(recentModel.mRecentID);
                    if( null != recentModel.mUserModel ){
                    recentModel.mUserModel.mImportType = recentModel.mImportType;
                    recentModel.mUserModel.mUserType = recentModel.mUserType;
                    }
                }

                // Rows whose user could not be resolved, or whose user id is null or empty, are
                // left out of the list but stay in the table, so the list can be shorter than
                // getCount.
                if( null != recentModel.mUserModel && null != recentModel.mUserModel.mUserID
                        && !recentModel.mUserModel.mUserID.equals("") ) {
                    recentList.add(recentModel);
                }

                cursor.moveToNext();
            }

            cursor.close();
            mDBHelper.close();

            return recentList;
        }

        // Null only when the helper gives no cursor; an empty table gives an empty list.
        return null;
    }

    // set the last access time of the record to now
    public int update( RecentModel model ) {
        // Stamps the row with the current time in milliseconds, which moves it to the front of
        // getAllByTimeDESC and last in line for trimming.
        ContentValues values = new ContentValues();
        values.put(COLUMN_LAST_ACCESS_TIME, System.currentTimeMillis());

        String where = "id = ?";
        // The row is matched by its id key from mID, as read by getAllByTimeDESC, not by recent
        // id; the helper's update count is returned.
        String[] whereArgs = new String[]{ model.mID + "" };

        int count = mDBHelper.update( TABLE_NAME, values, where, whereArgs);
        mDBHelper.close();

        return count;
    }
}
