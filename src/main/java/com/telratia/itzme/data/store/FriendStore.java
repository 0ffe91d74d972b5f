/*
 * Builds UserModel lists from two sources: a JSON friend list and the device contacts provider.
 * loadphoneData reads contacts that have a phone number into the static phonelist cache once.
 * queryByName filters that cache by a case-insensitive substring of the full name, and loads the
 * cache first when it is empty. getPhoneNumbers and openPhoto look up a contact's phone rows and
 * photo blob by contact ID. Every model built here gets its unread count and status flags from
 * RecordDao.
 */
package com.telratia.itzme.data.store;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.telratia.itzme.data.dao.RecordDao;
import com.telratia.itzme.data.model.UserModel;
import com.telratia.itzme.service.AlphaComparator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FriendStore
{

	/**
	 * Shared cache of phonebook contacts; it is filled on first use and reused until it is empty,
	 * so contacts added after loading do not appear in it.
	 */
	public static List<UserModel>	phonelist	= new ArrayList<UserModel>();

	/**
	 * Returns null for null or empty text. Otherwise it reads the "data" array, skips entries
	 * without an id and returns the list sorted with AlphaComparator.
	 */
	public static List<UserModel> getFriendList(String text) throws Exception
	{

		List<UserModel> resultList = null;
		if ((text != null) && !text.equals(""))
		{
			JSONObject json = new JSONObject(text);
			JSONArray array = json.optJSONArray("data");
			resultList = new ArrayList<UserModel>();
			int j = array.length();
			for (int i = 0; i < j; i++)
			{
				JSONObject object = array.optJSONObject(i);
				UserModel userModel = new UserModel();
				userModel.mUserID = object.optString("id");
				userModel.mFullName = object.optString("name");

				userModel.mUserType = UserModel.USER_TYPE_FRIEND;
				userModel.mImportType = UserModel.USER_IMPORT_FACEBOOK;

				RecordDao recordDao = RecordDao.getInstance();
				userModel.mMessageNumber = recordDao.getUnReadFriendRecordsNumber(userModel.mUserID);
				userModel.mFailured = recordDao.isHadFailureRecords(userModel.mUserID, false);
				userModel.mUploading = recordDao.isHadUploadingRecords(userModel.mUserID, false);

				// A missing or empty gender keeps the defaults (mFemale true, group logo). Any
				// value other than "female" selects the male logo.
				String gender = object.optString("gender");
				if ((gender != null) && !gender.equals(""))
				{
					if (gender.equals("female"))
					{
						userModel.mFemale = true;
						userModel.mLogoType = UserModel.LOGO_TYPE_FEMALE;
					}
					else
					{
						userModel.mFemale = false;
						userModel.mLogoType = UserModel.LOGO_TYPE_MALE;
					}
				}

				// The logo URL is nested as picture.data.url; if either level is missing, mLogoUrl
				// stays null.
				JSONObject picObject = object.optJSONObject("picture");
				if (picObject != null)
				{
					JSONObject dataObject = picObject.optJSONObject("data");
					if (dataObject != null)
					{
						userModel.mLogoUrl = dataObject.optString("url");
					}
				}

				// optString returns "" for a missing id, so this check drops entries that have no
				// id.
				if ((userModel.mUserID != null) && !userModel.mUserID.equals(""))
				{
					resultList.add(userModel);
				}
			}
			// alphabetical ordering for display name
			Collections.sort(resultList, new AlphaComparator());
		}
		return resultList;
	}

	public static List<UserModel> getPhoneContacts(Activity activity)
	{
		ContentResolver cr = activity.getContentResolver();
		// The query itself sorts the contacts by display name.
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME);

		List<UserModel> userlist = new ArrayList<UserModel>();
		if (cur.getCount() > 0)
		{
			while (cur.moveToNext())
			{
				String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				// HAS_PHONE_NUMBER is a count stored as text; contacts without a number are
				// skipped, and the phone number is left empty here because getPhoneNumbers reads
				// numbers separately.
				if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0)
				{
					userlist.add(UserModel.getUserModelFromPhone(id, name, ""));
				}
			}
		}
		cur.close();

		return userlist;
	}

	/**
	 * Returns the contact's photo bytes as a stream. It returns null when the query gives no
	 * cursor, there is no row or the blob is null. The finally block closes the cursor on the
	 * return path too.
	 */
	public InputStream openPhoto(Activity activity, long contactId)
	{
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		Cursor cursor = activity.getContentResolver().query(photoUri, new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, null, null, null);
		if (cursor == null)
		{
			return null;
		}
		else
		{
			try
			{
				if (cursor.moveToFirst())
				{
					byte[] data = cursor.getBlob(0);
					if (data != null)
					{
						return new ByteArrayInputStream(data);
					}
				}
			}
			finally
			{
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Returns one pair per phone row of the contact, named by the numeric phone type and valued by
	 * the digits only. For example, type 2 with "+1 555-0100" becomes ("2", "15550100"). Unlike
	 * getUserModelFromPhone, this also strips dots.
	 */
	public static List<NameValuePair> getPhoneNumbers(Activity activity, String id)
	{
		ContentResolver cr = activity.getContentResolver();
		List<NameValuePair> phoneNumbers = new ArrayList<NameValuePair>();
		Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);

		if (pCur.getCount() > 0)
		{
			while (pCur.moveToNext())
			{
				String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("[^\\d]", "");
				int type = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
				phoneNumbers.add(new BasicNameValuePair(String.valueOf(type), phoneNo));
			}
		}
		pCur.close();

		return phoneNumbers;
	}

	public static List<UserModel> loadphoneData(Activity base)
	{

		// Reloads only when the cache is null or empty; a device with no such contacts queries
		// again on every call.
		if ((phonelist == null) || (phonelist.size() == 0))
		{
			phonelist = new ArrayList<UserModel>();
			phonelist = getPhoneContacts(base);
		}

		return phonelist;
	}

	public static List<UserModel> queryByName(Activity activity, String queryString)
	{
		// The query is trimmed and lowercased, so " Ann " matches "Joanne", and an empty query
		// matches every cached contact.
		String namecheck = queryString.trim().toLowerCase();
		if (phonelist.size() == 0)
		{
			phonelist = loadphoneData(activity);
		}

		List<UserModel> templist = new ArrayList<UserModel>();
		for (UserModel user : phonelist)
		{
			if (user.mFullName.toLowerCase().contains(namecheck))
			{
				templist.add(user);
			}
		}
		return templist;
	}

}
