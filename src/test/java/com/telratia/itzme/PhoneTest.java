/*
 * Covers the phone features: registering a number and verifying the PIN the server sends, opening
 * conversations from phonebook contacts, and the invite that a picture or text to an unregistered
 * number triggers. phonebook brings the app to the phone tab listing the single contact Zoe.
 * openContact then picks one of her two numbers in the picker to reach a TalkingActivity.
 */
package com.telratia.itzme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.telratia.itzme.data.model.UserModel;
import com.telratia.itzme.data.store.FriendStore;
import com.telratia.itzme.service.InviteManager;
import com.telratia.itzme.service.UploadService;
import com.telratia.itzme.ui.MainActivity;
import com.telratia.itzme.ui.TalkingActivity;
import com.telratia.itzme.ui.UserPhoneRegisterActivity;
import com.telratia.itzme.util.MySharePref;

public class PhoneTest extends ConversationTestBase {

	@Test
	public void registrationSendsCountryAndNumberThenVerifiesThePin() throws Exception {
		// George's phone is registered beforehand, so his number is already taken.
		verifyPhoneOf(GEORGE, GEORGE_PHONE);
		MainActivity main = startSignedIn();
		main.findViewById(R.id.phone_btn).performClick();
		UserPhoneRegisterActivity phone = (UserPhoneRegisterActivity) nextActivity();
		((Spinner) phone.findViewById(R.id.country_spinner)).setSelection(209); // United States (+1)
		EditText number = phone.findViewById(R.id.pin_txt);
		number.setText("5550133001");
		// The first number is rejected as already used, with a toast.
		phone.findViewById(R.id.verisfy_btn).performClick();
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("may has been used"));

		number.setText("5550133003");
		// pinSentBy returns the PIN the server sends while the click runs, which here opens the
		// PIN screen.
		String pin = pinSentBy(() -> {
			phone.findViewById(R.id.verisfy_btn).performClick();
			waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
			return null;
		});
		Activity pinScreen = nextActivity();
		// The PIN screen shows the number with the chosen country's +1 prefix.
		assertEquals("+15550133003", text(pinScreen, R.id.Phone_no));
		EditText pinText = pinScreen.findViewById(R.id.pin_txt);
		// A wrong PIN, the real one with an x in front, must be answered as incorrect.
		pinText.setText("x" + pin);
		pinScreen.findViewById(R.id.verisfy_btn).performClick();
		waitFor(() -> text(pinScreen, R.id.message_txt).contains("incorrect"));

		String newPin = pinSentBy(() -> {
			// Asking for a new PIN disables the button until the request ends. The new PIN then
			// verifies, closes the screen and marks the user registered.
			pinScreen.findViewById(R.id.send_pin).performClick();
			waitFor(() -> pinScreen.findViewById(R.id.send_pin).isClickable());
			return null;
		});
		pinText.setText(newPin);
		pinScreen.findViewById(R.id.verisfy_btn).performClick();
		waitFor(pinScreen::isFinishing);
		assertTrue(MySharePref.isUserRegistered(pinScreen));

		pinScreen.findViewById(R.id.report_issue).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void phonebookContactsNumberOpensTheConversationTheServerNames() throws Exception {
		verifyPhoneOf(GEORGE, GEORGE_PHONE);
		// Zoe's first number belongs to a registered user, so the conversation shows the server's
		// name, George Patel, not the contact's.
		TalkingActivity talk = openContact(0);
		waitFor(() -> text(talk, R.id.item_name).equals("George Patel"));
	}

	@Test
	public void imageAndTextToAnUnregisteredNumberSetOffTheInvite() throws Exception {
		// Number 1 is Zoe's own, which no user has registered.
		TalkingActivity talk = openContact(1);
		// Collects every ACTION_INVITE broadcast sent from now on.
		List<Intent> invites = broadcastsOf(UploadService.ACTION_INVITE);
		// The dialog closes once the server has answered about the number.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the server's answer
		File file = new File(app.getFilesDir(), "zoe.png");
		picture(file);
		// The gallery result below resolves to this file through the device provider.
		DeviceProvider.picture = file.getPath();
		Intent gallery = attach(talk, R.id.imageView2);
		// Hands back the gallery pick as a media content URI, as a gallery app would.
		shadowOf(talk).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		waitFor(() -> invites.size() > 0);
		// The invite carries the contact's name and number in that order, and an alert then asks
		// whether to invite Zoe.
		assertEquals(List.of("Zoe Quinn", ZOE_PHONE),
				invites.get(0).getStringArrayListExtra(InviteManager.EXTRA_INVITE_STRING));
		waitFor(() -> "Do you wish to invite Zoe Quinn to use Itzme?"
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));

		// Sending text to the same number must raise a further invite.
		int before = invites.size();
		((EditText) talk.findViewById(R.id.edtChat)).setText("Hi Zoe");
		talk.findViewById(R.id.btnSend).performClick();
		waitFor(() -> invites.size() > before);
	}

	@Test
	public void contactRemovedSinceTheListWasShownOffersNoNumber() throws Exception {
		ListView contacts = phonebook();
		// The contact is marked removed after the list was shown, so tapping it finds no number
		// and no picker appears.
		DeviceProvider.removed = true;
		contacts.performItemClick(null, 0, 0);
		idleFor(0);
		assertNull(((MainActivity) contacts.getContext()).getSupportFragmentManager().findFragmentByTag("NUMBER_PICKER"));
	}

	/** From the app's start with the phone registered: the phonebook, Zoe, the number picked. */
	TalkingActivity openContact(int number) throws Exception {
		ListView contacts = phonebook();
		MainActivity main = (MainActivity) contacts.getContext();
		// Zoe is the only row. The picker is found by its fragment tag once the queued work has
		// run.
		contacts.performItemClick(null, 0, 0);
		idleFor(0);
		DialogFragment picker = (DialogFragment) main.getSupportFragmentManager()
				.findFragmentByTag("NUMBER_PICKER");
		ListView numbers = picker.getView().findViewById(R.id.listView1);
		// Zoe has two numbers; the number argument picks which one opens the conversation.
		assertEquals(2, numbers.getAdapter().getCount());
		numbers.performItemClick(null, number, 0);
		return (TalkingActivity) nextActivity();
	}

	/** From the app's start with the phone registered: the phonebook, listing Zoe. */
	ListView phonebook() throws Exception {
		DeviceProvider.register();
		// Resets the cached phone list and stores isPhoneRegistered before the app starts; commit
		// writes the flag at once.
		FriendStore.phonelist = new ArrayList<>();
		app.getSharedPreferences(MySharePref.PREFS_NAME, 0).edit()
				.putBoolean("isPhoneRegistered", true).commit();
		MainActivity main = startSignedIn();
		// Waits until the app has cleared its ReportFriends flag before opening the phone tab.
		waitFor(() -> !main.getSharedPreferences("itzme_v2", 0).getBoolean("ReportFriends", true));
		main.findViewById(R.id.phone_btn).performClick();
		ListView contacts = main.findViewById(R.id.item_list_phone);
		// The phone list must hold exactly one contact, Zoe.
		waitFor(() -> contacts.getAdapter().getCount() == 1);
		assertEquals("Zoe Quinn", ((UserModel) contacts.getAdapter().getItem(0)).mFullName);
		return contacts;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
