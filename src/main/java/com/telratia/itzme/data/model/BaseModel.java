/*
 * Shared base fields for the app's contact, group and message models: IDs, a logo source (URL,
 * drawable or bitmap), an unread count and upload and failure flags that the store code fills from
 * RecordDao.
 */
package com.telratia.itzme.data.model;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class BaseModel
{

	public static final int	LOGO_TYPE_FEMALE	= 0;
	public static final int	LOGO_TYPE_MALE		= 1;
	public static final int	LOGO_TYPE_GROUP		= 2;

	public long				mID;
	public String			mUUID;
	public String			mUserID;
	public String			mLogoUrl;
	public Drawable			mLogoDrawable;
	public Bitmap			mLogoBitmap;
	public int				mMessageNumber;
	/**
	 * Starts as the group logo; the parsers replace it with a gender-based type when they have
	 * gender data.
	 */
	public int				mLogoType			= LOGO_TYPE_GROUP;

	public boolean			mUploading			= false;
	public boolean			mFailured			= false;

}
