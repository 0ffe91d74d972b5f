/*
 * Keeps the friends table: bulk insert, UUID update, lookups by user id, UUID or name fragment,
 * counts and deletion. Every row it inserts has me set to 0, and every read and delete filters on
 * me = 0, so rows with any other me value are never returned or removed here; updateUuId is the
 * only write matched by user id alone. Reads go through the private getAll, which builds a friend
 * model per row, adds unread, failure and uploading state from RecordDao, then closes the cursor
 * and the helper. One instance is created lazily from the application context.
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

public class FriendDao {

	public static final String TABLE_NAME = "friends";

	public static final String COLUMN_USER_ID = "user_id";
	
	public static final String COLUMN_UUID = "uuid";

	public static final String COLUMN_FULL_NAME = "full_name";

	public static final String COLUMN_FIRST_NAME = "first_name";

	public static final String COLUMN_LAST_NAME = "last_name";

	public static final String COLUMN_USER_NAME = "user_name";

	public static final String COLUMN_FEMALE = "female";

	public static final String COLUMN_LOGO_URL = "logo_url";
	
	public static final String COLUMN_ME = "me";
	
	private static FriendDao mFriendDao = null;

	private DBHelper mDBHelper;

	private FriendDao(Context context) {
		mDBHelper = DBHelper.getInstance(context);
	}

	/**
	 * Creation runs under the class lock so every caller shares one instance.
	 */
	public static FriendDao getInstance() {
		synchronized (FriendDao.class) {
			if (mFriendDao == null) {
				mFriendDao = new FriendDao(ItzmeApplication.getContext());
			}
		}
		return mFriendDao;
	}

	public boolean insert(final List<UserModel> friendList) {
		boolean isInserted = mDBHelper.execTransaction(new Runnable() {

			@Override
			public void run() {
				for (UserModel user : friendList) {
					ContentValues values = new ContentValues();
					values.put(COLUMN_USER_ID, user.mUserID);
					values.put(COLUMN_UUID, user.mUUID);
					values.put(COLUMN_FULL_NAME, user.mFullName);
					values.put(COLUMN_FIRST_NAME, user.mFirstName);
					values.put(COLUMN_LAST_NAME, user.mLastName);
					values.put(COLUMN_USER_NAME, user.mUserName);
					// The female flag is stored as 1 or 0 and read back as true only for 1.
					values.put(COLUMN_FEMALE, user.mFemale ? 1 : 0);
					values.put(COLUMN_LOGO_URL, user.mLogoUrl);
					// Marks the row as an ordinary friend; the me = 0 filters in the reads and in
					// deleteAll depend on this value.
					values.put(COLUMN_ME, 0);
					
					mDBHelper.insert(TABLE_NAME, values);
				}
			}
		});
		mDBHelper.close();
		
		return isInserted;
	}
	
	public boolean updateUuId(UserModel model) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_UUID, model.mUUID);
		// Only the uuid column changes, matched by user id with no me filter.
		mDBHelper.update(TABLE_NAME, values, COLUMN_USER_ID + " = ?", new String[] { model.mUserID });
		
		mDBHelper.close();
		// Returns true whether or not any row matched.
		return true;
	}

	public int deleteAll() {
		// Deletes only rows with me = 0, leaving any other row in the table.
		int result = mDBHelper.delete(TABLE_NAME, COLUMN_ME + " = ? ", new String[]{0 + ""});
		mDBHelper.close();
		
		return result;
	}
	
	public UserModel getFriendByID(String friendID) {
		// Returns the first matching friend or null; getAll closes the cursor.
		Cursor cursor = mDBHelper.query(TABLE_NAME, null, COLUMN_ME + " = ? and " + COLUMN_USER_ID
				+ " = ? ", new String[] { 0 + "", friendID }, null, null, null);
		
		UserModel model = null;
		if (cursor != null) {
			List<UserModel> friendList = getAll(cursor);
			if (friendList != null && friendList.size() != 0) {
				model = friendList.get(0);
			}
		}
		
		return model;
	}
	
	public UserModel getFriendByUUID(String uuid) {
		// Same as getFriendByID but keyed on the uuid column.
		Cursor cursor = mDBHelper.query(TABLE_NAME, null, COLUMN_ME + " = ? and " + COLUMN_UUID
				+ " = ? ", new String[] { 0 + "", uuid }, null, null, null);
		
		UserModel model = null;
		if (cursor != null) {
			List<UserModel> friendList = getAll(cursor);
			if (friendList != null && friendList.size() != 0) {
				model = friendList.get(0);
			}
		}

		return model;
	}

	public boolean hadFriend(String friendID) {
		boolean result = false;
		Cursor cursor = mDBHelper.query(TABLE_NAME, null, COLUMN_ME + " = ? and " + COLUMN_USER_ID
				+ " = ? ", new String[] { 0 + "", friendID }, null, null, null);
		if (cursor != null) {
			// True when at least one matching row exists; unlike the lookups it builds no models
			// and makes no RecordDao queries.
			if (cursor.getCount() > 0) {
				result = true;
			}
			cursor.close();
		}

		return result;
	}

	public int getCount() {
		int count = 0;
		Cursor cursor = mDBHelper.query(TABLE_NAME, null, COLUMN_ME + " = ?", new String[]{0 + ""},
				null, null, null);
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		
		return count;
	}

	private List<UserModel> getAll(Cursor cursor) {
		if (cursor != null) {
			int idIndex = cursor.getColumnIndex(COLUMN_USER_ID);
			int uuIdIndex = cursor.getColumnIndex(COLUMN_UUID);
			// Only full_name must exist: a missing column throws here, while the others give an
			// index of -1.
			int fullNameIndex = cursor.getColumnIndexOrThrow(COLUMN_FULL_NAME);
			int logoIndex = cursor.getColumnIndex(COLUMN_LOGO_URL);
			int femaleIndex = cursor.getColumnIndex(COLUMN_FEMALE);
		
			List<UserModel> list = new ArrayList<UserModel>();
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
					.moveToNext()) {
				UserModel model = new UserModel();
				
				model.mUserID = cursor.getString(idIndex);
				model.mUUID = cursor.getString(uuIdIndex);
				model.mFullName = cursor.getString(fullNameIndex);
				model.mFemale = (cursor.getInt(femaleIndex) == 1) ? true : false;
				model.mLogoUrl = cursor.getString(logoIndex);
				// Every friend read here gets friend type and Facebook import whatever was stored,
				// and its logo type follows the female flag.
				model.mUserType = UserModel.USER_TYPE_FRIEND;
				model.mLogoType = model.mFemale ? UserModel.LOGO_TYPE_FEMALE : UserModel.LOGO_TYPE_MALE;
				model.mImportType = UserModel.USER_IMPORT_FACEBOOK;
				
				// Three RecordDao queries run per row, so a read costs more as the friend list
				// grows; false is the flag used for friends, while GroupDao passes true.
				RecordDao recordDao = RecordDao.getInstance();
				model.mMessageNumber = recordDao.getUnReadFriendRecordsNumber(model.mUserID);
				model.mFailured = recordDao.isHadFailureRecords(model.mUserID, false);
				model.mUploading = recordDao.isHadUploadingRecords(model.mUserID, false);

				list.add(model);
			}
			cursor.close();
			mDBHelper.close();
			
			return list;
		}

		return null;
	}

	public List<UserModel> getAll() {
		Cursor cursor = mDBHelper.query(TABLE_NAME, null, COLUMN_ME + " = ? ", new String[]{0 + ""}, null, null, null);
		
		return getAll(cursor);
	}

	public List<UserModel> queryByName(String query) {
		Cursor cursor = mDBHelper.query(TABLE_NAME, null, COLUMN_ME + " = ? and " + COLUMN_FULL_NAME
				+ " like ? ", new String[]{ 0 + "", "%" + query + "%"}, null, null, null);
		
		return getAll(cursor);
	}

}
