/*
 * Represents a friend, a phonebook contact or a group, with the group's members in
 * mGroupFriendList. equals and hashCode rest on mUserID alone, so two models with the same ID
 * match in collections whatever their other fields hold. getUserModelFromPhone builds a phonebook
 * entry and fills its unread count and status flags from RecordDao.
 */
package com.telratia.itzme.data.model;

import com.telratia.itzme.data.dao.RecordDao;

import java.util.ArrayList;
import java.util.List;

public class UserModel extends BaseModel
{
	public static final int	USER_TYPE_FRIEND			= 0;
	public static final int	USER_TYPE_GROUP				= 1;

	public static final int	USER_IMPORT_FACEBOOK		= 10;
	public static final int	USER_IMPORT_PHONEBOOK		= 11;

	public String			mFullName					= "";
	public String			mPushToken					= "";
	public String			mPlatform					= "android";

	// facebook
	public String			mFirstName					= "";
	public String			mLastName					= "";
	public String			mUserName					= "";
	public String			mPhoneNumber;

	public boolean			mFemale						= true;

	// group
	public List<UserModel>	mGroupFriendList			= new ArrayList<UserModel>();

	/**
	 * -1 marks a type not yet set; the parsers assign friend or group.
	 */
	public int				mUserType					= -1;
	public String			mEmail						= "";
	public int				mImportType					= -1;

	/**
	 * Joins the members' user IDs with commas and drops the trailing comma. For example, members
	 * "a" and "b" yield "a,b", and an empty group yields "".
	 */
	public String getGroupFriendString()
	{
		StringBuilder sb = new StringBuilder();

		for (UserModel um : mGroupFriendList)
		{
			sb.append(um.mUserID).append(",");
		}

		if (sb.length() > 0)
		{
			sb.deleteCharAt(sb.length() - 1);
		}

		return sb.toString();
	}

	/**
	 * Compares only mUserID, calling equals on the argument's ID, so that ID has to be set.
	 */
	public boolean equals(Object object)
	{
		if (object instanceof UserModel)
		{
			UserModel fdm = (UserModel) object;

			if (fdm.mUserID.equals(this.mUserID))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Agrees with equals because both use mUserID alone.
	 */
	public int hashCode()
	{
		return mUserID.hashCode();
	}

	public static UserModel getUserModelFromPhone(String contactId, String displayName, String phoneNumber)
	{
		// load database information
		UserModel userModel = new UserModel();
		userModel.mUserID = contactId;
		userModel.mFirstName = displayName;
		userModel.mFullName = displayName;
		userModel.mUserType = UserModel.USER_TYPE_FRIEND;
		userModel.mImportType = UserModel.USER_IMPORT_PHONEBOOK;
		// Keeps only digits and dots; for example, "+1 (555) 010-2030" becomes "15550102030".
		userModel.mPhoneNumber = phoneNumber.replaceAll("[^\\d.]", "");

		RecordDao recordDao = RecordDao.getInstance();
		// The false argument selects friend records; GroupStore passes true for groups.
		userModel.mMessageNumber = recordDao.getUnReadFriendRecordsNumber(userModel.mUserID);
		userModel.mFailured = recordDao.isHadFailureRecords(userModel.mUserID, false);
		userModel.mUploading = recordDao.isHadUploadingRecords(userModel.mUserID, false);

		// Phonebook entries have no gender data, so they get the male logo and an empty logo URL.
		userModel.mFemale = false;
		userModel.mLogoType = UserModel.LOGO_TYPE_MALE;
		userModel.mLogoUrl = "";

		return userModel;
	}
}
