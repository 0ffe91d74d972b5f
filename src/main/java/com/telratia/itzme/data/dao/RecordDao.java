/*
 * Stores and reads message records in the "record" table through one shared DBHelper held by a
 * lazily created singleton. Each insert also refreshes a recent-contact entry through RecentDao,
 * and inserting a record that is not yet downloaded fires the registered change listener. The two
 * conversation queries also enforce the keep-history setting from ConfigDao: they delete the
 * oldest rows beyond that limit, then query again, so callers get the already-trimmed list. Most
 * public methods close the helper once their work is done, and getAll closes both the cursor and
 * the helper after reading.
 */
package com.telratia.itzme.data.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.telratia.itzme.data.DBHelper;
import com.telratia.itzme.data.model.RecentModel;
import com.telratia.itzme.data.model.RecordModel;
import com.telratia.itzme.data.model.UserModel;
import com.telratia.itzme.service.DownloadService;
import com.telratia.itzme.service.ItzmeApplication;

import java.util.ArrayList;
import java.util.List;

public class RecordDao {

	public static final String TABLE_NAME = "record";

	public static final String COLUMN_RECORD_ID = "record_id";
	public static final String COLUMN_TO_GROUP_ID = "to_group_id";
	public static final String COLUMN_TO_FRIEND_ID = "to_friend_id";
	public static final String COLUMN_FROM_FRIEND_ID = "from_friend_id";
	public static final String COLUMN_MESSAGE_ID = "mMessage_id";
	public static final String COLUMN_RECORD_TIME = "record_time";
	public static final String COLUMN_RECORD_REMOTE_URL = "record_remote_url";
	public static final String COLUMN_RECORD_LOCALE_URL = "record_locale_url";
	public static final String COLUMN_HAD_DOWNLOAD = "had_download";
	public static final String COLUMN_HAD_READ = "had_read";
	public static final String COLUMN_RECORD_NAME = "record_name";
	public static final String COLUMN_HAD_UPLOAD = "had_upload";
	public static final String COLUMN_FROM_GROUP_ID = "from_group_id";
	public static final String COLUMN_TO_GROUP_FRIEND_IDS = "to_group_friend_ids";
	public static final String COLUMN_RECORD_TYPE = "record_type";
	public static final String COLUMN_RECORD_STATE = "record_state";
	public static final String COLUMN_MESSAGE_TYPE = "message_type";
	public static final String COLUMN_TEXT_MESSAGE = "text_message";
	public static final String COLUMN_IMAGE_URI = "image_uri";
	public static final String COLUMN_PHONE_NUMBER = "phone_number";
	public static final String COLUMN_RETRY = "retry";
	public static final String COLUMN_IMPORT_TYPE = "import_type";
	public static final String COLUMN_CONTACT_ID = "contact_id";
	public static final String COLUMN_USER_NAME = "user_name";
	public static final String COLUMN_NOTIFY_TEXT = "notify_text";

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static RecordDao mInstance;
	private DBHelper mDBHelper;
	/**
	 * Only one listener is held; each call to setOnRecordChangedListener replaces the previous
	 * one. It is invoked from insertRow only.
	 */
	private DownloadService.OnRecordChangedListener mListener;

	/**
	 * The class lock keeps two threads from each constructing an instance. The instance is built
	 * from the application context, so no caller context is retained.
	 */
	public static RecordDao getInstance() {
		synchronized (RecordDao.class) {
			if (mInstance == null) {
				mInstance = new RecordDao(ItzmeApplication.getContext());
			}
		}
		return mInstance;
	}

	private RecordDao(Context context) {
		mDBHelper = DBHelper.getInstance(context);
	}

	public void setOnRecordChangedListener(
			DownloadService.OnRecordChangedListener listener) {
		mListener = listener;
	}

	/**
	 * Every row goes through insertRow inside execTransaction, and the result is whatever
	 * execTransaction reports. insertRow itself never closes the helper, so the whole batch shares
	 * one open helper. With an empty list the loop does nothing and only the transaction result is
	 * returned.
	 */
	public boolean insert(final List<RecordModel> recordList) {

		boolean isInserted = mDBHelper.execTransaction(new Runnable() {

			@Override
			public void run() {
				for (RecordModel model : recordList) {
					insertRow(model);
				}
			}
		});
		// Closed once after the whole transaction rather than after each row.
		mDBHelper.close();
		return isInserted;
	}

