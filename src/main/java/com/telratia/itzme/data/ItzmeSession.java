package com.telratia.itzme.data;

import android.content.Context;
import android.util.Base64;

import com.telratia.itzme.data.dao.ConfigDao;
import com.telratia.itzme.data.model.LogModel;
import com.telratia.itzme.data.model.RecordModel;
import com.telratia.itzme.data.model.UserModel;
import com.telratia.itzme.service.FacebookSession;
import com.telratia.itzme.service.Mp3Recorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Calls of the itzme server. Each one posts a form to API_URL plus its path and returns the JSON
 * text of the answer. The user is named by the uuid and access token in ConfigDao and by the
 * Facebook id of the login user. File content travels as Base64 text in the "content" field.
 */
public class ItzmeSession {

	private static final String API_URL = "https://api.example/api/";

	public static String registerFacebook(Context context, UserModel user) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uuid", ConfigDao.getInstance().getUUID()));
		params.add(new BasicNameValuePair("token", ConfigDao.getInstance().getAccessToken()));
		params.add(new BasicNameValuePair("platform", user.mPlatform));
		params.add(new BasicNameValuePair("fbid", user.mUserID));
		params.add(new BasicNameValuePair("name", user.mFullName));
		params.add(new BasicNameValuePair("email", user.mEmail));
		params.add(new BasicNameValuePair("push_token", user.mPushToken));
		return post("register/facebook/", params);
	}

	/**
	 * contacts holds the friends' Facebook ids separated by commas.
	 */
	public static String checkFacebookFriends(Context context, String userId, String token,
			String contacts) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uuid", ConfigDao.getInstance().getUUID()));
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("fbid", userId));
		params.add(new BasicNameValuePair("contacts", contacts));
		return post("check/friends/", params);
	}

	public static String checkPhone(String phone) throws Exception {
		List<NameValuePair> params = getUserParams();
		params.add(new BasicNameValuePair("phone", phone));
		return post("check/phone/", params);
	}

	/**
	 * since is a record_time: the messages for the user created after it and not fetched yet.
	 */
	public static String update(long since) throws Exception {
		List<NameValuePair> params = getUserParams();
		params.add(new BasicNameValuePair("since", String.valueOf(since)));
		return post("update/", params);
	}

	public static String uploadVoice(RecordModel model) throws Exception {
		List<NameValuePair> params = getRecordParams(model);
		params.add(new BasicNameValuePair("content", readFile(model.mLocaleUrl)));
		return post("upload/voice/", params);
	}

	public static String uploadText(RecordModel model) throws Exception {
		List<NameValuePair> params = getRecordParams(model);
		params.add(new BasicNameValuePair("text", model.mTextMessage));
		return post("upload/text/", params);
	}

	public static String uploadImage(RecordModel model) throws Exception {
		List<NameValuePair> params = getRecordParams(model);
		params.add(new BasicNameValuePair("content", readFile(model.mImageUri)));
		return post("upload/image/", params);
	}

	/**
	 * Saves the voice as RECORD_PATH plus the message id plus ".mp3" and returns that path, or ""
	 * when the server has no content for it.
	 */
	public static String downloadVoice(RecordModel model) throws Exception {
		return download("download/voice/", model, ".mp3");
	}

	public static String downloadText(RecordModel model) throws Exception {
		JSONObject json = new JSONObject(post("download/text/", getDownloadParams(model)));
		if (!json.optString("result").equals("success")) {
			throw new Exception("download text failure!");
		}
		return json.optString("text");
	}

	/**
	 * Saves the image as RECORD_PATH plus the message id plus ".png", like downloadVoice.
	 */
	public static String downloadImage(RecordModel model) throws Exception {
		return download("download/image/", model, ".png");
	}

	public static String log(LogModel log) throws Exception {
		List<NameValuePair> params = getUserParams();
		params.add(new BasicNameValuePair("from", log.mFromID));
		params.add(new BasicNameValuePair("target", log.mTarget));
		params.add(new BasicNameValuePair("activity", log.mActivity));
		return post("log/", params);
	}

	private static List<NameValuePair> getUserParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uuid", ConfigDao.getInstance().getUUID()));
		params.add(new BasicNameValuePair("token", ConfigDao.getInstance().getAccessToken()));
		params.add(new BasicNameValuePair("platform", "android"));
		UserModel loginUser = FacebookSession.getLoginUserModel();
		if (loginUser != null) {
			params.add(new BasicNameValuePair("fbid", loginUser.mUserID));
		}
		return params;
	}

	/**
	 * The recipient: a friend by "to", a phone contact by "phone" (import type 11), or a group by
	 * "group" with its members in "group_friends".
	 */
	private static List<NameValuePair> getRecordParams(RecordModel model) {
		List<NameValuePair> params = getUserParams();
		params.add(new BasicNameValuePair("msg", model.mMessageID));
		if (model.mToGroupID != null) {
			params.add(new BasicNameValuePair("group", model.mToGroupID));
			params.add(new BasicNameValuePair("group_friends", model.mToGroupFriendIDs));
		} else if (model.mImportType == UserModel.USER_IMPORT_PHONEBOOK) {
			params.add(new BasicNameValuePair("phone", model.mPhoneNumber));
		} else {
			params.add(new BasicNameValuePair("to", model.mToFriendID));
		}
		return params;
	}

	private static List<NameValuePair> getDownloadParams(RecordModel model) {
		List<NameValuePair> params = getUserParams();
		params.add(new BasicNameValuePair("msg", model.mMessageID));
		return params;
	}

	private static String download(String path, RecordModel model, String extension)
			throws Exception {
		JSONObject json = new JSONObject(post(path, getDownloadParams(model)));
		String content = json.optString("content");
		if (!json.optString("result").equals("success") || content.equals("")) {
			return "";
		}
		new File(Mp3Recorder.RECORD_PATH).mkdirs();
		String localPath = Mp3Recorder.RECORD_PATH + model.mMessageID + extension;
		FileOutputStream outputStream = new FileOutputStream(localPath);
		try {
			outputStream.write(Base64.decode(content, Base64.DEFAULT));
		} finally {
			outputStream.close();
		}
		return localPath;
	}

	private static String readFile(String path) throws Exception {
		FileInputStream inputStream = new FileInputStream(path);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			byte[] data = new byte[1024];
			int count;
			while ((count = inputStream.read(data)) != -1) {
				outputStream.write(data, 0, count);
			}
		} finally {
			inputStream.close();
		}
		return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
	}

	private static String post(String path, List<NameValuePair> params) throws Exception {
		return new BaseHttp().doPost(API_URL + path, new UrlEncodedFormEntity(params, "UTF-8"));
	}
}
