/*
 * Exercises the JSON stores and the DAOs over one shared database. FriendStore and GroupStore
 * parse Graph-style lists into sorted UserModel lists and skip any entry without an id. The DAO
 * test stores those lists with records of each state and checks the unread, failure and upload
 * flags. It also checks that deleting friends and groups keeps the login user. The favourites test
 * checks that entries resolve to group, contact or friend names and that unknown friends drop out.
 * The last test checks the order AlphaComparator gives.
 */
package com.telratia.itzme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.telratia.itzme.data.dao.ConfigDao;
import com.telratia.itzme.data.dao.FavoriteDao;
import com.telratia.itzme.data.dao.FriendDao;
import com.telratia.itzme.data.dao.GroupDao;
import com.telratia.itzme.data.dao.GroupFriendDao;
import com.telratia.itzme.data.dao.MeDao;
import com.telratia.itzme.data.dao.RecentDao;
import com.telratia.itzme.data.dao.RecordDao;
import com.telratia.itzme.data.model.BaseModel;
import com.telratia.itzme.data.model.FavoriteModel;
import com.telratia.itzme.data.model.RecentModel;
import com.telratia.itzme.data.model.RecordModel;
import com.telratia.itzme.data.model.UserModel;
import com.telratia.itzme.data.store.FriendStore;
import com.telratia.itzme.data.store.GroupStore;
import com.telratia.itzme.service.AlphaComparator;

public class StoresDaosTest extends AppTestBase {
	/**
	 * Single-quoted JSON with four entries: one has no id, one has no gender and one has a picture
	 * URL.
	 */
	static final String FRIENDS = "{'data':[{'id':'f1','name':'Zoe','gender':'male','picture':{'data':{'url':'u1'}}},"
			+ "{'name':'No Id'},{'id':'f2','name':'amy','gender':'female'},{'id':'f3','name':'Max'}]}";
	/**
	 * Zeta has two members, one of whom (x9) is not a friend, Alpha has no members and the third
	 * group has no id.
	 */
	static final String GROUPS = "{'data':[{'id':'g2','name':'Zeta','icon':'i2','members':{'data':[{'id':'f1','name':'Zoe'},"
			+ "{'id':'x9','name':'Xia'}]}},{'id':'g1','name':'Alpha'},{'name':'No Id'}]}";

	/**
	 * Joins full names in list order so that a whole ordering can be compared as one string.
	 */
	private static String names(List<UserModel> users) {
		List<String> names = new ArrayList<>();
		for (UserModel u : users) {
			names.add(u.mFullName);
		}
		return names.toString();
	}

	/**
	 * Inserts one record with the given direction, sender, group, recipient, read flag and state.
	 */
	private static void record(int type, String from, String fromGroup, String toFriend, String toGroup, boolean read, int state) {
		RecordModel r = new RecordModel();
		r.mRecordType = type;
		r.mFromFriendID = from;
		r.mFromGroupID = fromGroup;
		r.mToFriendID = toFriend;
		r.mToGroupID = toGroup;
		r.mHadRead = read;
		r.mState = state;
		RecordDao.getInstance().insert(r);
	}

	@Test
	public void storesParseSortAndSkipEntriesWithoutId() throws Exception {
		// Empty or null input gives null rather than an empty list.
		assertNull(FriendStore.getFriendList(""));
		assertNull(GroupStore.getGroupList(null));
		List<UserModel> friends = FriendStore.getFriendList(FRIENDS);
		// "No Id" is dropped and the rest sort without regard to case, so lowercase "amy" comes
		// before "Max".
		assertEquals("[amy, Max, Zoe]", names(friends));
		assertEquals(BaseModel.LOGO_TYPE_FEMALE, friends.get(0).mLogoType);
		// Max has no gender and gets the group logo type.
		assertEquals(BaseModel.LOGO_TYPE_GROUP, friends.get(1).mLogoType);
		assertEquals(BaseModel.LOGO_TYPE_MALE, friends.get(2).mLogoType);
		assertEquals("u1", friends.get(2).mLogoUrl);
		List<UserModel> groups = GroupStore.getGroupList(GROUPS);
		assertEquals("[Alpha, Zeta]", names(groups));
		// A group with no members gets an empty list, and members keep their JSON order, so Zoe
		// comes before Xia.
		assertEquals("[]", names(groups.get(0).mGroupFriendList));
		assertEquals("[Zoe, Xia]", names(groups.get(1).mGroupFriendList));
		assertEquals("i2", groups.get(1).mLogoUrl);
	}