	/**
	 * Shared by both insert overloads. It writes every model field except record_id, which is left
	 * for the database to assign, and it returns the row id from DBHelper.insert. Boolean fields
	 * are put as Booleans, and getAll reads them back with getInt != 0.
	 */
	private long insertRow(RecordModel model) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_TO_GROUP_ID, model.mToGroupID);
		values.put(COLUMN_TO_FRIEND_ID, model.mToFriendID);
		values.put(COLUMN_FROM_FRIEND_ID, model.mFromFriendID);
		values.put(COLUMN_TO_GROUP_FRIEND_IDS, model.mToGroupFriendIDs);
		values.put(COLUMN_MESSAGE_ID, model.mMessageID);
		values.put(COLUMN_RECORD_TIME, model.mRecordTime);
		values.put(COLUMN_RECORD_REMOTE_URL, model.mRemoteUrl);
		values.put(COLUMN_RECORD_LOCALE_URL, model.mLocaleUrl);
		values.put(COLUMN_RECORD_NAME, model.mRecordName);
		values.put(COLUMN_HAD_DOWNLOAD, model.mHadDownload);
		values.put(COLUMN_HAD_READ, model.mHadRead);
		values.put(COLUMN_HAD_UPLOAD, model.mHadUpload);
		values.put(COLUMN_FROM_GROUP_ID, model.mFromGroupID);
		values.put(COLUMN_RECORD_TYPE, model.mRecordType);
		values.put(COLUMN_RECORD_STATE, model.mState);
		values.put(COLUMN_NOTIFY_TEXT, model.mNotifyText);
		values.put(COLUMN_IMPORT_TYPE, model.mImportType);
		values.put(COLUMN_PHONE_NUMBER, model.mPhoneNumber);
		values.put(COLUMN_CONTACT_ID, model.mContactId);
		values.put(COLUMN_USER_NAME, model.mUserName);
		values.put(COLUMN_MESSAGE_TYPE, model.mMessageType);
		values.put(COLUMN_TEXT_MESSAGE, model.mTextMessage);
		values.put(COLUMN_IMAGE_URI, model.mImageUri);

		long rowId = mDBHelper.insert(TABLE_NAME, values);
		// The listener fires only for rows inserted with mHadDownload false, and only after the
		// row has been written.
		if (!model.mHadDownload && mListener != null) {
			mListener.onChanged();
		}

		// Picks the contact whose recent entry is refreshed. Phonebook imports build a UserModel
		// from the record's own contact fields. Otherwise a received record uses its sender and
		// any other record uses its recipient, and in each case a group id wins over a friend id
		// when set. Example: a received record with mFromGroupID "g1" looks up
		// GroupDao.getGroupByID("g1").
		UserModel user;
		if (model.mImportType == UserModel.USER_IMPORT_PHONEBOOK) {
			user = new UserModel();
			user.mUserID = model.mContactId;
			user.mFullName = model.mUserName;
			user.mPhoneNumber = model.mPhoneNumber;
			user.mImportType = UserModel.USER_IMPORT_PHONEBOOK;
		} else {
			if (model.mRecordType == RecordModel.TYPE_RECEIVE) {
				if (model.mFromGroupID == null) {
					user = FriendDao.getInstance().getFriendByID(
							model.mFromFriendID);
				} else {
					user = GroupDao.getInstance().getGroupByID(
							model.mFromGroupID);
				}
			} else {
				if (model.mToGroupID == null) {
					user = FriendDao.getInstance().getFriendByID(
							model.mToFriendID);
				} else {
					user = GroupDao.getInstance().getGroupByID(model.mToGroupID);
				}
			}
		}

		// When the friend or group lookup returns null, no recent entry is written, but the record
		// row has already been inserted.
		if (user != null) {
			addRecent(model, user);
		}

		return rowId;
	}

	/**
	 * The recent entry is keyed by the user's id and stamped with the current time. User type and
	 * import type come from the record, while name and phone come from the resolved user. A new
	 * RecentDao is built on every call.
	 */
	private void addRecent(RecordModel recordModel, UserModel userModel) {
		RecentModel model = new RecentModel();
		model.mRecentID = userModel.mUserID;
		model.mLastAccessTime = System.currentTimeMillis();
		model.mUserType = recordModel.mUserType;
		model.mImportType = recordModel.mImportType;
		model.mUserName = userModel.mFullName;
		model.mPhoneNumber = userModel.mPhoneNumber;
		RecentDao dao = new RecentDao(ItzmeApplication.getContext());
		dao.insertOrUpdate(model);
	}

	/**
	 * Single-row variant: unlike the batch insert, it runs without a transaction and closes the
	 * helper right after the row.
	 */
	public long insert(RecordModel model) {
		long result = insertRow(model);
		mDBHelper.close();
		return result;
	}

	/**
	 * The int id is bound as a string argument. The result is true when at least one row was
	 * removed.
	 */
	public boolean delete(int recordId) {
		int row = mDBHelper.delete(TABLE_NAME, COLUMN_RECORD_ID + " = ? ",
				new String[] { recordId + "" });
		mDBHelper.close();
		return row > 0;
	}

	/**
	 * Returns whatever DBHelper.deleteTable reports and closes the helper afterwards.
	 */
	public int deleteAll() {
		int result = mDBHelper.deleteTable(TABLE_NAME);
		mDBHelper.close();
		return result;
	}

	/**
	 * Selects rows sent to the group, plus rows from the group only once had_download is 1, newest
	 * first. When the row count reaches the keep-history setting, the excess oldest rows are
	 * deleted before the list is returned.
	 */
	public List<RecordModel> getGroupRecordByTimeDESC(String groupID) {

		Cursor cursor = mDBHelper.query(TABLE_NAME, null, COLUMN_TO_GROUP_ID
				+ " = ? or (" + COLUMN_FROM_GROUP_ID + " = ? and "
				+ COLUMN_HAD_DOWNLOAD + " = ?) ", new String[] { groupID,
				groupID, "1" }, null, null, COLUMN_RECORD_TIME + " desc");

		// A null cursor is passed back to the caller as a null list.
		if (cursor == null) {
			return null;
		}

		int dbCount = cursor.getCount();
		int settingCount = ConfigDao.getInstance().getKeepMessageHistory();

		// A negative setting disables trimming. Example: with a setting of 50 and 30 matching
		// rows, all 30 are returned untouched.
		if (settingCount < 0 || dbCount < settingCount) {
			List<RecordModel> list = getAll(cursor);
			return list;
		}

		// dis is the number of excess rows. Because the smaller-count case returned above, dis is
		// 0 here only when dbCount equals settingCount. Example: 53 rows with a setting of 50
		// gives dis 3. A setting of 0 with 5 rows gives dis 5, which deletes them all and returns
		// an empty list.
		int dis = dbCount - settingCount;
		if (dis <= 0) {
			List<RecordModel> list = getAll(cursor);
			return list;
		}

		// Delete the oldest records beyond the configured history size
		cursor.moveToLast();
		// Rows are ordered newest first, so walking back from the last row collects the dis oldest
		// ids. Example: dis 3 might build "12,9,4,".
		int i = 0;
		String deleteIDs = "";
		while (i != dis) {
			int index = cursor.getColumnIndex(COLUMN_RECORD_ID);
			deleteIDs += cursor.getLong(index) + ",";
			i++;
			cursor.moveToPrevious();
		}

		// Drops the trailing comma. dis is at least 1 here, so the string is never empty.
		deleteIDs = deleteIDs.substring(0, deleteIDs.length() - 1);
		// The ids are numbers read from the cursor and are written straight into the in-list
		// instead of being bound as arguments.
		String sql = "delete from " + TABLE_NAME + " where " + COLUMN_RECORD_ID
				+ " in ( " + deleteIDs + " )";
		mDBHelper.execSQL(sql);
		// The first cursor is only closed after its ids have been read. The helper stays open for
		// the second query.
		cursor.close();

		// Runs the same selection again so the returned list reflects the deletion. getAll then
		// closes the new cursor and the helper.
		cursor = mDBHelper.query(TABLE_NAME, null, COLUMN_TO_GROUP_ID
				+ " = ? or (" + COLUMN_FROM_GROUP_ID + " = ? and "
				+ COLUMN_HAD_DOWNLOAD + " = ?) ", new String[] { groupID,
				groupID, "1" }, null, null, COLUMN_RECORD_TIME + " desc");

		List<RecordModel> list = getAll(cursor);
		return list;
	}

	/**
	 * Selects rows to or from the friend that have no from_group_id, so rows received from a group
	 * are left out. Unlike the group query, there is no had_download filter. Trimming follows the
	 * same steps as getGroupRecordByTimeDESC.
	 */
	public List<RecordModel> getFriendRecordByTimeDESC(String friendID) {
		Cursor cursor = mDBHelper.query(TABLE_NAME, null, "("
				+ COLUMN_TO_FRIEND_ID + " = ? or " + COLUMN_FROM_FRIEND_ID
				+ " = ?) and " + COLUMN_FROM_GROUP_ID + " is null ",
				new String[] { friendID, friendID }, null, null,
				COLUMN_RECORD_TIME + " desc");

		if (cursor == null) {
			return null;
		}
		int dbCount = cursor.getCount();
		int settingCount = ConfigDao.getInstance().getKeepMessageHistory();
		// Same rule as the group query: a negative setting or a smaller row count returns
		// everything.
		if (settingCount < 0 || dbCount < settingCount) {
			List<RecordModel> list = getAll(cursor);
			return list;
		}

		// Example: 12 rows with a setting of 10 gives dis 2, so the two oldest rows are removed.
		int dis = dbCount - settingCount;
		if (dis <= 0) {
			List<RecordModel> list = getAll(cursor);
			return list;
		}

		// Delete the oldest records beyond the configured history size
		cursor.moveToLast();
		int i = 0;
		String deleteIDs = "";
		// Walks back from the oldest row, collecting dis ids for the in-list.
		while (i != dis) {
			int index = cursor.getColumnIndex(COLUMN_RECORD_ID);
			deleteIDs += cursor.getLong(index) + ",";
			i++;
			cursor.moveToPrevious();
		}

		deleteIDs = deleteIDs.substring(0, deleteIDs.length() - 1);
		String sql = "delete from " + TABLE_NAME + " where " + COLUMN_RECORD_ID
				+ " in ( " + deleteIDs + " )";
		mDBHelper.execSQL(sql);
		cursor.close();

		// Re-queries after the delete so the caller sees only the retained rows.
		cursor = mDBHelper.query(TABLE_NAME, null, "("
				+ COLUMN_TO_FRIEND_ID + " = ? or " + COLUMN_FROM_FRIEND_ID
				+ " = ?) and " + COLUMN_FROM_GROUP_ID + " is null ",
				new String[] { friendID, friendID }, null, null,
				COLUMN_RECORD_TIME + " desc");

		List<RecordModel> list = getAll(cursor);
		return list;
	}

	/**
	 * Reads only record_time sorted descending, so the first row holds the newest time across the
	 * whole table. It returns 0 when the table is empty or the cursor is null, and it closes the
	 * cursor but not the helper.
	 */
	public long getLastMessageTime() {
		Cursor cursor = mDBHelper.query(TABLE_NAME,
				new String[] { COLUMN_RECORD_TIME }, null, null, null, null,
				COLUMN_RECORD_TIME + " desc");
		long lastTime = 0;
		if (cursor != null && cursor.moveToFirst()) {
			int recordTimeIndex = cursor.getColumnIndex(COLUMN_RECORD_TIME);
			lastTime = cursor.getLong(recordTimeIndex);
			cursor.close();
		} else if (cursor != null) {
			cursor.close();
		}
		return lastTime;
	}

	/**
	 * Looks for rows with record_state 1 and record_type 0 addressed to the given group or friend,
	 * depending on isGroup. A null cursor yields false.
	 */
	public boolean isHadUploadingRecords(String userID, boolean isGroup) {
		String selectionArg = null;
		if (isGroup) {
			selectionArg = COLUMN_TO_GROUP_ID + " = ? ";
		} else {
			selectionArg = COLUMN_TO_FRIEND_ID + " = ? ";
		}
		Cursor cursor = mDBHelper.query(TABLE_NAME, null, COLUMN_RECORD_STATE
				+ " = ? and " + COLUMN_RECORD_TYPE + " = ? and "
				+ selectionArg, new String[] { "1", "0", userID }, null, null,
				null);
		boolean isHadUploadingRecord = false;
		if (cursor != null) {
			isHadUploadingRecord = cursor.getCount() > 0;
			cursor.close();
		}
		return isHadUploadingRecord;
	}

	/**
	 * Matches record_state 2 or 4 in either direction with the given group or friend, with no
	 * record_type filter. userID is bound twice, once for each side of the or.
	 */
	public boolean isHadFailureRecords(String userID, boolean isGroup) {
		String selectionArg = null;
		if (isGroup) {
			selectionArg = " (" + COLUMN_FROM_GROUP_ID + " = ? or "
					+ COLUMN_TO_GROUP_ID + " = ?)";
		} else {
			selectionArg = " (" + COLUMN_FROM_FRIEND_ID + " = ? or "
					+ COLUMN_TO_FRIEND_ID + " = ?)";
		}
		Cursor cursor = mDBHelper.query(TABLE_NAME, null, " ("
				+ COLUMN_RECORD_STATE + " = ? or " + COLUMN_RECORD_STATE
				+ " = ? " + ") and " + selectionArg, new String[] { "2", "4",
				userID, userID }, null, null, null);
		boolean isHadFailureRecord = false;
		if (cursor != null) {
			isHadFailureRecord = cursor.getCount() > 0;
			cursor.close();
		}
		return isHadFailureRecord;
	}

	/**
	 * Returns rows with had_upload 0 and record_type 0 whose state is not 1, oldest first. A null
	 * cursor gives null through getAll.
	 */
	public List<RecordModel> getUnuploadRecords() {
		Cursor cursor = mDBHelper.query(TABLE_NAME, null, COLUMN_HAD_UPLOAD
				+ " = ? and " + COLUMN_RECORD_TYPE + " = ? and "
				+ COLUMN_RECORD_STATE + " != ? ", new String[] { "0", "0",
				"1" }, null, null, COLUMN_RECORD_TIME + " asc");
		return getAll(cursor);
	}

	/**
	 * Returns rows with had_download 0 and record_type 1 whose state is not 3, oldest first.
	 */
	public List<RecordModel> getUndownloadRecords() {
		Cursor cursor = mDBHelper
				.query(TABLE_NAME, null, COLUMN_HAD_DOWNLOAD + " = ? and "
						+ COLUMN_RECORD_TYPE + " = ? and " + COLUMN_RECORD_STATE
						+ " != ? ", new String[] { "0", "1", "3" }, null,
						null, COLUMN_RECORD_TIME + " asc");
		return getAll(cursor);
	}

	/**
	 * Returns rows with record_type 1 that are downloaded but still unread, oldest first.
	 */
	public List<RecordModel> getUnReadButDownloadRecords() {
		Cursor cursor = mDBHelper.query(TABLE_NAME, null, COLUMN_HAD_READ
				+ " = ? and " + COLUMN_RECORD_TYPE + " = ? and "
				+ COLUMN_HAD_DOWNLOAD + " = ? ", new String[] { "0", "1", "1" },
				null, null, COLUMN_RECORD_TIME + " asc");

		return cursor != null ? getAll(cursor) : null;
	}

	/**
	 * Counts unread rows with record_type 1 from the friend, excluding rows that carry a
	 * from_group_id. It returns 0 on a null cursor.
	 */
	public int getUnReadFriendRecordsNumber(String userID) {
		Cursor cursor = mDBHelper.query(TABLE_NAME, null, COLUMN_HAD_READ
				+ " = ? and " + COLUMN_RECORD_TYPE + " = ? and "
				+ COLUMN_FROM_FRIEND_ID + " = ? and " + COLUMN_FROM_GROUP_ID
				+ " is null ", new String[] { "0", "1", userID }, null, null,
				null);
		if (cursor != null) {
			int count = cursor.getCount();
			cursor.close();
			return count;
		}
		return 0;
	}

	/**
	 * Counts unread rows with record_type 1 from the group, whatever their from_friend_id. It
	 * returns 0 on a null cursor.
	 */
	public int getUnReadGroupRecordsNumber(String userID) {
		Cursor cursor = mDBHelper.query(TABLE_NAME, null, COLUMN_HAD_READ
				+ " = ? and " + COLUMN_RECORD_TYPE + " = ? and "
				+ COLUMN_FROM_GROUP_ID + " = ? ", new String[] { "0", "1",
				userID }, null, null, null);
		if (cursor != null) {
			int count = cursor.getCount();
			cursor.close();
			return count;
		}
		return 0;
	}

	/**
	 * Goes through getAll, which also closes the helper. It returns the first matching row, or
	 * null when nothing matches.
	 */
	public RecordModel getRecordById(long recordId) {
		Cursor cursor = mDBHelper.query(TABLE_NAME, null, COLUMN_RECORD_ID
				+ " = ? ", new String[] { recordId + "" }, null, null, null);
		if (cursor != null) {
			List<RecordModel> recordList = getAll(cursor);
			if (recordList != null && recordList.size() > 0) {
				return recordList.get(0);
			}
		}
		return null;
	}

	/**
	 * Every query here uses a null projection, so every column index resolves. Indexes are looked
	 * up once, before the loop. An empty cursor yields an empty list, because isAfterLast is
	 * already true after moveToFirst. A null cursor yields null.
	 */
	private List<RecordModel> getAll(Cursor cursor) {
		if (cursor != null) {
			int index = cursor.getColumnIndex(COLUMN_RECORD_ID);
			int toGroupIndex = cursor.getColumnIndex(COLUMN_TO_GROUP_ID);
			int toFriendIndex = cursor.getColumnIndex(COLUMN_TO_FRIEND_ID);
			int fromFriendIndex = cursor.getColumnIndex(COLUMN_FROM_FRIEND_ID);
			int toGroupFriendIdsIndex = cursor
					.getColumnIndex(COLUMN_TO_GROUP_FRIEND_IDS);
			int messageIDIndex = cursor.getColumnIndex(COLUMN_MESSAGE_ID);
			int recordTimeIndex = cursor.getColumnIndex(COLUMN_RECORD_TIME);
			int remoteUrlIndex = cursor.getColumnIndex(COLUMN_RECORD_REMOTE_URL);
			int localeUrlIndex = cursor.getColumnIndex(COLUMN_RECORD_LOCALE_URL);
			int recordNameIndex = cursor.getColumnIndex(COLUMN_RECORD_NAME);
			int downloadIndex = cursor.getColumnIndex(COLUMN_HAD_DOWNLOAD);
			int readIndex = cursor.getColumnIndex(COLUMN_HAD_READ);
			int uploadIndex = cursor.getColumnIndex(COLUMN_HAD_UPLOAD);
			int fromGroupIndex = cursor.getColumnIndex(COLUMN_FROM_GROUP_ID);
			int typeIndex = cursor.getColumnIndex(COLUMN_RECORD_TYPE);
			int stateIndex = cursor.getColumnIndex(COLUMN_RECORD_STATE);
			int notifyTextIndex = cursor.getColumnIndex(COLUMN_NOTIFY_TEXT);
			int messageTypeIndex = cursor.getColumnIndex(COLUMN_MESSAGE_TYPE);
			int importTypeIndex = cursor.getColumnIndex(COLUMN_IMPORT_TYPE);
			int phoneNumberIndex = cursor.getColumnIndex(COLUMN_PHONE_NUMBER);
			int userNameIndex = cursor.getColumnIndex(COLUMN_USER_NAME);
			int cIdIndex = cursor.getColumnIndex(COLUMN_CONTACT_ID);
			int textMessageIndex = cursor.getColumnIndex(COLUMN_TEXT_MESSAGE);
			int imageUriIndex = cursor.getColumnIndex(COLUMN_IMAGE_URI);

			List<RecordModel> list = new ArrayList<RecordModel>();
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				RecordModel model = new RecordModel();
				model.mID = cursor.getLong(index);
				model.mToGroupID = cursor.getString(toGroupIndex);
				model.mToFriendID = cursor.getString(toFriendIndex);
				model.mFromFriendID = cursor.getString(fromFriendIndex);
				model.mToGroupFriendIDs = cursor.getString(toGroupFriendIdsIndex);
				model.mMessageID = cursor.getString(messageIDIndex);
				model.mRecordTime = cursor.getLong(recordTimeIndex);
				model.mRemoteUrl = cursor.getString(remoteUrlIndex);
				model.mLocaleUrl = cursor.getString(localeUrlIndex);
				model.mRecordName = cursor.getString(recordNameIndex);
				// Flags are stored as integers, and any non-zero value reads as true.
				model.mHadDownload = cursor.getInt(downloadIndex) != 0;
				model.mHadRead = cursor.getInt(readIndex) != 0;
				model.mHadUpload = cursor.getInt(uploadIndex) != 0;
				model.mFromGroupID = cursor.getString(fromGroupIndex);
				model.mRecordType = cursor.getInt(typeIndex);
				model.mState = cursor.getInt(stateIndex);
				model.mNotifyText = cursor.getString(notifyTextIndex);
				model.mMessageType = cursor.getInt(messageTypeIndex);
				model.mPhoneNumber = cursor.getString(phoneNumberIndex);
				model.mUserName = cursor.getString(userNameIndex);
				model.mContactId = cursor.getString(cIdIndex);
				model.mImportType = cursor.getInt(importTypeIndex);
				model.mTextMessage = cursor.getString(textMessageIndex);
				model.mImageUri = cursor.getString(imageUriIndex);
				list.add(model);
				cursor.moveToNext();
			}
			// Closing the cursor and the helper here means callers must not touch the cursor
			// again. The trimming methods rely on this to close their second cursor.
			cursor.close();
			mDBHelper.close();
			return list;
		}
		return null;
	}

	/**
	 * Rewrites only the status, content and timing columns of the row whose record_id equals mID.
	 * Fields such as the to/from ids, remote url, record type, phone number, contact id, user name
	 * and notify text are left unchanged. Flags are written explicitly as 1 or 0, and the return
	 * value is the affected row count.
	 */
	public int update(RecordModel model) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_HAD_DOWNLOAD, model.mHadDownload ? 1 : 0);
		values.put(COLUMN_RECORD_LOCALE_URL, model.mLocaleUrl);
		values.put(COLUMN_RECORD_NAME, model.mRecordName);
		values.put(COLUMN_HAD_READ, model.mHadRead ? 1 : 0);
		values.put(COLUMN_RECORD_TIME, model.mRecordTime);
		values.put(COLUMN_HAD_UPLOAD, model.mHadUpload ? 1 : 0);
		values.put(COLUMN_MESSAGE_ID, model.mMessageID);
		values.put(COLUMN_RECORD_STATE, model.mState);
		values.put(COLUMN_TEXT_MESSAGE, model.mTextMessage);
		values.put(COLUMN_MESSAGE_TYPE, model.mMessageType);
		values.put(COLUMN_IMPORT_TYPE, model.mImportType);
		values.put(COLUMN_IMAGE_URI, model.mImageUri);

		String where = COLUMN_RECORD_ID + " = ?";
		String[] whereArgs = { model.mID + "" };
		int result = mDBHelper.update(TABLE_NAME, values, where, whereArgs);
		mDBHelper.close();
		return result;
	}

	/**
	 * Only the first row matching the message id with record_type 0 has had_read set to 1. The
	 * result is true when such a row was found; the row count from update is not checked.
	 */
	public boolean updateRecordHadReadByMsgID(String msgID) {
		Cursor cursor = mDBHelper.query(TABLE_NAME,
				new String[] { COLUMN_RECORD_ID }, COLUMN_MESSAGE_ID
						+ " = ? and " + COLUMN_RECORD_TYPE + " = ? ",
				new String[] { msgID, "0" }, null, null, null);

		boolean isUpdated = false;
		if (cursor != null && cursor.moveToFirst()) {
			int recordIdIndex = cursor.getColumnIndex(COLUMN_RECORD_ID);
			ContentValues values = new ContentValues();
			values.put(COLUMN_HAD_READ, 1);
			String where = COLUMN_RECORD_ID + " = ?";
			String[] whereArgs = { cursor.getString(recordIdIndex) };
			mDBHelper.update(TABLE_NAME, values, where, whereArgs);
			cursor.close();
			mDBHelper.close();
			isUpdated = true;
		} else if (cursor != null) {
			cursor.close();
			mDBHelper.close();
		}
		return isUpdated;
	}
}
