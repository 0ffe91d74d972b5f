/*
 * Turns one push payload into a RecordModel. Action "dc" marks the referenced message as read in
 * RecordDao and returns null. "fmsg" and "gmsg" produce a received friend or group record, and any
 * other action returns null. A returned record is marked not yet downloaded and takes its
 * notification text and sound from the optional "aps" object.
 */
package com.telratia.itzme.data.store;

import com.telratia.itzme.data.dao.RecordDao;
import com.telratia.itzme.data.model.RecordModel;
import com.telratia.itzme.data.model.UserModel;
import com.telratia.itzme.util.UTCDateUtil;

import org.json.JSONObject;

public class PushStore
{
	// JSON Data Processing

	private final String	FRIEND_RECORD	= "fmsg";
	private final String	GROUP_RECORD	= "gmsg";
	private final String	DC				= "dc";

	public RecordModel doPushAnalysis(String text) throws Exception
	{
		JSONObject json = new JSONObject(text);

		// optString gives "" for a missing "a", which falls through to the null return below.
		String action = json.optString("a");

		if (action.equals(DC))
		{
			// mark message had read
			String messageID = json.optString("msg");
			RecordDao recordDao = RecordDao.getInstance();
			recordDao.updateRecordHadReadByMsgID(messageID);

			return null;
		}

		RecordModel recordModel = new RecordModel();
		recordModel.mImportType = UserModel.USER_IMPORT_FACEBOOK;

		if (action.equals(FRIEND_RECORD))
		{
			recordModel.mUserType = UserModel.USER_TYPE_FRIEND;
		}
		else if (action.equals(GROUP_RECORD))
		{
			recordModel.mFromGroupID = json.optString("gID");
			recordModel.mUserType = UserModel.USER_TYPE_GROUP;
		}
		else
		{
			return null;
		}

		// The sender ID is set for friend and group messages alike; group messages also keep gID.
		recordModel.mFromFriendID = json.optString("fID");
		recordModel.mMessageID = json.optString("msg");

		String timeString = json.optString("ts");
		recordModel.mRecordTime = UTCDateUtil.getTime(timeString);

		recordModel.mRecordType = RecordModel.TYPE_RECEIVE;

		String messageType = json.optString("t");

		// Any type other than "v" or "t", including a missing one, becomes an image.
		if (messageType.equalsIgnoreCase("v"))
		{
			recordModel.mMessageType = RecordModel.MESSAGE_TYPE_VOICE;
		}
		else if (messageType.equalsIgnoreCase("t"))
		{
			recordModel.mMessageType = RecordModel.MESSAGE_TYPE_TEXT;
		}
		else
		{
			recordModel.mMessageType = RecordModel.MESSAGE_TYPE_IMAGE;
		}

		// need to download
		recordModel.mHadDownload = false;

		JSONObject apsObject = json.optJSONObject("aps");

		if (apsObject != null)
		{
			recordModel.mNotifyText = apsObject.optString("alert");
			recordModel.mSoundFile = apsObject.optString("sound");
		}

		return recordModel;
	}
}
