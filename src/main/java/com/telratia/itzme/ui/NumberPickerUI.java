/*
 * Full-screen picker that lists one contact's phone numbers and returns the chosen one to the
 * host. The contact id comes from the fragment arguments. The Android contacts provider supplies
 * the contact's name, photo and numbers, each number labelled home, mobile or other. The resulting
 * list fills the shared phoneNumbers field, which both the adapter and the click handler read. A
 * tap reports that Phone to the host's NumberPickerUIListener and closes the dialog. If the
 * contact cannot be found or has no number, the dialog closes at once.
 */
package com.telratia.itzme.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.telratia.itzme.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class NumberPickerUI extends DialogFragment {

	private static final String C_ID = "cId";
	private static final String NAME = "NAME";
	private static final String PERSON_ID = "person_id";

	/**
	 * The id is kept in the arguments bundle so it survives the fragment being re-created.
	 */
	public static NumberPickerUI newInstance(final String personId) {
		NumberPickerUI fragment = new NumberPickerUI();
		Bundle bundle = new Bundle();
		bundle.putString(PERSON_ID, personId);
		fragment.setArguments(bundle);
		return fragment;
	}

	ListView lvPhone;
	TextView tvName;
	ImageView imgIcon;

	NumberPickerUIListener mActivity;

	public static interface NumberPickerUIListener {
		void onNumberSelected(Phone phone);
	}

	@Override
	public void onAttach(Activity activity) {
		try {
			// The host must implement NumberPickerUIListener; otherwise the field stays null and
			// selecting a number throws.
			mActivity = (NumberPickerUIListener) activity;
		} catch (ClassCastException e) {
		}
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		mActivity = null;
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View vw = inflater.inflate(R.layout.f_numberpicker_ui, container, false);
		lvPhone = (ListView) vw.findViewById(R.id.listView1);
		imgIcon = (ImageView) vw.findViewById(R.id.imageView1);
		tvName = (TextView) vw.findViewById(R.id.textView1);
		return vw;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		String id = getArguments().getString(PERSON_ID);
		Contact contact = getPhoneContacts(id);
		// A contact removed since the list was loaded, or left with no number, has nothing to pick.
		if (contact.cId == null) {
			dismiss();
			return;
		}
		tvName.setText(contact.name);
		setContactPhoto(contact.cId);
		// Replaces the shared list before the adapter is set, so adapter positions and click
		// positions index the same list.
		phoneNumbers = getPhoneNumbers(contact);
		lvPhone.setAdapter(new Adapter());
		lvPhone.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Phone phone = phoneNumbers.get(position);
				mActivity.onNumberSelected(phone);

				dismiss();
			}
		});
	}

	/**
	 * Reads the contact's thumbnail blob from its photo directory. It returns null when there is
	 * no cursor, no row or no blob, and the cursor is closed in finally either way.
	 */
	public InputStream openPhoto(long contactId) {
		InputStream stream = null;
		Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI,
				contactId);
		Uri photoUri = Uri.withAppendedPath(contactUri,
				Contacts.Photo.CONTENT_DIRECTORY);
		Cursor cursor = getActivity().getContentResolver().query(photoUri,
				new String[] { Contacts.Photo.PHOTO }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					byte[] data = cursor.getBlob(0);
					if (data != null) {
						stream = new ByteArrayInputStream(data);
					}
				}
			} finally {
				cursor.close();
			}
		}
		return stream;
	}

	/**
	 * All fields stay null unless a matching row reports a phone number.
	 */
	public class Contact {
		String cId;
		String name;
		String url;
	}

	/**
	 * Queries by _id, which matches at most one row. For example, a row whose HAS_PHONE_NUMBER is
	 * "0" leaves cId null, and onActivityCreated then dismisses the dialog.
	 */
	public Contact getPhoneContacts(String contactId) {
		ContentResolver cr = getActivity().getContentResolver();
		Cursor cur = cr.query(Contacts.CONTENT_URI, null, "_id = ?",
				new String[] { contactId }, null);
		Contact temp = new Contact();
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				String id = cur.getString(cur.getColumnIndex(Contacts._ID));
				String name = cur.getString(cur
						.getColumnIndex(Contacts.DISPLAY_NAME));
				String url = cur.getString(cur
						.getColumnIndex(Contacts.CONTACT_STATUS_ICON));

				if (Integer
						.parseInt(cur.getString(cur
								.getColumnIndex(Contacts.HAS_PHONE_NUMBER))) > 0) {
					temp.cId = id;
					temp.name = name;
					temp.url = url;
				}
			}
		}
		cur.close();
		return temp;
	}

	/**
	 * Parses the id as a long. When the contact has no photo, the stream is null and the image
	 * view keeps its layout default.
	 */
	private void setContactPhoto(String contactID) {
		try {
			InputStream inputStream = Contacts.openContactPhotoInputStream(
					getActivity().getContentResolver(), ContentUris
							.withAppendedId(Contacts.CONTENT_URI,
									Long.parseLong(contactID)));
			if (inputStream != null) {
				AQuery aq = new AQuery(getActivity());
				aq.id(imgIcon).image(BitmapFactory.decodeStream(inputStream));

			}
			assert inputStream != null;
			if (inputStream != null)
				inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Filled by onActivityCreated and read by both the Adapter and the item click handler.
	 */
	List<Phone> phoneNumbers = new ArrayList<NumberPickerUI.Phone>();

	/**
	 * One row of the list, carrying the owning contact's id and name alongside the number and its
	 * label.
	 */
	public class Phone {
		String phoneNumber;
		String phoneType;
		String cId;
		String Name;

	}

	/**
	 * Builds a fresh list from every phone row of the contact. The local list shadows the field,
	 * so the caller has to assign the result.
	 */
	public List<Phone> getPhoneNumbers(Contact contact) {
		ContentResolver cr = getActivity().getContentResolver();
		List<Phone> phoneNumbers = new ArrayList<NumberPickerUI.Phone>();

		Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID
				+ " = ?", new String[] { contact.cId }, null);
		if (pCur.getCount() > 0) {

			while (pCur.moveToNext()) {
				String phoneNumber = pCur.getString(pCur
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				int phoneType = Integer.parseInt(pCur.getString(pCur
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));

				Phone phone = new Phone();
				phone.phoneNumber = phoneNumber;
				// Only home and mobile get their own label; a work number, for example, shows
				// "other".
				switch (phoneType) {
				case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
					phone.phoneType = "home";
					break;
				case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
					phone.phoneType = "mobile";
					break;
				default:
					phone.phoneType = "other";
					break;
				}

				phone.cId = contact.cId;
				phone.Name = contact.name;
				phoneNumbers.add(phone);
			}
		}
		pCur.close();
		return phoneNumbers;
	}

	/**
	 * Caches a row's two text views in its tag so recycled rows skip findViewById.
	 */
	static class Holder {
		TextView tvName, tvType;
	}

	private class Adapter extends BaseAdapter {

		LayoutInflater inflater = getActivity().getLayoutInflater();

		@Override
		public int getCount() {
			return phoneNumbers.size();
		}

		@Override
		public Object getItem(int position) {
			// Items are not exposed here; the click handler indexes phoneNumbers by position
			// instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vw = convertView;
			Holder holder;
			// Inflates only when there is no recycled row to reuse.
			if (vw == null) {
				holder = new Holder();
				vw = inflater.inflate(R.layout.phone_item, null);
				// textView2 shows the number and textView1 shows the type label.
				holder.tvName = (TextView) vw.findViewById(R.id.textView2);
				holder.tvType = (TextView) vw.findViewById(R.id.textView1);

				vw.setTag(holder);
			} else {
				holder = (Holder) vw.getTag();
			}

			Phone phone = phoneNumbers.get(position);
			holder.tvName.setText(phone.phoneNumber);
			holder.tvType.setText(phone.phoneType);

			return vw;
		}

	}

}
