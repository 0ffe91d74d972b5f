/*
 * Favorite-contact entry that adds a favorite ID, a last access time and contact details to the
 * base fields, with the user type defaulting to friend.
 */
package com.telratia.itzme.data.model;

public class FavoriteModel extends BaseModel
{

	public String		mFavoriteID;

	public long			mLastAccessTime;

	public String		mUserName;
	public String		mPhoneNumber;
	public UserModel	mUserModel;
	public int			mUserType		= UserModel.USER_TYPE_FRIEND;
	public int			mImportType;
}
