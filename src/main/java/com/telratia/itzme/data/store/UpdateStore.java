/*
 * Parses the "unheard" array of an update response into received RecordModels, one per entry, each
 * marked not downloaded. An entry with a null or missing "group" becomes a friend record;
 * otherwise it becomes a group record carrying the group ID. Null or empty text yields null.
 */
package com.telratia.itzme.data.store;

import com.telratia.itzme.data.model.RecordModel;
import com.telratia.itzme.data.model.UserModel;
import com.telratia.itzme.util.UTCDateUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateStore
{

	public static List<RecordModel> getUnhearRecordList(String text) throws Exception
	{

		List<RecordModel> resultList = null;

		if ((text != null) && !text.equals(""))
		{
			JSONObject json = new JSONObject(text);
			resultList = new ArrayList<RecordModel>();

			JSONArray unhearArray = json.optJSONArray("unheard");

			int j = unhearArray.length();
			for (int i = 0; i < j; i++)
			{
				JSONObject object = unhearArray.optJSONObject(i);
				RecordModel recordModel = new RecordModel();

				recordModel.mRecordTime = UTCDateUtil.getTime(object.optString("created"));

				recordModel.mFromFriendID = object.optString("from");

				recordModel.mImportType = UserModel.USER_IMPORT_FACEBOOK;

				// isNull is true for a missing key and for JSON null, so both give a friend
				// record.
				if (object.isNull("group"))
				{
					recordModel.mFromGroupID = null;
					recordModel.mUserType = UserModel.USER_TYPE_FRIEND;
				}
				else
				{
					recordModel.mFromGroupID = object.optString("group");
					recordModel.mUserType = UserModel.USER_TYPE_GROUP;
				}

				recordModel.mMessageID = object.optString("msg");

				recordModel.mRecordType = RecordModel.TYPE_RECEIVE;

				// The file name is the message ID plus ".pcm", so "m42" gives "m42.pcm"; text and
				// image records get one too.
				recordModel.mRecordName = recordModel.mMessageID + ".pcm";

				recordModel.mHadDownload = false;

				// Unlike PushStore, an unrecognised type keeps the default voice type rather than
				// becoming an image.
				String messageType = object.optString("type");

				if (messageType.equalsIgnoreCase("v"))
				{
					recordModel.mMessageType = RecordModel.MESSAGE_TYPE_VOICE;
				}
				else if (messageType.equalsIgnoreCase("t"))
				{
					recordModel.mMessageType = RecordModel.MESSAGE_TYPE_TEXT;
				}
				else if (messageType.equalsIgnoreCase("i"))
				{
					recordModel.mMessageType = RecordModel.MESSAGE_TYPE_IMAGE;
				}

				// optString gives "" when "text" is absent, so mTextMessage stays non-null.
				recordModel.mTextMessage = object.optString("text");
				recordModel.mImageUri = "";

				resultList.add(recordModel);
			}
		}

		return resultList;
	}

	public static String[] getInviteList(String text) throws Exception
	{
		if ((text != null) && text.equals(""))
		{
		}
		return null;
	}
}
