/*
 * Keeps the logged-in user's profile as a row in the friends table flagged with me = 1, so that
 * user sits beside friend rows and is told apart only by the flag. A lazily created single
 * instance saves the profile with insertOrUpdate, reads it back with getLoginUser and removes it
 * with deleteAll. insertOrUpdate relies on isHaveRecord to choose between update and insert, and
 * the helper is closed after each of these database calls.
 */
package com.telratia.itzme.data.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.telratia.itzme.data.DBHelper;
import com.telratia.itzme.data.model.UserModel;
import com.telratia.itzme.service.ItzmeApplication;

public class MeDao {

    private static MeDao mInstance;

    private DBHelper mDBHelper;

    /**
     * Builds the instance lazily with the application context, with the null check and creation
     * under a lock on MeDao.class.
     */
    public static MeDao getInstance() {
        synchronized (MeDao.class) {
            if (mInstance == null) {
                mInstance = new MeDao(ItzmeApplication.getContext());
            }
        }
        return mInstance;
    }

    private MeDao(Context context) {
        this.mDBHelper = DBHelper.getInstance(context);
    }

    /**
     * The me flag is written as 1 on both paths, so saving a profile whose user already exists as
     * a friend row also marks that row as the login user.
     */
    public long insertOrUpdate( UserModel userModel ) {
        ContentValues values = new ContentValues();

        values.put("user_id", userModel.mUserID);
        values.put("full_name", userModel.mFullName);
        values.put("first_name", userModel.mFirstName);
        values.put("last_name", userModel.mLastName);
        values.put("user_name", userModel.mUserName);
        // The boolean is stored as 1 or 0; getLoginUser treats only 1 as female.
        values.put("female", userModel.mFemale ? 1 : 0);
        values.put("logo_url", userModel.mLogoUrl);
        values.put("me", 1);

        long r;

        // The choice is made by user_id alone, not by the me flag; the method returns the helper's
        // update result on one path and its insert result on the other.
        if( isHaveRecord( userModel.mUserID ) ){
            String where = "user_id = ? ";
            String[] whereArgs = new String[]{ userModel.mUserID };

            r = mDBHelper.update("friends", values, where, whereArgs);
        }
        else{
            r = mDBHelper.insert("friends", values);
        }
        mDBHelper.close();

        return r;
    }

    /**
     * True when any friends row has the given user id, whether or not that row is flagged as the
     * login user.
     */
    public boolean isHaveRecord( String _userID ) {
        String selection = "user_id = ? ";
        String[] selectionArgs = new String[]{ _userID };
        String[] columns = null;

        Cursor cursor = mDBHelper.query("friends", columns, selection, selectionArgs,
                null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            cursor.close();
            mDBHelper.close();
            return true;
        }
        if (cursor != null) {
            cursor.close();
        }
        mDBHelper.close();
        return false;
    }

    public UserModel getLoginUser(){
        // Only the first row flagged me = 1 is read; any further flagged rows are ignored.
        String selection = "me = ? ";
        String[] selectionArgs = new String[]{ "1" };
        String[] columns = null;

        Cursor cursor = mDBHelper.query("friends", columns, selection, selectionArgs,
                null, null, null);

        if (cursor != null && cursor.moveToFirst()) {

            // Only id, full name, gender and logo URL are read, so the first, last and user names
            // saved by insertOrUpdate are not filled in here.
            int indexForUserID = cursor.getColumnIndex("user_id");
            int indexForFullName = cursor.getColumnIndexOrThrow("full_name");
            int indexForLogoUrl = cursor.getColumnIndex("logo_url");
            int indexForFemale = cursor.getColumnIndex("female");

            UserModel friendModel = new UserModel();

            friendModel.mUserID = cursor.getString(indexForUserID);
            friendModel.mFullName = cursor.getString(indexForFullName);
            // A stored 1 gives true; 0 or any other value gives false.
            friendModel.mFemale = cursor.getInt(indexForFemale) == 1;
            // logo type: 0 for female, 1 for male
            friendModel.mLogoType = friendModel.mFemale ? UserModel.LOGO_TYPE_FEMALE : UserModel.LOGO_TYPE_MALE;
            friendModel.mLogoUrl = cursor.getString(indexForLogoUrl);

            cursor.close();
            mDBHelper.close();

            return friendModel;
        }
        if (cursor != null) {
            cursor.close();
        }
        mDBHelper.close();

        // Null when no row carries the flag, for example right after deleteAll.
        return null;
    }

    // delete the login user record
    public int deleteAll() {
        // Only rows flagged as the login user are removed; friend rows without me = 1 stay.
        String where = "me = ? ";
        String[] whereArgs = new String[] { "1" };

        int count = mDBHelper.delete( "friends", where, whereArgs );
        mDBHelper.close();
        return count;
    }
}
