/*
 * Stores the user's favorite contacts and groups in the favorite table and turns them back into
 * display models ordered by last access time. Reads join each row to its friend or group through
 * FriendDao and GroupDao, except address-book entries, which are rebuilt from the columns stored
 * with the favorite. Order is kept only through last_access_time: update moves one favorite to the
 * top and exchangePosition swaps two. Most methods close the shared DBHelper after their work;
 * getCount and exchangePosition do not.
 */
package com.telratia.itzme.data.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.telratia.itzme.data.DBHelper;
import com.telratia.itzme.data.model.FavoriteModel;
import com.telratia.itzme.data.model.UserModel;

import java.util.ArrayList;
import java.util.List;

public class FavoriteDao {

	public static final String TABLE_NAME = "favorite";

	public static final String COLUMN_FAVORITE_ID = "favorite_id";

	public static final String COLUMN_FAVORITE_TYPE = "favorite_type";

	public static final String COLUMN_LAST_ACCESS_TIME = "last_access_time";

	public static final String COLUMN_USER_NAME = "user_name";

	public static final String COLUMN_IMPORT_TYPE = "import_type";
	
	public static final String COLUMN_PHONE_NUMBER = "phone_number";

	/**
	 * Obtained once in the constructor from DBHelper.getInstance and shared with the other DAOs
	 * that use the same helper.
	 */
	private DBHelper mDBHelper;

	public FavoriteDao(Context context) {
		mDBHelper = DBHelper.getInstance(context);
	}

	public boolean insert(final List<FavoriteModel> favoriteList) {
		// All rows are inserted inside one execTransaction call, and the method returns the
		// boolean that call reports rather than a count of inserted rows.
		boolean isInserted = mDBHelper.execTransaction(new Runnable() {

			@Override
			public void run() {
				for (FavoriteModel model : favoriteList) {
					ContentValues values = new ContentValues();
					values.put(COLUMN_FAVORITE_ID, model.mFavoriteID);
					values.put(COLUMN_FAVORITE_TYPE, model.mUserType);
					values.put(COLUMN_LAST_ACCESS_TIME, model.mLastAccessTime);
					values.put(COLUMN_IMPORT_TYPE, model.mImportType);
					values.put(COLUMN_USER_NAME, model.mUserName);
					values.put(COLUMN_PHONE_NUMBER, model.mPhoneNumber);
					
					mDBHelper.insert(TABLE_NAME, values);
				}
			}
		});
		mDBHelper.close();
		
		return isInserted;
	}
	
