/*
 * Pairs a user name with the time of that user's last message.
 */
package com.telratia.itzme.data.model;

public class UpdateModel
{

	public String	mUserName;
	public long		mLastMessageTime;
}