	@Test
	public void daosStoreMembersAndCountUnreadFailuresAndUploads() throws Exception {
		UserModel me = new UserModel();
		me.mUserID = "me";
		MeDao.getInstance().insertOrUpdate(me);
		FriendDao.getInstance().insert(FriendStore.getFriendList(FRIENDS));
		GroupDao.getInstance().insert(GroupStore.getGroupList(GROUPS));
		// Per friend: amy (f2) has one unread plain receive, since her read one and the one
		// through g2 do not count; Max (f3) has an uploading send and a failed download; Zoe has
		// nothing.
		record(RecordModel.TYPE_RECEIVE, "f2", null, null, null, false, RecordModel.STATE_COMMON);
		record(RecordModel.TYPE_RECEIVE, "f2", null, null, null, true, RecordModel.STATE_COMMON);
		// This unread receive through g2 counts toward Zeta's number, as does the failed send to
		// g2, while g1's uploading send flags only Alpha.
		record(RecordModel.TYPE_RECEIVE, "f2", "g2", null, null, false, RecordModel.STATE_COMMON);
		record(RecordModel.TYPE_SEND, null, null, "f3", null, false, RecordModel.STATE_UPLOADING);
		record(RecordModel.TYPE_RECEIVE, "f3", null, null, null, true, RecordModel.STATE_DOWNLOAD_FAILURE);
		record(RecordModel.TYPE_SEND, null, null, null, "g2", false, RecordModel.STATE_UPLOAD_FAILURE);
		record(RecordModel.TYPE_SEND, null, null, null, "g1", false, RecordModel.STATE_UPLOADING);

		List<UserModel> friends = FriendDao.getInstance().getAll();
		assertEquals("[amy, Max, Zoe]", names(friends));
		// Each row is {messages, failed, uploading} for amy, Max and Zoe in sorted order.
		int[][] expected = { { 1, 0, 0 }, { 0, 1, 1 }, { 0, 0, 0 } };
		for (int i = 0; i < 3; i++) {
			UserModel f = friends.get(i);
			assertEquals(Arrays.toString(expected[i]), Arrays.toString(new int[] { f.mMessageNumber, f.mFailured ? 1 : 0, f.mUploading ? 1 : 0 }));
		}
		UserModel zeta = GroupDao.getInstance().getGroupByID("g2"), alpha = GroupDao.getInstance().getGroupByID("g1");
		assertEquals("[1, true, false, Zoe, Xia]", Arrays.asList(zeta.mMessageNumber, zeta.mFailured, zeta.mUploading,
				zeta.mGroupFriendList.get(0).mFullName, zeta.mGroupFriendList.get(1).mFullName).toString());
		assertEquals("[0, false, true]", Arrays.asList(alpha.mMessageNumber, alpha.mFailured, alpha.mUploading).toString());

		FriendDao.getInstance().deleteAll();
		GroupDao.getInstance().deleteAll();
		assertEquals(0, FriendDao.getInstance().getCount());
		// The login user lives apart from friends, so deleting friends leaves it in place.
		assertNotNull(MeDao.getInstance().getLoginUser());
		// Deleting groups also deletes their member rows.
		assertEquals(0, GroupFriendDao.getInstance().getAllByGroup("g2").size());
	}

	@Test
	public void favouritesAndRecentResolveGroupsAndContactsAndDropUnknownFriends() throws Exception {
		FriendDao.getInstance().insert(FriendStore.getFriendList(FRIENDS));
		GroupDao.getInstance().insert(GroupStore.getGroupList(GROUPS));
		FavoriteDao favorites = new FavoriteDao(app);
		RecentDao recent = new RecentDao(app);
		// Each entry is {id, user type, import type, name}: g1 is a group, "gone" is a friend id
		// missing from the friends table, and c7 is a contact named Pat.
		String[][] entries = { { "g1", "1", "10", null }, { "gone", "0", "10", null }, { "c7", "0", "11", "Pat" } };
		for (int i = 0; i < entries.length; i++) {
			FavoriteModel f = new FavoriteModel();
			RecentModel r = new RecentModel();
			f.mFavoriteID = r.mRecentID = entries[i][0];
			f.mUserType = r.mUserType = Integer.parseInt(entries[i][1]);
			f.mImportType = r.mImportType = Integer.parseInt(entries[i][2]);
			f.mUserName = r.mUserName = entries[i][3];
			// The access time is the index, so newest-first order is c7, gone, g1.
			f.mLastAccessTime = r.mLastAccessTime = i;
			favorites.insert(f);
			recent.insertOrUpdate(r);
		}
		List<FavoriteModel> favs = favorites.getAllByTimeDESC();
		// "gone" resolves to no friend and is left out, which leaves Pat (time 2) and then Alpha
		// (time 0).
		assertEquals("Pat Alpha", favs.get(0).mUserModel.mFullName + " " + favs.get(1).mUserModel.mFullName);
		assertEquals(2, favs.size());

		RecentModel again = new RecentModel();
		again.mRecentID = "g1";
		again.mUserType = 1;
		again.mImportType = 10;
		again.mLastAccessTime = 5;
		ConfigDao.getInstance().setShowRecentNumber(3);
		// With a limit of 3, reinserting g1 updates its row to time 5 instead of adding a fourth
		// row.
		recent.insertOrUpdate(again);
		assertEquals(3, recent.getCount());
		List<RecentModel> recents = recent.getAllByTimeDESC();
		// The count still includes "gone", but the list drops it, so Alpha (5) comes before Pat
		// (2).
		assertEquals("Alpha Pat", recents.get(0).mUserModel.mFullName + " " + recents.get(1).mUserModel.mFullName);
		assertEquals(2, recents.size());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void alphaComparatorPutsNullNamesFirstThenCollates() {
		UserModel noName = new UserModel(), amy = new UserModel();
		noName.mFullName = null;
		amy.mFullName = "amy";
		RecentModel bob = new RecentModel();
		bob.mUserModel = new UserModel();
		bob.mUserModel.mFullName = "Bob";
		FavoriteModel unknown = new FavoriteModel();
		// A favourite with no user model sorts as a nameless entry, and "amy" before "Bob" shows
		// that case is ignored.
		List<Object> list = new ArrayList<>(Arrays.asList(bob, amy, unknown, noName));
		Collections.sort(list, new AlphaComparator());
		Object[] expected = { noName, unknown, amy, bob };
		for (int i = 0; i < 4; i++) {
			assertSame(expected[i], list.get(i));
		}
	}
}
