/*
 * Checks that a Facebook sign-in stores its token and expiry in ConfigDao, so a fresh start goes
 * straight to MainActivity. It also checks that an expired session or a failed login leaves
 * LoginActivity in place, the latter with a toast.
 */
package com.telratia.itzme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.telratia.itzme.data.dao.ConfigDao;
import com.telratia.itzme.data.store.UserStore;
import com.telratia.itzme.ui.LoginActivity;
import com.telratia.itzme.ui.MainActivity;

public class LoginTest extends AppTestBase {

	@Test
	public void loginStoresTheSessionAndALaterStartSkipsTheLoginScreen() throws Exception {
		startSignedIn();
		ConfigDao config = ConfigDao.getInstance();
		assertEquals("STUB-ACCESS-TOKEN-alex-morgan", config.getAccessToken());
		// The stored expiry must lie more than 5,000,000,000 ms (about 58 days) ahead.
		assertTrue(config.getAccessExpires() > System.currentTimeMillis() + 5000000000L);

		// setUpHost rebuilds the host as a new process would, then start launches the app with the
		// stored session.
		setUpHost(); // a new process
		start();
		assertEquals(MainActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void expiredSessionOrFailedLoginKeepsTheLoginScreen() throws Exception {
		// Stores a user whose token expired a second ago, so start must keep the login screen and
		// start nothing else.
		UserStore.getUserModel("{\"id\":\"100000000000901\",\"name\":\"Old User\"}");
		ConfigDao.getInstance().setAccessToken("old-token");
		ConfigDao.getInstance().setAccessExpires(System.currentTimeMillis() - 1000);
		LoginActivity login = (LoginActivity) start();
		assertNull(shadowOf(app).peekNextStartedActivity());

		// Points the Facebook data at a file that yields no login. The property is cleared in
		// finally so other tests read the normal data.
		System.setProperty("itzme.facebook.data", "stubs/none.json");
		try {
			login.findViewById(R.id.item_login).performClick();
		} finally {
			System.clearProperty("itzme.facebook.data");
		}
		// Runs the queued work so the failure toast is posted before it is read.
		idleFor(0);
		assertEquals("can not login to Facebook...", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).peekNextStartedActivity());
	}
}
