/*
 * Checks that UserStore parses a profile JSON into the single login-user row kept by MeDao, apart
 * from friends. It also checks that clearing friends leaves that row and that deleting it clears
 * the login user.
 */
package com.telratia.itzme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

import com.telratia.itzme.data.dao.FriendDao;
import com.telratia.itzme.data.dao.MeDao;
import com.telratia.itzme.data.model.UserModel;
import com.telratia.itzme.data.store.UserStore;

public class UserStoreTest extends AppTestBase {

	@Test
	public void profileIsStoredAsTheOneMeRowApartFromFriends() throws Exception {
		// Empty input gives null and writes nothing.
		assertNull(UserStore.getUserModel(""));
		UserModel friend = new UserModel();
		friend.mUserID = "100000000000902";
		FriendDao.getInstance().insert(Arrays.asList(friend));
		// Parsing stores the profile as the login user, with its name, gender and picture URL.
		UserStore.getUserModel("{\"id\":\"100000000000901\",\"name\":\"Sam Vale\",\"gender\":\"male\","
				+ "\"picture\":{\"data\":{\"url\":\"https://api.example/pictures/x.png\"}}}");

		MeDao me = MeDao.getInstance();
		UserModel user = me.getLoginUser();
		assertEquals("Sam Vale", user.mFullName);
		assertEquals(UserModel.LOGO_TYPE_MALE, user.mLogoType);
		assertEquals("https://api.example/pictures/x.png", user.mLogoUrl);
		// The profile is not added to the friends table, so only the one inserted friend is there.
		assertEquals(1, FriendDao.getInstance().getAll().size());

		FriendDao.getInstance().deleteAll();
		// Clearing friends does not touch the login user, which only MeDao.deleteAll removes.
		assertEquals("Sam Vale", me.getLoginUser().mFullName);
		me.deleteAll();
		assertNull(me.getLoginUser());
	}
}
