/*
 * Process-wide holder for the logged-in user and the Facebook client, with every accessor
 * synchronized on the class. getLoginUserModel loads the user from MeDao once. On every call it
 * then refreshes the push token from ConfigDao and the avatar drawable from the SD cache.
 * getFacebook creates the client from APP_ID on first use unless setFacebook supplied one.
 */
package com.telratia.itzme.service;

import com.telratia.itzme.data.dao.ConfigDao;
import com.telratia.itzme.data.dao.MeDao;
import com.telratia.itzme.data.model.UserModel;
import com.telratia.itzme.util.FileUtil;
import com.facebook.android.Facebook;

public class FacebookSession {
  private static Facebook mFacebook;
  private static UserModel mUserModel;
  public static final String[] PERMISSIONS = new String[] {
    "email", "user_about_me", "publish_stream", "read_stream",
    "offline_access", "read_friendlists", "user_groups", "friends_groups", "read_requests"
  };


  public  static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
  public static final String PUSH_NOTIFICATION_SEND_ID = "YOUR_GCM_SENDER_ID";

  public static synchronized UserModel getLoginUserModel() {
    if(mUserModel == null) {
      mUserModel = MeDao.getInstance().getLoginUser();
    }

    if(mUserModel != null) {
        mUserModel.mPushToken = ConfigDao.getInstance().getRegistrationId();
        // The avatar file name is the user ID plus ".png", so user "42" reads CACHE_PATH +
        // "42.png".
        mUserModel.mLogoDrawable = FileUtil.getDrawableFromSd(ImageLoaderService.CACHE_PATH+mUserModel.mUserID+".png");
    }
    return mUserModel;
  }

  public static synchronized void setLoginUserModel(UserModel model){
    mUserModel = model;
  }

  public static synchronized Facebook getFacebook() {
    if(mFacebook == null) {
      mFacebook = new Facebook(APP_ID);
    }
    return mFacebook;
  }

  public  static synchronized void setFacebook(Facebook facebook) {
      mFacebook = facebook;
  }
  /**
   * Reads only the cached field and never loads from MeDao. It returns false until a user has been
   * loaded or set, and for a null friendId.
   */
  public static synchronized boolean isLoginUser(String friendId) {
    if(mUserModel != null)
      return mUserModel.mUserID.equals(friendId) ;
    else
      return false;

  }
}
