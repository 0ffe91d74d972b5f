/*
 * Runs the main screen: four tabs (favorites, recent, friends, groups) whose lists are filled from
 * local DAOs, from Graph API requests and, for friends, from phonebook data. Background threads
 * and request callbacks replace or refill the shared list fields, then post MSG_* codes to
 * mHandler; on the main thread mHandler re-points the matching adapter at the current list and
 * redraws it. onCreate builds the views and adapters, picks the first tab, registers the refresh
 * receiver, starts the two search threads and requests "me"; a parsed reply to that request
 * triggers loadAllData. Typing in a query box hands the latest text to a SearchThread, which
 * queries the DAO or phone data and posts a refresh. Tapping a row opens TalkingActivity, except
 * phonebook rows, which first open a NumberPickerUI whose callback opens it.
 */
package com.telratia.itzme.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.telratia.itzme.R;
import com.telratia.itzme.data.ItzmeSession;
import com.telratia.itzme.data.dao.ConfigDao;
import com.telratia.itzme.data.dao.FavoriteDao;
import com.telratia.itzme.data.dao.FriendDao;
import com.telratia.itzme.data.dao.GroupDao;
import com.telratia.itzme.data.dao.MeDao;
import com.telratia.itzme.data.dao.RecentDao;
import com.telratia.itzme.data.model.FavoriteModel;
import com.telratia.itzme.data.model.RecentModel;
import com.telratia.itzme.data.model.UserModel;
import com.telratia.itzme.data.store.FriendStore;
import com.telratia.itzme.data.store.GroupStore;
import com.telratia.itzme.data.store.UserStore;
import com.telratia.itzme.service.DefaultRequestListener;
import com.telratia.itzme.service.FacebookSession;
import com.telratia.itzme.service.ImageLoaderService;
import com.telratia.itzme.service.InviteManager;
import com.telratia.itzme.service.Mp3Recorder;
import com.telratia.itzme.ui.adapter.FavoriteAdapter;
import com.telratia.itzme.ui.adapter.FriendAdapter;
import com.telratia.itzme.ui.adapter.GroupAdapter;
import com.telratia.itzme.ui.adapter.RecentAdapter;
import com.telratia.itzme.ui.view.DragAndDropListView;
import com.telratia.itzme.util.MySharePref;
import com.telratia.itzme.util.NotificationHelper;
import com.facebook.Settings;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the tab icons and clear icons, as the item click listener for all
 * five lists, and as the NumberPickerUI callback for phonebook contacts.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        NumberPickerUI.NumberPickerUIListener {
    // Load tutorial
    SharedPreferences prefs = null;
    /**
     * Looked up and shown only on a launch where the "firstrun" preference is still true; it stays
     * null on other launches.
     */
    private ImageView tutorial;
    /**
     * Fragment tag used when showing the phone number picker dialog.
     */
    private static final String NUMBER_PICKER = "NUMBER_PICKER";
    private ImageView mFavoriteTab;

    private ImageView mRecentTab;
    private ImageView mFriendsTab;
    private ImageView mGroupsTab;
    Button fb_friend_btn;
    Button phone_friend_btn;

    private ImageView mUserTipsImage;

    private DragAndDropListView mFavoriteListView;
    private FavoriteAdapter mFavoriteAdapter;
    private ListView mRecentListView;
    private RecentAdapter mRecentAdapter;

    private LinearLayout mFriendLayout;
    private EditText mQueryFriendText;
    private ImageView mClearQueryFriendImage;
    private ListView mFriendListView;
    private FriendAdapter mFriendAdapter;
    /**
     * A second FriendAdapter instance that backs MPhoneList; its list takes the place of the
     * Facebook friend list when the phone button is selected.
     */
    private FriendAdapter mPhoneAdapter;
    private LinearLayout mGroupLayout;

    private EditText mQueryGroupText;
    private ImageView mClearQueryGroupImage;
    private ListView mGroupListView;
    private ListView mPhoneListView;
    private GroupAdapter mGroupAdapter;

    /**
     * Loading indicators. The loaders and search code hide them through MSG_HIDE_* messages or
     * direct calls; the button and lifecycle code show them while a list is still empty.
     */
    private LinearLayout mFriendProgressBar;
    private LinearLayout mPhoneProgressBar;
    private LinearLayout mGroupProgressBar;

    private Facebook mFacebook;
    private AsyncFacebookRunner mAsyncRunner;

    /**
     * Loaders and search threads replace these fields, not just their contents. mHandler therefore
     * calls setDataList before every notifyDataSetChanged, so the adapter always reads the current
     * list object.
     */
    private List<FavoriteModel> mFavoriteList = new ArrayList<FavoriteModel>();
    private List<RecentModel> mRecentList = new ArrayList<RecentModel>();
    private List<UserModel> mFriendList = new ArrayList<UserModel>();
    private List<UserModel> mGroupList = new ArrayList<UserModel>();

    private FavoriteDao mFavoriteDao;
    private RecentDao mRecentDao;
    private FriendDao mFriendDao;
    private GroupDao mGroupDao;

    private ImageLoaderService mImageLoaderService;
    private Mp3Recorder mRecorder;
    private InviteManager mInviteManager;

    /**
     * Holds the EXTRA_TO_* value of the visible tab, or -1 before the first setCurrentTab. The
     * options menu and onItemClick read it to detect the favorites tab.
     */
    private int mCurrentPageIndex = -1;
    /**
     * True only during the setCurrentTab call in onCreate. This keeps that call from loading
     * favorites or recents on the main thread before the initial data load.
     */
    private boolean mFirstInit = true;

    /**
     * Codes that mHandler switches on. Every value must differ from the others, including the
     * public 0–5 and 10.
     */
    private static final int MSG_REFRESH_LIST = 6;
    private static final int MSG_SEARCH_FRIEND = 7;
    private static final int MSG_SEARCH_GROUP = 8;
    public static final int MSG_FRIEND_LIST_REFRESH = 0;
    public static final int MSG_GROUP_LIST_REFRESH = 1;
    public static final int MSG_RECENT_LIST_REFRESH = 2;
    public static final int MSG_FAVORITE_LIST_REFRESH = 3;
    public static final int MSG_HIDE_FRIEND_PROGRESS_BAR = 4;
    public static final int MSG_HIDE_GROUP_PROGRESS_BAR = 5;
    public static final int MSG_PHONE_LIST_REFRESH = 10;

    /**
     * Intent extra that picks the starting tab. Its values 0–3 are the same indices that
     * setCurrentTab and mCurrentPageIndex use.
     */
    public static final String EXTRA_TO_WHICH_VIEW = "extra_to_which_view";
    public static final int EXTRA_TO_FAVORITE_VIEW = 0;
    public static final int EXTRA_TO_RECENT_VIEW = 1;
    public static final int EXTRA_TO_FRIEND_VIEW = 2;
    public static final int EXTRA_TO_GROUP_VIEW = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_main);
        fb_friend_btn = (Button) findViewById(R.id.fb_btn);
        phone_friend_btn = (Button) findViewById(R.id.phone_btn);
        // The same Facebook instance backs mAsyncRunner, which is created further down.
        mFacebook = FacebookSession.getFacebook();
        mFavoriteDao = new FavoriteDao(this);
        mRecentDao = new RecentDao(this);
        mFriendDao = FriendDao.getInstance();
        mGroupDao = GroupDao.getInstance();
        mImageLoaderService = new ImageLoaderService();
        mRecorder = Mp3Recorder.getInstance();
        mInviteManager = new InviteManager(MainActivity.this);

        mFavoriteTab = (ImageView) findViewById(R.id.item_tab_1);
        mFavoriteTab.setOnClickListener(this);
        mRecentTab = (ImageView) findViewById(R.id.item_tab_2);
        mRecentTab.setOnClickListener(this);
        mFriendsTab = (ImageView) findViewById(R.id.item_tab_3);
        mFriendsTab.setOnClickListener(this);
        mGroupsTab = (ImageView) findViewById(R.id.item_tab_4);
        mGroupsTab.setOnClickListener(this);

        mFavoriteListView = (DragAndDropListView) this.findViewById(R.id.item_list_favorite);
        // Each adapter gets the list object current at this moment; later replacements reach the
        // adapter only through setDataList in mHandler.
        mFavoriteAdapter = new FavoriteAdapter(MainActivity.this, mFavoriteList, mFavoriteListView, mRecorder,
                mImageLoaderService);

        mFavoriteListView.setAdapter(mFavoriteAdapter);
        mFavoriteListView.setOnItemClickListener(this);
        mRecentListView = (ListView) this.findViewById(R.id.item_list_recent);
        mRecentAdapter = new RecentAdapter(MainActivity.this, mRecentList, mRecentListView, mRecorder,
                mImageLoaderService);
        mRecentListView.setAdapter(mRecentAdapter);
        mRecentListView.setOnItemClickListener(this);

        mFriendLayout = (LinearLayout) findViewById(R.id.item_friend_layout);
        mQueryFriendText = (EditText) this.findViewById(R.id.item_query_friend_text);
        mQueryFriendText.addTextChangedListener(mFriendQueryWatcher);
        mClearQueryFriendImage = (ImageView) this.findViewById(R.id.item_clear_query_friend);
        mClearQueryFriendImage.setOnClickListener(this);
        mFriendListView = (ListView) this.findViewById(R.id.item_list_friend);
        mFriendAdapter = new FriendAdapter(MainActivity.this, mFriendList, mFriendListView, mRecorder,
                mImageLoaderService);
        mFriendListView.setAdapter(mFriendAdapter);
        mFriendListView.setOnItemClickListener(this);

        mPhoneListView = (ListView) this.findViewById(R.id.item_list_phone);
        // MPhoneList is a field declared further down. Instance field initializers run before
        // onCreate, so it is already a non-null empty list here.
        mPhoneAdapter = new FriendAdapter(MainActivity.this, MPhoneList, mPhoneListView, mRecorder,
                mImageLoaderService);
        mPhoneListView.setAdapter(mPhoneAdapter);
        mPhoneListView.setOnItemClickListener(this);

        mGroupLayout = (LinearLayout) findViewById(R.id.item_group_layout);
        mQueryGroupText = (EditText) this.findViewById(R.id.item_query_group_text);
        mQueryGroupText.addTextChangedListener(mGroupQueryWatcher);
        mClearQueryGroupImage = (ImageView) this.findViewById(R.id.item_clear_query_group);
        mClearQueryGroupImage.setOnClickListener(this);
        mGroupListView = (ListView) this.findViewById(R.id.item_list_group);
        mGroupAdapter = new GroupAdapter(MainActivity.this, mGroupList, mGroupListView, mRecorder,
                mImageLoaderService);
        mGroupListView.setAdapter(mGroupAdapter);
        mGroupListView.setOnItemClickListener(this);

        mFriendProgressBar = (LinearLayout) findViewById(R.id.layout_friend_progress);
        mPhoneProgressBar = (LinearLayout) findViewById(R.id.layout_phone_progress);
        mGroupProgressBar = (LinearLayout) findViewById(R.id.layout_group_progress);

        mAsyncRunner = new AsyncFacebookRunner(mFacebook);

        // -1 means the launching intent carried no tab extra.
        int whichView = getIntent().getIntExtra(EXTRA_TO_WHICH_VIEW, -1);

        // A pending "go to friends" flag overrides any extra. Clearing it right away makes it
        // apply to one launch only.
        if (ConfigDao.getInstance().isNeedToGotoFriendScreen()) {
            whichView = EXTRA_TO_FRIEND_VIEW;
            ConfigDao.getInstance().setNeedToGotoFriendScreen(false);
        } else if (whichView == -1) {
            if (mRecentDao.getCount() != 0) {
                whichView = EXTRA_TO_RECENT_VIEW;
            } else if (mFavoriteDao.getCount() != 0) {
                whichView = EXTRA_TO_FAVORITE_VIEW;
            } else if (mFriendDao.getCount() != 0) {
                whichView = EXTRA_TO_FRIEND_VIEW;
            } else {
                whichView = EXTRA_TO_GROUP_VIEW;
            }
        }
        // mFirstInit is still true here, so the favorite and recent cases skip their load. Their
        // data arrives later through MSG_REFRESH_LIST in onResume and through loadAllData.
        setCurrentTab(whichView);
        mFirstInit = false;

        // Registered once per activity instance and unregistered in onDestroy.
        registerReceiver(mRefreshUIReceiver, new IntentFilter("com.telratia.itzme.ACTION_REFRESH_UI"));
        NotificationHelper.getInstance().cancelNotification(NotificationHelper.NOTIFICATION_NEW_RECORD);

        // The search threads are started once here and ended in onDestroy; a Java Thread cannot be
        // started a second time.
        mFriendSearchingThread.start();
        mGroupSearchingThread.start();

        // A parsed reply to this request is what starts loadAllData.
        loadUserInfo();
        registerToServer();
        prefs = getSharedPreferences("itzme_v2", MODE_PRIVATE);
        // The default of true shows the tutorial overlay on the first launch. The flag is
        // committed false at once, so later launches skip the overlay even if the user never
        // tapped it.
        if (prefs.getBoolean("firstrun", true)) {
            tutorial = (ImageView) findViewById(R.id.tutorial);
            tutorial.setVisibility(View.VISIBLE);
            tutorial.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    tutorial.setVisibility(View.GONE);
                }
            });
            // set first run to false
            prefs.edit().putBoolean("firstrun", false).commit();

        }
    }

    @Override
    protected void onStart() {
        // Registered in onStart and unregistered in onStop, so invite broadcasts are handled only
        // while the activity is visible.
        registerReceiver(mInviteReceiver, new IntentFilter("com.telratia.itzme.ACTION_INVITE"));
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
        // The selected button uses this color as its background with white text; the other button
        // swaps the two.
        final int tabColor = getResources().getColor(R.color.seek_bar_progress);
        fb_friend_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPhoneListView.setVisibility(View.GONE);
                mFriendListView.setVisibility(View.VISIBLE);
                fb_friend_btn.setBackgroundColor(tabColor);
                fb_friend_btn.setTextColor(Color.WHITE);
                phone_friend_btn.setBackgroundColor(Color.WHITE);
                phone_friend_btn.setTextColor(tabColor);
                mFriendProgressBar.setVisibility(View.GONE);
                mPhoneProgressBar.setVisibility(View.GONE);
                mGroupProgressBar.setVisibility(View.GONE);
                // The spinner shows only when the list is empty and no query is typed. An empty
                // search result therefore does not look like loading.
                if (mFriendList.size() == 0 && mQueryFriendText.getText().toString().length() == 0) {
                    mFriendProgressBar.setVisibility(View.VISIBLE);
                }

            }

        });
        phone_friend_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mFriendListView.setVisibility(View.GONE);
                mPhoneListView.setVisibility(View.VISIBLE);
                phone_friend_btn.setBackgroundColor(tabColor);
                phone_friend_btn.setTextColor(Color.WHITE);
                fb_friend_btn.setBackgroundColor(Color.WHITE);
                fb_friend_btn.setTextColor(tabColor);
                mFriendProgressBar.setVisibility(View.GONE);
                mPhoneProgressBar.setVisibility(View.GONE);
                mGroupProgressBar.setVisibility(View.GONE);
                if (MPhoneList.size() == 0 && mQueryFriendText.getText().toString().length() == 0) {

                    mPhoneProgressBar.setVisibility(View.VISIBLE);
                }
                // Selecting the phonebook tab without a registered phone number opens the
                // registration screen on top.
                if (!MySharePref.isUserRegistered(MainActivity.this)) {
                    Intent i = new Intent(MainActivity.this, UserPhoneRegisterActivity.class);
                    startActivity(i);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads every list on a background thread each time the activity resumes.
        mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
        // Gets the recorder again, because onPause sets the field to null.
        mRecorder = Mp3Recorder.getInstance();
        Settings.publishInstallAsync(this, getResources().getString(R.string.FBID));
        sendBroadcast(new Intent("com.telratia.itzme.ACTION_START_TO_DOWNLOAD"));
        if (mFriendListView.getVisibility() == View.VISIBLE && mFriendList.size() == 0) {
            mFriendProgressBar.setVisibility(View.VISIBLE);
        } else {
            mFriendProgressBar.setVisibility(View.GONE);
        }
        // An unregistered user cannot stay on the phonebook list; the Facebook list and button
        // styling are restored.
        if (!MySharePref.isUserRegistered(MainActivity.this)) {
            final int tabColor = getResources().getColor(R.color.seek_bar_progress);
            mPhoneListView.setVisibility(View.GONE);
            mFriendListView.setVisibility(View.VISIBLE);
            fb_friend_btn.setBackgroundColor(tabColor);
            fb_friend_btn.setTextColor(Color.WHITE);
            phone_friend_btn.setBackgroundColor(Color.WHITE);
            phone_friend_btn.setTextColor(tabColor);
            mPhoneProgressBar.setVisibility(View.GONE);
            mGroupProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        // A recording in progress is stopped when the activity leaves the foreground. The null
        // reference that follows is why onItemClick and setCurrentTab test mRecorder for null.
        if (mRecorder.isRecording()) {
            mRecorder.stop();
        }
        mRecorder = null;
        super.onPause();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(mInviteReceiver);
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mRefreshUIReceiver);
        mImageLoaderService.onDestroy();
        // finish() lets each search thread leave its loop; a doNext already running completes
        // first.
        mFriendSearchingThread.finish();
        mGroupSearchingThread.finish();
    }

    /**
     * Sends the Graph "me" request with an explicit field list; the reply goes to
     * mUserInfoListener.
     */
    private void loadUserInfo() {
        Bundle bundle = new Bundle();
        bundle.putString("fields", "id, email, name, picture, gender, first_name, last_name, username");

        mAsyncRunner.request("me", bundle, mUserInfoListener);
    }

    /**
     * The four loaders run in order on one new thread. An exception in any step skips the steps
     * after it.
     */
    private void loadAllData() {
        new Thread() {
            public void run() {
                try {
                    loadRecentData();
                    loadFavoriteData();
                    loadFriendData();
                    loadGroupData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Parses the "me" reply. When no user can be parsed, the first-run registration and data
     * loading are both skipped.
     */
    private AsyncFacebookRunner.RequestListener mUserInfoListener = new DefaultRequestListener() {
        public void onComplete(String response, Object state) {
            try {
                UserModel loginUser = UserStore.getUserModel(response);
                if (loginUser != null) {
                    // Attaches the stored push registration id to the parsed user before the user
                    // is sent to the server.
                    loginUser.mPushToken = ConfigDao.getInstance().getRegistrationId();
                    FacebookSession.getLoginUserModel();
                    loadUserIcon();

                    try{
                        // The Facebook user is sent to the server until a reply reports success;
                        // the "firstrunFB" flag is cleared only then.
                        if (prefs.getBoolean("firstrunFB", true)) {
                            /*
                             * register the facebook user with the server once
                             */

                            try{
                                // Looper.prepare throws when the thread already has a looper.
                                // Ignoring that exception lets later callbacks on the same thread
                                // carry on.
                                Looper.prepare();
                            }catch(Exception e){

                            }
                            String resp = ItzmeSession.registerFacebook(MainActivity.this, loginUser);
                            try {
                                JSONObject jobj = new JSONObject(resp);
                                // Only a "result" of "success" stores the returned uuid and clears
                                // the flag. Any other reply, or one that is not JSON, leaves the
                                // flag set, so the next launch tries again.
                                if(jobj.optString("result").equalsIgnoreCase("success")){
                                    String uuid = jobj.optString("uuid");
                                    ConfigDao.getInstance().setUUID(uuid);
                                    prefs.edit().putBoolean("firstrunFB", false).commit();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                    catch(Exception e){

                    }

                    // Runs whether or not registration succeeded, as long as the user was parsed.
                    loadAllData();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    };

    private void registerToServer() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    try{
                        Looper.prepare();
                    }catch(Exception e){

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

        };
        task.execute();
    }

    /**
     * Replaces the list with the DAO's getAllByTimeDESC result and posts a refresh, so the adapter
     * switches to it on the main thread. It is called from background threads and from
     * setCurrentTab on the main thread.
     */
    private void loadFavoriteData() {
        synchronized (mFavoriteList) {
            mFavoriteList = mFavoriteDao.getAllByTimeDESC();
            mHandler.sendEmptyMessage(MSG_FAVORITE_LIST_REFRESH);
        }
    }

    /**
     * Same pattern as loadFavoriteData, for recent entries.
     */
    private void loadRecentData() {
        synchronized (mRecentList) {
            mRecentList = mRecentDao.getAllByTimeDESC();
            mHandler.sendEmptyMessage(MSG_RECENT_LIST_REFRESH);
        }
    }

    /**
     * DAO snapshot that loadFriendDataFromCache hands to its main-thread runnable.
     */
    List<UserModel> friendList = new ArrayList<UserModel>();

    /**
     * The DAO is read on the calling thread; mFriendList itself is cleared and refilled in place
     * on the main thread.
     */
    private void loadFriendDataFromCache() {
        friendList = mFriendDao.getAll();
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                mFriendList.clear();
                // mHandler runs on the main looper, so both queued refreshes are handled after
                // this runnable returns. Each one therefore sees the refilled list.
                mHandler.sendEmptyMessage(MSG_FRIEND_LIST_REFRESH);
                synchronized (mFriendList) {
                    mFriendList.addAll(friendList);
                    // The spinner is hidden only when the cache had friends. Otherwise it stays
                    // until the Graph reply or an error arrives.
                    if (mFriendList.size() != 0) {
                        mHandler.sendEmptyMessage(MSG_HIDE_FRIEND_PROGRESS_BAR);
                    }
                    mHandler.sendEmptyMessage(MSG_FRIEND_LIST_REFRESH);

                }
            }
        });
    }

    /**
     * Shows cached friends first, but only when nothing is displayed yet. It then requests
     * "me/friends"; mFriendsListener handles the reply.
     */
    private void loadFriendData() {
        if (mFriendList.size() == 0) {
            loadFriendDataFromCache();
        }
        Bundle bundle = new Bundle();
        bundle.putString("fields", "id, name, picture, gender");
        mAsyncRunner.request("me/friends", bundle, mFriendsListener);
    }

    /**
     * Phonebook contacts shown by mPhoneAdapter. LoadPhoneFriends refills it in place; the friend
     * search thread replaces it.
     */
    List<UserModel> MPhoneList = new ArrayList<UserModel>();

    /**
     * Does nothing for users without a registered phone number. Otherwise it empties the list and
     * shows the spinner, reads contacts through FriendStore.loadphoneData on the calling thread,
     * and swaps them in on the main thread.
     */
    private void LoadPhoneFriends() {
        if (MySharePref.isUserRegistered(MainActivity.this)) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    MPhoneList.clear();
                    mHandler.sendEmptyMessage(MSG_PHONE_LIST_REFRESH);
                    if (mPhoneListView.getVisibility() == View.VISIBLE) {

                        mPhoneProgressBar.setVisibility(View.VISIBLE);
                    }
                }
            });
            synchronized (MPhoneList) {
                if (MPhoneList.size() == 0) {
                    final List<UserModel> temp = FriendStore.loadphoneData(MainActivity.this);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                                MPhoneList.clear();
                                MPhoneList.addAll(temp);
                                mPhoneProgressBar.setVisibility(View.GONE);

                        }
                    });
                    // When called from a background thread, the runnable above and this message go
                    // into the main queue in that order. The adapter refresh therefore runs after
                    // the list is filled.
                    mHandler.sendEmptyMessage(MSG_PHONE_LIST_REFRESH);
                }
            }
        }
    }

    /**
     * Every failure path hides the friend spinner and redraws with whatever list is current, so
     * the screen does not wait forever.
     */
    private AsyncFacebookRunner.RequestListener mFriendsListener = new DefaultRequestListener() {
        public void onFacebookError(FacebookError e, Object state) {
            mHandler.sendEmptyMessage(MSG_HIDE_FRIEND_PROGRESS_BAR);
            mHandler.sendEmptyMessage(MSG_FRIEND_LIST_REFRESH);
        }

        public void onMalformedURLException(MalformedURLException e, Object state) {
            mHandler.sendEmptyMessage(MSG_HIDE_FRIEND_PROGRESS_BAR);
            mHandler.sendEmptyMessage(MSG_FRIEND_LIST_REFRESH);
        }

        public void onIOException(IOException e, Object state) {
            mHandler.sendEmptyMessage(MSG_HIDE_FRIEND_PROGRESS_BAR);
            mHandler.sendEmptyMessage(MSG_FRIEND_LIST_REFRESH);
        }

        @Override
        public void onComplete(String response, Object state) {
            try {
                // The parsed reply replaces the whole friend table. The list is then reloaded from
                // the DAO, so the screen shows what was stored.
                List<UserModel> temp = FriendStore.getFriendList(response);
                mFriendDao.deleteAll();
                mFriendDao.insert(temp);
                
                mHandler.sendEmptyMessage(MSG_HIDE_FRIEND_PROGRESS_BAR);
                loadFriendDataFromCache();

                // The server check of which friends already have an account runs while
                // "ReportFriends" is true. The flag is cleared after a reply parses, whether or
                // not it matched anyone.
                if(prefs.getBoolean("ReportFriends", true)){
                    /*
                     * check friends
                     */
                    String token = ConfigDao.getInstance().getAccessToken();
                    UserModel model = MeDao.getInstance().getLoginUser();
                    String contacts = "";
                    // Builds a comma-separated id list and trims the trailing comma. Example: ids
                    // 1, 2, 3 give "1,2,3," and then "1,2,3". With no friends the string stays
                    // empty.
                    for (UserModel f : temp) {
                        contacts = contacts + f.mUserID + ",";
                    }
                    if (!TextUtils.isEmpty(contacts)) {
                        contacts = contacts.substring(0, contacts.length() - 1);
                    }
                    try {
                        // Same guard as in mUserInfoListener: an exception from preparing a second
                        // looper is ignored.
                        Looper.prepare();
                    } catch (Exception e) {

                    }
                    String result = ItzmeSession.checkFacebookFriends(MainActivity.this, model.mUserID, token, contacts);
                    org.json.JSONObject object = new org.json.JSONObject(result);
                    if (object != null) {
                        object.optString("result");
                        // getJSONArray throws when "exist" is missing. The outer catch then skips
                        // clearing the flag, so the check runs again on the next friend reply.
                        JSONArray exist = object.getJSONArray("exist");
                        if (exist != null && exist.length() > 0) {
                            for (int i = 0; i < exist.length(); i++) {
                                JSONObject obj = exist.getJSONObject(i);
                                String uuId = obj.optString("uuid");
                                String fbId = obj.optString("fbid");
                                // Each reported fbid is matched against every parsed friend's
                                // mUserID, ignoring case. A match gets the server uuid, which is
                                // written back through updateUuId.
                                for (UserModel userModel : temp) {
                                    if (userModel.mUserID.equalsIgnoreCase(fbId)) {
                                        userModel.mUUID = uuId;
                                        FriendDao.getInstance().updateUuId(userModel);
                                    }
                                }
                            }
                        }
                    }
                    prefs.edit().putBoolean("ReportFriends", false).commit();
                    runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            mFriendProgressBar.setVisibility(View.GONE);
                        }
                    });
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Replaces mGroupList with the DAO contents. The spinner is hidden only when groups were
     * found.
     */
    private void loadGroupDataFromCache() {
        List<UserModel> groupList = mGroupDao.getAll();
        synchronized (mGroupList) {
            mGroupList = groupList;
            if (mGroupList.size() != 0) {
                mHandler.sendEmptyMessage(MSG_HIDE_GROUP_PROGRESS_BAR);
            }
            mHandler.sendEmptyMessage(MSG_GROUP_LIST_REFRESH);
        }
    }

    /**
     * Unlike the friend loader, this always shows the cache first, then requests "me/groups" for
     * mGroupsListener.
     */
    private void loadGroupData() {
        loadGroupDataFromCache();
        Bundle bundle = new Bundle();
        bundle.putString("fields", "id, name, icon, members");
        mAsyncRunner.request("me/groups", bundle, mGroupsListener);
    }

    /**
     * Failures hide the group spinner and redraw with the current list, matching the friend
     * listener.
     */
    private AsyncFacebookRunner.RequestListener mGroupsListener = new DefaultRequestListener() {
        public void onFacebookError(FacebookError e, Object state) {
            mHandler.sendEmptyMessage(MSG_HIDE_GROUP_PROGRESS_BAR);
            mHandler.sendEmptyMessage(MSG_GROUP_LIST_REFRESH);
        }

        public void onMalformedURLException(MalformedURLException e, Object state) {
            mHandler.sendEmptyMessage(MSG_HIDE_GROUP_PROGRESS_BAR);
            mHandler.sendEmptyMessage(MSG_GROUP_LIST_REFRESH);
        }

        public void onIOException(IOException e, Object state) {
            mHandler.sendEmptyMessage(MSG_HIDE_GROUP_PROGRESS_BAR);
            mHandler.sendEmptyMessage(MSG_GROUP_LIST_REFRESH);
        }

        @Override
        public void onComplete(String response, Object state) {
            try {
                synchronized (mGroupList) {
                    // The parsed list becomes both the displayed list and the full new contents of
                    // the group table.
                    mGroupList = GroupStore.getGroupList(response);
                    mGroupDao.deleteAll();
                    mGroupDao.insert(mGroupList);
                    mHandler.sendEmptyMessage(MSG_HIDE_GROUP_PROGRESS_BAR);
                    mHandler.sendEmptyMessage(MSG_GROUP_LIST_REFRESH);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.item_tab_1:
            setCurrentTab(EXTRA_TO_FAVORITE_VIEW);
            break;
        case R.id.item_tab_2:
            setCurrentTab(EXTRA_TO_RECENT_VIEW);
            break;
        case R.id.item_tab_3:
            setCurrentTab(EXTRA_TO_FRIEND_VIEW);
            break;
        case R.id.item_tab_4:
            setCurrentTab(EXTRA_TO_GROUP_VIEW);
            break;
        case R.id.item_clear_query_friend:
            // Clearing the text fires mFriendQueryWatcher, which queues an empty search. The extra
            // cache reload runs on its own thread because loadFriendDataFromCache reads the DAO on
            // its calling thread.
            mQueryFriendText.setText("");
            new Thread() {
                public void run() {
                    loadFriendDataFromCache();
                }
            }.start();
            break;
        case R.id.item_clear_query_group:
            // The group cache is read here on the main thread, and the cleared text also queues an
            // empty group search.
            mQueryGroupText.setText("");
            loadGroupDataFromCache();
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on every prepare. Item 0 (reorder or done, depending on the favorite
        // adapter's state) appears only on the favorites tab; item 1 always opens settings.
        menu.clear();
        if (mCurrentPageIndex == EXTRA_TO_FAVORITE_VIEW) {
            if (mFavoriteAdapter.isReording()) {
                menu.add(Menu.NONE, 0, 0, R.string.done);
            } else {
                menu.add(Menu.NONE, 0, 0, R.string.reorder);
            }
        }
        menu.add(Menu.NONE, 1, 1, R.string.more);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item ids match those added in onPrepareOptionsMenu; item 0 toggles favorite reordering.
        switch (item.getItemId()) {
        case 0:
            if (mCurrentPageIndex == EXTRA_TO_FAVORITE_VIEW) {
                if (mFavoriteAdapter.isReording()) {
                    mFavoriteAdapter.stopReorder();
                } else {
                    mFavoriteAdapter.startReorder();
                }
            }
            break;
        case 1:
            Intent intent = new Intent(MainActivity.this, SettingActivity.class);
            startActivity(intent);
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are ignored while recording, and on the favorites tab while reordering.
        if (mRecorder != null && mRecorder.isRecording()) {
            return;
        }
        if (mCurrentPageIndex == EXTRA_TO_FAVORITE_VIEW) {
            if (mFavoriteAdapter.isReording()) {
                return;
            }
        }
        UserModel user = null;
        // The list is found by comparing the parent view's id. position indexes whichever list
        // object the field holds at tap time.
        if (parent.getId() == mFriendListView.getId()) {
            user = mFriendList.get(position);
            // The import type, and for groups the user type, is written onto the shared model
            // before the extras are copied from it.
            user.mImportType = UserModel.USER_IMPORT_FACEBOOK;
        } else if (parent.getId()==mPhoneListView.getId()){
               user = MPhoneList.get(position);
               user.mImportType = UserModel.USER_IMPORT_PHONEBOOK;
               // Phonebook contacts may have several numbers, so the picker opens and
               // onNumberSelected starts the conversation.
               showPhoneSelectionDialog(user);
               return;

        } else if (parent.getId() == mGroupListView.getId()) {
            user = mGroupList.get(position);
            user.mImportType = UserModel.USER_IMPORT_FACEBOOK;
            user.mUserType = UserModel.USER_TYPE_GROUP;
        } else if (parent.getId() == mRecentListView.getId()) {
            RecentModel model = mRecentList.get(position);
            user = model.mUserModel;
        } else if (parent.getId() == mFavoriteListView.getId()) {
            FavoriteModel model = mFavoriteList.get(position);
            user = model.mUserModel;
        }
        // These extra keys are what TalkingActivity reads.
        Intent intent = new Intent(MainActivity.this, TalkingActivity.class);
        intent.putExtra("extra_talking_user_id", user.mUserID);
        intent.putExtra("extra_talking_user_type", user.mUserType);
        intent.putExtra("extra_talking_user_import", user.mImportType);
        intent.putExtra("extra_talking_user_name", user.mFullName);
        intent.putExtra("extra_talking_phone_number", user.mPhoneNumber);
        startActivity(intent);

    }

    /**
     * The picker gets the contact's id; the chosen number comes back through onNumberSelected.
     */
    private void showPhoneSelectionDialog(UserModel user) {
        final NumberPickerUI numberPickerUI = NumberPickerUI.newInstance(user.mUserID);

        numberPickerUI.show(getSupportFragmentManager(), NUMBER_PICKER);
    }
    @Override
    public void onNumberSelected(NumberPickerUI.Phone phone) {
            Intent intent = new Intent(this, TalkingActivity.class);
            intent.putExtra("extra_talking_user_id", phone.cId);
            intent.putExtra("extra_talking_user_type", UserModel.USER_TYPE_FRIEND);
            intent.putExtra("extra_talking_user_import", UserModel.USER_IMPORT_PHONEBOOK);
            intent.putExtra("extra_talking_user_name", phone.Name);
            intent.putExtra("extra_talking_phone_number", phone.phoneNumber);
            startActivity(intent);
    }
    private void setCurrentTab(int position) {
        // Switching is ignored while recording, so both the visible tab and mCurrentPageIndex stay
        // unchanged.
        if (mRecorder != null && mRecorder.isRecording()) {
            return;
        }
        mCurrentPageIndex = position;
        // Each case sets its own tab icon to the "_on" drawable, resets the other three, and shows
        // a single container. Any value outside 0–3 only updates mCurrentPageIndex.
        switch (position) {
        case EXTRA_TO_FAVORITE_VIEW:
            mFavoriteTab.setImageResource(R.drawable.btn1_on);
            mRecentTab.setImageResource(R.drawable.btn2);
            mFriendsTab.setImageResource(R.drawable.btn3);
            mGroupsTab.setImageResource(R.drawable.btn4);
            mFavoriteListView.setVisibility(View.VISIBLE);
            mRecentListView.setVisibility(View.GONE);
            mFriendLayout.setVisibility(View.GONE);
            mGroupLayout.setVisibility(View.GONE);
            mFriendProgressBar.setVisibility(View.GONE);
            mPhoneProgressBar.setVisibility(View.GONE);
            mGroupProgressBar.setVisibility(View.GONE);
            // Favorites and recents reload on the main thread at each switch, except during
            // onCreate.
            if (!mFirstInit) {
                loadFavoriteData();
            }
            break;
        case EXTRA_TO_RECENT_VIEW:
            mRecentTab.setImageResource(R.drawable.btn2_on);
            mFavoriteTab.setImageResource(R.drawable.btn1);
            mFriendsTab.setImageResource(R.drawable.btn3);
            mGroupsTab.setImageResource(R.drawable.btn4);
            mFavoriteListView.setVisibility(View.GONE);
            mRecentListView.setVisibility(View.VISIBLE);
            mFriendLayout.setVisibility(View.GONE);
            mGroupLayout.setVisibility(View.GONE);
            mFriendProgressBar.setVisibility(View.GONE);
            mPhoneProgressBar.setVisibility(View.GONE);
            mGroupProgressBar.setVisibility(View.GONE);
            if (!mFirstInit) {
                loadRecentData();
            }
            break;
        case EXTRA_TO_FRIEND_VIEW:
            mFriendsTab.setImageResource(R.drawable.btn3_on);
            mFavoriteTab.setImageResource(R.drawable.btn1);
            mRecentTab.setImageResource(R.drawable.btn2);
            mGroupsTab.setImageResource(R.drawable.btn4);
            mFavoriteListView.setVisibility(View.GONE);
            mRecentListView.setVisibility(View.GONE);
            mFriendLayout.setVisibility(View.VISIBLE);
            mGroupLayout.setVisibility(View.GONE);
            // The friend and group cases only redraw and leave the progress bars as the loaders
            // set them; their data comes from the loaders and search threads.
            mFriendAdapter.notifyDataSetChanged();
            break;
        case EXTRA_TO_GROUP_VIEW:
            mGroupsTab.setImageResource(R.drawable.btn4_on);
            mFavoriteTab.setImageResource(R.drawable.btn1);
            mRecentTab.setImageResource(R.drawable.btn2);
            mFriendsTab.setImageResource(R.drawable.btn3);
            mFavoriteListView.setVisibility(View.GONE);
            mRecentListView.setVisibility(View.GONE);
            mFriendLayout.setVisibility(View.GONE);
            mGroupLayout.setVisibility(View.VISIBLE);
            mGroupAdapter.notifyDataSetChanged();
            break;
        default:
            break;
        }
    }

    /**
     * Queues a picture load for the login user. A non-null result is stored on the model; a null
     * result leaves the earlier drawable in place.
     */
    private void loadUserIcon() {
        ImageLoaderService.TaskModel task = new ImageLoaderService.TaskModel();
        task.mBaseModel = FacebookSession.getLoginUserModel();
        task.mListener = new ImageLoaderService.TaskListener() {

            @Override
            public void onTaskFinish(ImageLoaderService.TaskModel model, Drawable drawable) {
                if (drawable != null) {
                    FacebookSession.getLoginUserModel().mLogoDrawable = drawable;
                }
            }
        };
        mImageLoaderService.addTask(task);
    }

    /**
     * Created during construction on the main thread, so every case runs on the main thread. Each
     * refresh case re-points the adapter because the list fields get replaced.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case MSG_FRIEND_LIST_REFRESH:
                mFriendAdapter.setDataList(mFriendList);
                mFriendAdapter.notifyDataSetChanged();
                break;
            case MSG_GROUP_LIST_REFRESH:
                mGroupAdapter.setDataList(mGroupList);
                mGroupAdapter.notifyDataSetChanged();
                break;
            case MSG_RECENT_LIST_REFRESH:
                mRecentAdapter.setDataList(mRecentList);
                mRecentAdapter.notifyDataSetChanged();
                break;
            case MSG_FAVORITE_LIST_REFRESH:
                mFavoriteAdapter.setDataList(mFavoriteList);
                mFavoriteAdapter.notifyDataSetChanged();
                break;
            case MSG_HIDE_FRIEND_PROGRESS_BAR:
                mFriendProgressBar.setVisibility(View.GONE);
                break;
            case MSG_HIDE_GROUP_PROGRESS_BAR:
                mGroupProgressBar.setVisibility(View.GONE);
                break;
            case MSG_REFRESH_LIST:
                // Each reload runs on a fresh thread. Phone contacts are reloaded only while their
                // list is empty.
                new Thread() {
                    public void run() {
                        if (MPhoneList.size() == 0) {
                            LoadPhoneFriends();
                        }
                        loadFavoriteData();
                        loadRecentData();
                        loadFriendDataFromCache();
                        loadGroupDataFromCache();
                    }
                }.start();
                break;
            case MSG_SEARCH_FRIEND:
                // msg.obj is the live Editable, so its text is read when the message is handled.
                // Non-empty text is trimmed (for example " bob " becomes "bob"); empty text sends
                // "", which the search thread treats as "show all".
                Object object = msg.obj;
                if (object != null && object.toString() != null && !object.toString().equals("")) {
                    mFriendSearchingThread.add(object.toString().trim());
                    mClearQueryFriendImage.setVisibility(View.VISIBLE);
                } else {
                    mFriendSearchingThread.add("");
                    mClearQueryFriendImage.setVisibility(View.INVISIBLE);
                }
                break;
            case MSG_SEARCH_GROUP:
                object = msg.obj;
                if (object != null && object.toString() != null && !object.toString().equals("")) {
                    mGroupSearchingThread.add(object.toString().trim());
                    mClearQueryGroupImage.setVisibility(View.VISIBLE);
                } else {
                    mGroupSearchingThread.add("");
                    mClearQueryGroupImage.setVisibility(View.INVISIBLE);
                }
                break;

             case MSG_PHONE_LIST_REFRESH:
                mPhoneAdapter.setDataList(MPhoneList);
                mPhoneAdapter.notifyDataSetChanged();
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Removing a pending MSG_REFRESH_LIST before sending a new one merges a burst of broadcasts
     * into a single queued reload.
     */
    private BroadcastReceiver mRefreshUIReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            mHandler.removeMessages(MSG_REFRESH_LIST);
            mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
        }
    };

    private TextWatcher mFriendQueryWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Every edit, including the setText("") from the clear icon, posts a friend search message
        // carrying the Editable.
        @Override
        public void afterTextChanged(Editable s) {
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_SEARCH_FRIEND;
            msg.obj = s;
            mHandler.sendMessage(msg);
        }
    };

    private TextWatcher mGroupQueryWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Same as the friend watcher, for the group query box.
        @Override
        public void afterTextChanged(Editable s) {
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_SEARCH_GROUP;
            msg.obj = s;
            mHandler.sendMessage(msg);
        }
    };

    /**
     * Worker with a single pending slot: add() drops older queries, so fast typing runs at most
     * one search per burst after the one already running. It loops until finish() clears mRunning.
     */
    class SearchThread extends Thread {

        private List<String> mSearchList = new ArrayList<String>();
        private boolean mRunning = true;

        public void run() {
            while (mRunning) {
                // Checked under the lock that add() and finish() notify with, so no call is missed.
                synchronized (SearchThread.this) {
                    if (mSearchList.size() <= 0 && mRunning) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // mSearchList has its own lock, separate from the thread's wait lock, so add() can
                // replace the pending query without waking or blocking on the waiter.
                String name = null;
                synchronized (mSearchList) {
                    if (mSearchList.size() > 0) {
                        name = mSearchList.remove(0);
                    }
                }
                if (name != null) {
                    doNext(name);
                }
            }
        }

        /**
         * Empty in the base class; each instance overrides it. It runs on the search thread, never
         * on the main thread.
         */
        public void doNext(String name) {
        }

        /**
         * Clearing before adding keeps at most one pending query. Example: while "a" is being
         * searched, typing "ab" then "abc" leaves only "abc" to search next.
         */
        public void add(String name) {
            synchronized (mSearchList) {
                mSearchList.clear();
                mSearchList.add(name);
            }
            synchronized (this) {
                notify();
            }
        }

        /**
         * The notify wakes a thread blocked in wait(), so the loop sees mRunning false and ends.
         */
        public void finish() {
            mRunning = false;
            synchronized (this) {
                notify();
            }
        }
    }

    private SearchThread mFriendSearchingThread = new SearchThread() {

        // An empty name loads all friends and all phone contacts; any other name runs the name
        // queries on both sources. Both lists are then replaced and refreshed.
        public void doNext(final String name) {
            
            final List<UserModel> tempList;
            final List<UserModel> tempList_phone;
            if (name.equals("")) { 
                tempList = mFriendDao.getAll();
                tempList_phone = FriendStore.loadphoneData(MainActivity.this);
             } else {
                tempList = mFriendDao.queryByName(name);
                tempList_phone = FriendStore.queryByName(MainActivity.this,name);
            }
            synchronized (mFriendList) {
                mFriendList = tempList;
               mHandler.sendEmptyMessage(MSG_FRIEND_LIST_REFRESH);
               MPhoneList = tempList_phone;
               mHandler.sendEmptyMessage(MSG_PHONE_LIST_REFRESH);
                runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        // While a filter is active, the buttons show result counts. Example: "ann"
                        // matching 2 Facebook friends and 1 contact gives "Facebook (2)" and
                        // "Phonebook (1)".
                        if (!name.equals("")) {
                            fb_friend_btn.setText("Facebook ("+mFriendList.size()+")");
                            phone_friend_btn.setText("Phonebook ("+MPhoneList.size()+")");
                        }else{
                            fb_friend_btn.setText("Facebook");
                            phone_friend_btn.setText("Phonebook");
                        }
                    }
                });
            }
        }
    };

    private SearchThread mGroupSearchingThread = new SearchThread() {

        // An empty name restores all stored groups; any other name filters by name. The result
        // replaces mGroupList before the refresh is posted.
        public void doNext(String name) {
            List<UserModel> tempList;
            if (name.equals("")) {
                tempList = mGroupDao.getAll();
            } else {
                tempList = mGroupDao.queryByName(name);
            }
            synchronized (mGroupList) {
                mGroupList = tempList;
                mHandler.sendEmptyMessage(MSG_GROUP_LIST_REFRESH);
            }
        }
    };

    private BroadcastReceiver mInviteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Passes the broadcast intent to InviteManager to start the invite flow.
            if (mInviteManager != null) {
                mInviteManager.startInvite(intent);
            }
        }
    };

}
