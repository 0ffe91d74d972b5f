/*
 * Signs in, opens the friends and groups tabs of MainActivity, and checks the lists built from the
 * fetched account data and what FriendDao and GroupDao stored. The friend test seeds RecordDao
 * first, so one friend's row shows an unread count and another's a failure mark. It also registers
 * Carlos, whose UUID must reach his stored friend row.
 */
package com.telratia.itzme;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import com.telratia.itzme.data.ItzmeSession;
import com.telratia.itzme.data.dao.FriendDao;
import com.telratia.itzme.data.dao.GroupDao;
import com.telratia.itzme.data.dao.RecordDao;
import com.telratia.itzme.data.model.RecordModel;
import com.telratia.itzme.data.model.UserModel;
import com.telratia.itzme.ui.MainActivity;

public class FriendsGroupsTest extends AppTestBase {
	/**
	 * Carlos and Dana are the second and third rows of the friend list.
	 */
	static final String CARLOS = "100000000000003", DANA = "100000000000004";

	/**
	 * Rows are ListView children, so only rows already drawn can be read this way.
	 */
	private static View row(ListView list, int row, int id) {
		return list.getChildAt(row).findViewById(id);
	}

	private static String title(ListView list, int row) {
		return ((TextView) row(list, row, R.id.item_title)).getText().toString();
	}

	@Test
	public void friendsFetchedStoredAndListedWithUnreadCountsFailureMarksAndUuids() throws Exception {
		UserModel carlos = new UserModel();
		carlos.mUserID = CARLOS;
		// The registration answer is JSON whose uuid must later appear on Carlos's stored friend.
		String uuid = new JSONObject(ItzmeSession.registerFacebook(app, carlos)).getString("uuid");
		RecordModel unread = new RecordModel();
		unread.mRecordType = RecordModel.TYPE_RECEIVE;
		unread.mFromFriendID = CARLOS;
		// Dana's message is already read, so she gets no count, but its download-failure state
		// shows the failure mark.
		RecordModel failed = new RecordModel();
		failed.mRecordType = RecordModel.TYPE_RECEIVE;
		failed.mHadRead = true;
		failed.mFromFriendID = DANA;
		failed.mState = RecordModel.STATE_DOWNLOAD_FAILURE;
		RecordDao.getInstance().insert(unread);
		RecordDao.getInstance().insert(failed);

		MainActivity main = startSignedIn();
		main.findViewById(R.id.item_tab_3).performClick();
		ListView list = main.findViewById(R.id.item_list_friend);
		// Waits until at least four rows are drawn and the friend fetch has stored Carlos's UUID.
		// The adapter itself holds all seven friends.
		waitFor(() -> list.getChildCount() >= 4 && uuid.equals(FriendDao.getInstance().getFriendByID(CARLOS).mUUID));
		assertEquals(7, list.getAdapter().getCount());
		assertEquals("Bella Chen", title(list, 0));
		assertEquals("Carlos Diaz", title(list, 1));
		assertEquals("Dana Whitfield", title(list, 2));
		// Bella has no messages, so her count stays invisible. Carlos's one unread message shows
		// as 1.
		assertEquals(View.INVISIBLE, row(list, 0, R.id.item_number).getVisibility());
		assertEquals(View.VISIBLE, row(list, 1, R.id.item_number).getVisibility());
		assertEquals("1", ((TextView) row(list, 1, R.id.item_number)).getText().toString());
		assertEquals(View.INVISIBLE, row(list, 1, R.id.item_upload_failure).getVisibility());
		assertEquals(View.VISIBLE, row(list, 2, R.id.item_upload_failure).getVisibility());
	}

	@Test
	public void groupsFetchedStoredAndListedWithMembers() throws Exception {
		MainActivity main = startSignedIn();
		main.findViewById(R.id.item_tab_4).performClick();
		ListView list = main.findViewById(R.id.item_list_group);
		// Both groups are drawn once two children exist.
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("Book Readers", title(list, 0));
		assertEquals("Hiking Club", title(list, 1));
		List<String> members = new ArrayList<>();
		// The stored group keeps its members with their full names, in the order asserted below.
		for (UserModel m : GroupDao.getInstance().getGroupByID("200000000000001").mGroupFriendList) {
			members.add(m.mFullName);
		}
		assertEquals("[Alex Morgan, Bella Chen, Carlos Diaz, Ethan Brooks, Ivan Sokolov]", members.toString());
	}
}
