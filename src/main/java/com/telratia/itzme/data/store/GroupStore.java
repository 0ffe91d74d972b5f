/*
 * Parses a JSON group list into group-type UserModels. Each group gets member models from its
 * nested members.data array and its unread count and flags from the group variants in RecordDao.
 * Entries without an id are dropped, and the result is sorted with AlphaComparator; null or empty
 * text yields null.
 */
package com.telratia.itzme.data.store;

import com.telratia.itzme.data.dao.RecordDao;
import com.telratia.itzme.data.model.UserModel;
import com.telratia.itzme.service.AlphaComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GroupStore
{

	public static List<UserModel> getGroupList(String text) throws Exception
	{

		List<UserModel> resultList = null;
		if ((text != null) && !text.equals(""))
		{
			JSONObject json = new JSONObject(new JSONTokener(text));
			JSONArray array = json.optJSONArray("data");
			resultList = new ArrayList<UserModel>();
			int j = array.length();
			for (int i = 0; i < j; i++)
			{
				JSONObject object = array.optJSONObject(i);
				UserModel userModel = new UserModel();
				userModel.mUserID = object.optString("id");
				userModel.mFullName = object.optString("name");
				// Groups take their logo straight from "icon" rather than from a nested picture
				// object.
				userModel.mLogoUrl = object.optString("icon");

				userModel.mUserType = UserModel.USER_TYPE_GROUP;

				RecordDao recordDao = RecordDao.getInstance();

				userModel.mMessageNumber = recordDao.getUnReadGroupRecordsNumber(userModel.mUserID);
				// true selects group records, where the friend lookups pass false.
				userModel.mFailured = recordDao.isHadFailureRecords(userModel.mUserID, true);
				userModel.mUploading = recordDao.isHadUploadingRecords(userModel.mUserID, true);

				List<UserModel> memberList = new ArrayList<UserModel>();

				// Without a "members" object, the group keeps an empty member list rather than
				// null.
				JSONObject memberObject = object.optJSONObject("members");

				if (memberObject != null)
				{
					JSONArray memberArray = memberObject.optJSONArray("data");
					int n = memberArray.length();
					for (int m = 0; m < n; m++)
					{
						JSONObject memberJSON = memberArray.optJSONObject(m);
						// Members carry only an id and a name; their counts, flags and types stay
						// at their defaults.
						UserModel memberModel = new UserModel();
						memberModel.mUserID = memberJSON.optString("id");
						memberModel.mFullName = memberJSON.optString("name");
						memberList.add(memberModel);
					}
				}

				userModel.mGroupFriendList = memberList;

				if ((userModel.mUserID != null) && !userModel.mUserID.equals(""))
				{
					resultList.add(userModel);
				}
			}
			// alphabetical ordering for display name
			Collections.sort(resultList, new AlphaComparator());
		}
		return resultList;
	}
}
