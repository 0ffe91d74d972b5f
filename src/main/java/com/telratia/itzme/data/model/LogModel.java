/*
 * Plain holder for a log entry's sender ID, token, target and activity strings.
 */
package com.telratia.itzme.data.model;

public class LogModel
{

	public String	mFromID;

	public String	mToken;
	public String	mTarget;

	public String	mActivity;
}
