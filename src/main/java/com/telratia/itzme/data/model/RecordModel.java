/*
 * One chat message, sent or received, carrying voice, text or image content. The constant groups
 * are the values of mRecordType, mStyle, mState and mMessageType. The push and update parsers
 * create received records with mHadDownload set to false, so the content is fetched afterwards.
 */
package com.telratia.itzme.data.model;

import java.util.List;

public class RecordModel extends BaseModel
{

    public static final int  TYPE_SEND            = 0;
    public static final int  TYPE_RECEIVE         = 1;

    public static final int  STYLE_HEADER         = 0;
    public static final int  STYLE_MIDDLE         = 1;
    public static final int  STYLE_FOOTER         = 2;

    public static final int  STATE_COMMON         = 0;
    public static final int  STATE_UPLOADING      = 1;
    public static final int  STATE_UPLOAD_FAILURE = 2;
    public static final int  STATE_DOWNLOADING    = 3;
    public static final int  STATE_DOWNLOAD_FAILURE = 4;

    public static final int  MESSAGE_TYPE_VOICE   = 0;
    public static final int  MESSAGE_TYPE_TEXT    = 1;
    public static final int  MESSAGE_TYPE_IMAGE   = 2;

    /**
     * New instances count as sent; the parsers of incoming records set TYPE_RECEIVE.
     */
    public int               mRecordType          = TYPE_SEND;

    public long              mRecordTime;
    public String            mRecordName;
    public String            mLocaleUrl;

    public String            mContactId;
    public String            mRemoteUrl;

    public String            mFromFriendID;
    public String            mToFriendID;

    public String            mFromGroupID;

    public String            mToGroupFriendIDs;
    public List<String>      mGroupInviteList;
    public String            mToGroupID;

    public int               mMessageType         = MESSAGE_TYPE_VOICE;
    public String            mMessageID;

    public String            mDebug               = "debug";
    public String            mSoundFile;

    /**
     * Defaults to true for locally made records; the incoming-record parsers reset it to false so
     * the payload gets downloaded.
     */
    public boolean           mHadDownload         = true;
    public boolean           mHadRead;
    public boolean           mHadUpload;

    public String            mUserName;
    public String            mPhoneNumber;
    public int               mUserType;
    public int               mImportType;

    public String            mDayText;

    public String            mNotifyText;

    public int               mStyle               = STYLE_MIDDLE;

    public int               mState               = STATE_COMMON;

    /**
     * Text and image fields start as empty strings rather than null; UpdateStore keeps the text
     * non-null through optString, and resets the image to "".
     */
    public String            mTextMessage         = "";
    public String            mImageUri            = "";

    public String 			playDuration;

}
