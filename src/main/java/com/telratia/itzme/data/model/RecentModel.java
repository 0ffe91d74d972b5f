/*
 * Recent-contact entry with the same extra fields as the favorite model, keyed by a recent ID
 * instead.
 */
package com.telratia.itzme.data.model;

public class RecentModel extends BaseModel
{

	public String		mRecentID;

	public long			mLastAccessTime;

	public String		mUserName;
	public String		mPhoneNumber;
	public UserModel	mUserModel;
	public int			mUserType		= UserModel.USER_TYPE_FRIEND;
	public int			mImportType;

}
