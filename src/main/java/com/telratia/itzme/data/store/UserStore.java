/*
 * Parses a profile JSON into a UserModel and stores it with MeDao.insertOrUpdate before returning
 * it. Null or empty text returns null and stores nothing.
 */
package com.telratia.itzme.data.store;

import com.telratia.itzme.data.dao.MeDao;
import com.telratia.itzme.data.model.UserModel;

import org.json.JSONObject;

public class UserStore
{

	public static UserModel getUserModel(String text) throws Exception
	{

		UserModel userModel = null;
		if ((text != null) && !text.equals(""))
		{
			JSONObject json = new JSONObject(text);
			userModel = new UserModel();
			userModel.mUserID = json.optString("id");
			userModel.mEmail = json.optString("email").replaceAll("@", "@");
			userModel.mFullName = json.optString("name");
			userModel.mFirstName = json.optString("first_name");
			userModel.mLastName = json.optString("last_name");
			userModel.mUserName = json.optString("username");
			// Sets the logo type and mFemale together. Anything but "female", including a missing
			// gender, maps to male, whereas FriendStore keeps the defaults when gender is missing.
			userModel.mLogoType = json.optString("gender").equals("female") ? UserModel.LOGO_TYPE_FEMALE : UserModel.LOGO_TYPE_MALE;
			userModel.mFemale = userModel.mLogoType == UserModel.LOGO_TYPE_FEMALE;

			// As in FriendStore, the URL comes from picture.data.url and stays null if either
			// level is missing.
			JSONObject picObject = json.optJSONObject("picture");
			if (picObject != null)
			{
				JSONObject dataObject = picObject.optJSONObject("data");
				if (dataObject != null)
				{
					userModel.mLogoUrl = dataObject.optString("url");
				}
			}

			MeDao meDao = MeDao.getInstance();

			meDao.insertOrUpdate(userModel);
		}
		return userModel;
	}
}