	/**
	 * Returns the value DBHelper.insert gives for the single row.
	 */
	public long insert(FavoriteModel model) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_FAVORITE_ID, model.mFavoriteID);
		values.put(COLUMN_FAVORITE_TYPE, model.mUserType);
		values.put(COLUMN_LAST_ACCESS_TIME, model.mLastAccessTime);
		values.put(COLUMN_IMPORT_TYPE, model.mImportType);
		values.put(COLUMN_USER_NAME, model.mUserName);
		values.put(COLUMN_PHONE_NUMBER, model.mPhoneNumber);
		
		long result = mDBHelper.insert(TABLE_NAME, values);
		mDBHelper.close();
		
		return result;
	}
	
	/**
	 * True as soon as the cursor has a first row, that is when at least one favorite has this id.
	 */
	public boolean isHaveRecord(String id) {
		boolean result = false;
		Cursor cursor = mDBHelper.query(TABLE_NAME, null, COLUMN_FAVORITE_ID
				+ " = ? ", new String[] { id }, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			result = true;
		}
		cursor.close();
		mDBHelper.close();
		
		return result;
	}

	public boolean delete(String id) {
		int row = mDBHelper.delete(TABLE_NAME, COLUMN_FAVORITE_ID + " = ? ", new String[]{id});
		mDBHelper.close();
		
		// True when at least one row was removed; every row sharing this favorite id is deleted.
		return row > 0;
	}

	public int deleteAll() {
		// Removes every favorite and returns the count DBHelper.deleteTable reports.
		int result = mDBHelper.deleteTable(TABLE_NAME);
		mDBHelper.close();
		
		return result;
	}

	public int getCount() {
		int count = 0;
		Cursor cursor = mDBHelper.query(TABLE_NAME, null, null,
				null, null, null, null);
		if (cursor != null) {
			// Counts by loading a cursor over the whole table rather than running a COUNT query.
			count = cursor.getCount();
			cursor.close();
		}
		
		return count;
	}

	public List<FavoriteModel> getAllByTimeDESC() {
		Cursor cursor = mDBHelper.query(TABLE_NAME, null, null, null, null, null,
				COLUMN_LAST_ACCESS_TIME + " desc");
		if (cursor != null) {
			// The row id column is looked up by the literal name id; update later matches on this
			// same column.
			int rowIndex = cursor.getColumnIndex("id");
			int idIndex = cursor.getColumnIndex(COLUMN_FAVORITE_ID);
			int userTypeIndex = cursor.getColumnIndex(COLUMN_FAVORITE_TYPE);
	        int lastAccessTimeIndex = cursor.getColumnIndex(COLUMN_LAST_ACCESS_TIME);
	        int importTypeIndex = cursor.getColumnIndex(COLUMN_IMPORT_TYPE);
	        int userNameIndex = cursor.getColumnIndex(COLUMN_USER_NAME);
	        int phoneNumberIndex = cursor.getColumnIndex(COLUMN_PHONE_NUMBER);
	        
	        List<FavoriteModel> list = new ArrayList<FavoriteModel>();
	        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
	            FavoriteModel model = new FavoriteModel();
	            model.mID = cursor.getLong(rowIndex);
	            model.mFavoriteID = cursor.getString(idIndex);
	        	model.mUserType = cursor.getInt(userTypeIndex);
	        	model.mLastAccessTime = cursor.getLong(lastAccessTimeIndex);
	        	model.mImportType = cursor.getInt(importTypeIndex);
	        	model.mUserName = cursor.getString(userNameIndex);
	        	model.mPhoneNumber = cursor.getString(phoneNumberIndex);
	        	
	        	// import type 11: contact taken from the phone's address book
	        	if (model.mImportType == UserModel.USER_IMPORT_PHONEBOOK) {
					model.mUserModel = new UserModel();
					model.mUserModel.mUserID = model.mFavoriteID;
					model.mUserModel.mFullName = model.mUserName;
					model.mUserModel.mPhoneNumber = model.mPhoneNumber;
					model.mUserModel.mImportType = UserModel.USER_IMPORT_PHONEBOOK;
					model.mUserModel.mUserType = model.mUserType;
	        	} else {
		        	// Any user type other than friend is treated as a group and looked up in the
		        	// groups table.
		        	if (model.mUserType == UserModel.USER_TYPE_FRIEND) {
		        		model.mUserModel = FriendDao.getInstance().getFriendByID(model.mFavoriteID);
		        		if (model.mUserModel != null) {
		        			// The friend lookup fills the type and import fields with friend
		        			// defaults, so the favorite's own values are copied over them; the
		        			// group branch does the same.
		        			model.mUserModel.mImportType = model.mImportType;
		        			model.mUserModel.mUserType = model.mUserType;
		        		}
		        	} else {
		        		model.mUserModel = GroupDao.getInstance().getGroupByID(model.mFavoriteID);
		        		if (model.mUserModel != null) {
		        			model.mUserModel.mImportType = model.mImportType;
		        			model.mUserModel.mUserType = model.mUserType;
		        		}
		        	}
	        	}
	        	
	        	// Favorites whose friend or group no longer exists, or whose id is empty, are left
	        	// out of the list but stay in the table.
	        	if (model.mUserModel != null && model.mUserModel.mUserID != null && !model.mUserModel.mUserID.equals("")) {
	        		list.add(model);
	        	}
	        }
	        cursor.close();
	        mDBHelper.close();
	        
	        return list;
		}
		
		// Null only when the query gives no cursor; an empty table yields an empty list.
		return null;
	}

	public int update(FavoriteModel model) {
		ContentValues values = new ContentValues();
		// Stamping the current time makes this favorite sort first in getAllByTimeDESC; with
		// stored times 300, 200 and 100, updating the last one gives it a time above 300.
		values.put(COLUMN_LAST_ACCESS_TIME, System.currentTimeMillis());
		// Matches on the row id, not on favorite_id, so model.mID must come from a row read back
		// by getAllByTimeDESC.
		String whereClause = "id = ?";
		String[] args = new String[]{"" + model.mID};
		int result = mDBHelper.update(TABLE_NAME, values, whereClause, args);
		mDBHelper.close();
		
		return result;
	}
	
	/**
	 * Swaps the two access times in both models and in the table, which swaps their places in the
	 * descending list; with from at 300 and to at 100, from ends at 100 and to at 300. Rows are
	 * matched by favorite_id, so every row sharing either id is changed.
	 */
	public void exchangePosition(FavoriteModel from, FavoriteModel to) {
		long temp = from.mLastAccessTime;
		from.mLastAccessTime = to.mLastAccessTime;
		to.mLastAccessTime = temp;
		
		ContentValues values = new ContentValues();
		values.put(COLUMN_LAST_ACCESS_TIME, from.mLastAccessTime);
		mDBHelper.update(TABLE_NAME, values, COLUMN_FAVORITE_ID + " = ? ", new String[]{from.mFavoriteID});
		
		values = new ContentValues();
		values.put(COLUMN_LAST_ACCESS_TIME, to.mLastAccessTime);
		mDBHelper.update(TABLE_NAME, values, COLUMN_FAVORITE_ID + " = ? ", new String[]{to.mFavoriteID});
	}
}
