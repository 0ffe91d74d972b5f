/*
 * Checks name search on the main screen. Typing in the friend query narrows the friend and
 * phone-contact lists and puts the match counts into the tab labels; clearing restores the full
 * lists and plain labels. The group query filters the group list the same way. A small
 * ContentProvider under the contacts authority supplies the device contacts, and FriendStore's
 * static phonelist is reset before start and after the test so no contacts carry over.
 */
package com.telratia.itzme;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import com.telratia.itzme.data.store.FriendStore;
import com.telratia.itzme.ui.MainActivity;

public class SearchTest extends AppTestBase {

	/** The device's contacts: two with a number, one without. */
	public static class Phonebook extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// Ignores projection, selection and order, and returns the same three rows for every
			// query.
			MatrixCursor c = new MatrixCursor(new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER });
			c.addRow(new Object[] { 1, "Anna Fischer", "1" });
			c.addRow(new Object[] { 2, "Ben Ortiz", "2" });
			// HAS_PHONE_NUMBER "0"; the phone list holds only the other two contacts.
			c.addRow(new Object[] { 3, "Dan Nophone", "0" });
			return c;
		}

		/**
		 * onCreate returns true so the provider is usable; the writing methods do nothing.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private static int count(MainActivity main, int list) {
		// Adapter counts include rows scrolled off screen, unlike child counts.
		return ((ListView) main.findViewById(list)).getAdapter().getCount();
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@After
	public void forgetContacts() {
		// The list is static, so contacts read here would otherwise carry into later tests.
		FriendStore.phonelist = new ArrayList<>();
	}

	@Test
	public void searchFriendsContactsAndGroupsByNameThenClear() throws Exception {
		// Registered before the app starts, so the contacts are there when it reads them.
		Robolectric.setupContentProvider(Phonebook.class, Contacts.CONTENT_URI.getAuthority());
		FriendStore.phonelist = new ArrayList<>();
		MainActivity main = startSignedIn();
		waitFor(() -> count(main, R.id.item_list_friend) == 7 && count(main, R.id.item_list_group) == 2);

		((EditText) main.findViewById(R.id.item_query_friend_text)).setText(" AN");
		// The label changing is the sign that filtering has run; the other counts are read once it
		// has.
		waitFor(() -> text(main, R.id.fb_btn).equals("Facebook (3)"));
		assertEquals("Phonebook (1)", text(main, R.id.phone_btn));
		assertEquals(3, count(main, R.id.item_list_friend));
		assertEquals(1, count(main, R.id.item_list_phone));
		main.findViewById(R.id.item_clear_query_friend).performClick();
		waitFor(() -> text(main, R.id.fb_btn).equals("Facebook"));
		assertEquals("", text(main, R.id.item_query_friend_text));
		assertEquals(7, count(main, R.id.item_list_friend));
		// Back to two: the contact without a number is never listed.
		assertEquals(2, count(main, R.id.item_list_phone));

		((EditText) main.findViewById(R.id.item_query_group_text)).setText("book");
		waitFor(() -> count(main, R.id.item_list_group) == 1);
		main.findViewById(R.id.item_clear_query_group).performClick();
		waitFor(() -> count(main, R.id.item_list_group) == 2);
	}
}
