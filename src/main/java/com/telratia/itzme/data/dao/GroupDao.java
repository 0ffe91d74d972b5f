/*
 * Stores groups in the groups table and their member lists through GroupFriendDao, and reads them
 * back as group models with members and record state attached. Inserting a group also writes its
 * member list, and deleteAll clears both tables, so the two stay in step only while changes go
 * through this class. Reads go through the private getAll, which loads each group's members and
 * its unread, failure and uploading state from RecordDao, then closes the cursor and the helper.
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

public class GroupDao {

	public static final String TABLE_NAME = "groups";

	public static final String COLUMN_GROUP_ID = "group_id";

	public static final String COLUMN_GROUP_NAME = "group_name";

	public static final String COLUMN_LOGO_URL = "logo_url";
	
	private static GroupDao mGroupDao = null;

	private DBHelper mDBHelper;

	/**
	 * Fetched once in the constructor, so GroupFriendDao exists no later than the first GroupDao.
	 */
	private GroupFriendDao mGroupFriendDao;

	private GroupDao(Context context) {
		mDBHelper = DBHelper.getInstance(context);
		mGroupFriendDao = GroupFriendDao.getInstance();
	}

	public static GroupDao getInstance() {
		synchronized (GroupDao.class) {
			if (mGroupDao == null) {
				mGroupDao = new GroupDao(ItzmeApplication.getContext());
			}
		}
		return mGroupDao;
	}

	public boolean insert(final List<UserModel> groupList) {
		boolean isInserted = mDBHelper.execTransaction(new Runnable() {

			@Override
			public void run() {
				for (UserModel group : groupList) {
					ContentValues values = new ContentValues();
					values.put(COLUMN_GROUP_ID, group.mUserID);
					values.put(COLUMN_GROUP_NAME, group.mFullName);
					values.put(COLUMN_LOGO_URL, group.mLogoUrl);
					// Members are written before the group row, from inside the same transaction
					// runnable.
					mGroupFriendDao.insert(group.mUserID, group.mGroupFriendList);
					
					mDBHelper.insert(TABLE_NAME, values);
				}
			}
		});
		mDBHelper.close();
		
		return isInserted;
	}

	public int deleteAll() {
		int result = mDBHelper.deleteTable(TABLE_NAME);
		// Member rows are removed along with the groups; the returned count covers only the groups
		// table.
		mGroupFriendDao.deleteAll();
		mDBHelper.close();
		
		return result;
	}
	
	public UserModel getGroupByID(String groupID) {
		// Returns the first group with this id, or null when none matches.
		Cursor cursor = mDBHelper.query(TABLE_NAME, null, COLUMN_GROUP_ID
				+ " = ? ", new String[] { groupID }, null, null, null);
		
		UserModel model = null;
		if (cursor != null) {
			List<UserModel> groupList = getAll(cursor);
			if (groupList != null && groupList.size() != 0) {
				model = groupList.get(0);
			}
		}
		
		return model;
	}

	private List<UserModel> getAll(Cursor cursor) {
		if (cursor != null) {
			int idIndex = cursor.getColumnIndex(COLUMN_GROUP_ID);
			// Only group_name must exist; a missing column throws here, while the others give an
			// index of -1.
			int nameIndex = cursor.getColumnIndexOrThrow(COLUMN_GROUP_NAME);
			int logoIndex = cursor.getColumnIndex(COLUMN_LOGO_URL);
		
			List<UserModel> list = new ArrayList<UserModel>();
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
					.moveToNext()) {
				UserModel model = new UserModel();

				model.mUserID = cursor.getString(idIndex);
				model.mFullName = cursor.getString(nameIndex);
				model.mLogoUrl = cursor.getString(logoIndex);
				model.mUserType = UserModel.USER_TYPE_GROUP;
				// Each group row triggers a member query and three RecordDao queries, with true
				// selecting group records.
				model.mGroupFriendList = mGroupFriendDao.getAllByGroup(model.mUserID);
				model.mLogoType = UserModel.LOGO_TYPE_GROUP;
				
				RecordDao recordDao = RecordDao.getInstance();
				model.mMessageNumber = recordDao.getUnReadGroupRecordsNumber(model.mUserID);
				model.mFailured = recordDao.isHadFailureRecords(model.mUserID, true);
				model.mUploading = recordDao.isHadUploadingRecords(model.mUserID, true);
				
				list.add(model);
			}
			cursor.close();
			mDBHelper.close();
	
			return list;
		}
		
		return null;
	}

	public List<UserModel> getAll() {
		Cursor cursor = mDBHelper.query(TABLE_NAME, null, null, null, null, null, null);
		
		return getAll(cursor);
	}

	public List<UserModel> queryByName(String query) {
		// Substring match on the group name; a % or _ in the query also acts as a wildcard.
		Cursor cursor = mDBHelper.query(TABLE_NAME, null, COLUMN_GROUP_NAME + " like ? ", new String[] { "%" + query + "%" }, null, null, null);

		return getAll(cursor);
	}

}
