/*
 * Runs the conversation screen for one friend or group. It reads stored messages newest first into
 * a list and lets the user send text, a gallery or camera image, or a voice clip recorded while a
 * finger is held on the record layout. Every send follows one path: fill a RecordModel, insert it
 * through RecordDao, post MSG_REFRESH_LIST to mHandler to reload the list, then broadcast
 * ACTION_START_TO_UPLOAD. Tapping a voice message plays it, and when it ends, playback moves on to
 * newer downloaded voice messages through MSG_CONTINUE_PLAYING. For a phonebook contact, an
 * AsyncTask first checks the number with the server, and pauseOnResume holds back setupResume()
 * until it finishes. Touch handling, recorder callbacks and a worker thread share recording state
 * through mCurrentRecordModel and mRecordStop.
 */
package com.telratia.itzme.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.telratia.itzme.R;
import com.telratia.itzme.data.FullScreenActivity;
import com.telratia.itzme.data.ItzmeSession;
import com.telratia.itzme.data.dao.ConfigDao;
import com.telratia.itzme.data.dao.FavoriteDao;
import com.telratia.itzme.data.dao.FriendDao;
import com.telratia.itzme.data.dao.GroupDao;
import com.telratia.itzme.data.dao.GroupFriendDao;
import com.telratia.itzme.data.dao.RecordDao;
import com.telratia.itzme.data.model.FavoriteModel;
import com.telratia.itzme.data.model.RecordModel;
import com.telratia.itzme.data.model.UserModel;
import com.telratia.itzme.service.FacebookSession;
import com.telratia.itzme.service.ImageLoaderService;
import com.telratia.itzme.service.InviteManager;
import com.telratia.itzme.service.ItzmeApplication;
import com.telratia.itzme.service.Mp3Player;
import com.telratia.itzme.service.Mp3Recorder;
import com.telratia.itzme.ui.adapter.DefaultAdapter;
import com.telratia.itzme.ui.adapter.TalkingAdapter;
import com.telratia.itzme.ui.view.RecordLinearLayout;
import com.telratia.itzme.ui.view.SeekbarUI;
import com.telratia.itzme.ui.view.TooShortMesageUI;
import com.telratia.itzme.util.AnalyticTracker;
import com.telratia.itzme.util.FileUtil;
import com.telratia.itzme.util.NotificationHelper;
import com.telratia.itzme.util.ToastUtil;
import com.telratia.itzme.util.UTCDateUtil;
import com.telratia.itzme.util.UUIDUtil;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as its own listener for several sources. RecordLinearLayout reports press and release of
 * the record control, Mp3Recorder reports voice level and progress, the list reports taps, and
 * CameraUI reports whether the camera or the gallery was chosen.
 */
public class TalkingActivity extends BaseActivity implements View.OnClickListener, RecordLinearLayout.OnRecordListener, AdapterView.OnItemClickListener, Mp3Recorder.OnVoiceChangeListener, Mp3Recorder.OnProgressChangeListener, CameraUI.CameraUIListener {

    /**
     * Intent extra keys read in onCreate. The user id and user type are required. The import type
     * chooses how the user is loaded, and the name and phone number are read only for phonebook
     * contacts.
     */
    public static final String EXTRA_TALKING_USER_ID = "extra_talking_user_id";
    public static final String EXTRA_TALKING_PHONE_NUMBER = "extra_talking_phone_number";
    public static final String EXTRA_TALKING_USER_NAME = "extra_talking_user_name";
    public static final String EXTRA_TALKING_USER_TYPE = "extra_talking_user_type";
    public static final String EXTRA_TALKING_USER_IMPORT = "extra_talking_user_import";

    /**
     * Request codes passed to startActivityForResult. onActivityResult uses them to tell a gallery
     * pick from a camera capture, since the two deliver the image in different ways.
     */
    public static final int IMG_REQ_CODE = 11111;
    public static final int CAMERA_REQ_CODE = 11112;

    private static final String CAMERA_UI = "Camera_UI";

    private static final String DEBUG_TAG = "activity_debug";
    /**
     * Fragment tag of the recording dialog, used to find it again for level updates, text changes
     * and dismissal.
     */
    private static final String SEEKBAR = "seekbar";
    private static final String TOO_SHORT_MESSAGE = "TOO_SHORT_MESSAGE";
    private static final String RELEASE_FRAGMENT = "RELEASE_FRAGMENT";

    /**
     * Message codes for mHandler. handleMessage acts on MSG_REFRESH_LIST, which reloads the list,
     * and on MSG_CONTINUE_PLAYING, which advances auto-play.
     */
    private final int MSG_REFRESH_LIST = 0;
    private final int MSG_CONTINUE_PLAYING = 2;
    private final int MSG_REFRESH_PROGRESS = 3;
    private final int SHOW_NOT_FRIEND_UI = 4;

    /**
     * Prefix and suffix of the camera output file made by createImageFile().
     */
    private static final String JPEG_FILE_PREFIX = "IMG_";
    private static final String JPEG_FILE_SUFFIX = ".jpg";

    // UI
    private List<RecordModel> mRecordList = new ArrayList<RecordModel>();
    /**
     * Adapter over mRecordList. loadRecords() replaces the list object, so each reload hands the
     * new list over with setDataList.
     */
    private TalkingAdapter mTalkingAdapter;
    private ListView mTalkingListView;
    private ImageView mIconImage;
    private TextView mNameText;
    private LinearLayout mRecordLayout;
    private ImageButton mFavoriteImage;
    private Button mBackButton, mEditButton, mDoneButton;

    /**
     * The other side of the conversation, a friend or a group. It is set in onCreate, and
     * AsyncCheckPhone may replace it with a stored friend matched by phone number.
     */
    private UserModel mUserModel = null;
    /**
     * Voice message now playing, or the next one chosen by auto-play; null when nothing is
     * playing.
     */
    private RecordModel mPlayingModel;

    // DB
    private FavoriteDao mFavoriteDao;
    private RecordDao mRecordDao;
    private ImageLoaderService mImageLoaderService;

    private Mp3Recorder mRecorder;

    private final int MODE_EDIT = 0;
    private final int MODE_DONE = 1;
    /**
     * MODE_DONE is the normal view. MODE_EDIT makes the adapter editable and disables the record
     * layout. Both the buttons and the options menu switch between the two.
     */
    private int mMode = MODE_DONE;

    private InviteManager mInviteManager;
    /**
     * Message being composed. During voice recording it is non-null from onRecordStart until the
     * clip is saved or discarded. onRecordStart refuses to start while it is set, so only one
     * recording exists at a time.
     */
    private RecordModel mCurrentRecordModel;
    /**
     * List index of the voice message last started by a tap, or -1. Tapping the same index again
     * stops playback instead of restarting it.
     */
    private int mStartPlayPosition = -1;

    /**
     * Last voice level and its bucket from getCurrentVoiceSizeIndex(). Both return to -1 when a
     * recording is released.
     */
    private int mLastVoiceSize = -1;
    private int mLastSizeIndex = -1;
    /**
     * True when no recording is in progress. onRecordStart sets it false and every stop path sets
     * it true again, so recorder callbacks check it before touching the dialog.
     */
    private boolean mRecordStop = true;
    /**
     * Set once any level sample during the current recording reaches 46, that is, bucket 1 or
     * higher; reset at each start.
     */
    private boolean mHadTalk = false;
    /**
     * True while finished playback should roll on to the next newer voice message.
     */
    private boolean mAutoPlay;


    /**
     * Vertical touch positions for drag-to-cancel. y1 is caught at the first move of a gesture and
     * y2 follows the finger; a y1 of 0 means no move has been seen yet.
     */
    float y1 = 0;
    float y2 = 0;
    /**
     * True while the dialog shows "Move up to cancel", false after it switched to "Release to
     * cancel". It keeps onTouchEvent from rewriting the same text on every move.
     */
    boolean flagSeekbarShown = true;

    //UI
    private RecordLinearLayout llRecord;
    private ImageView tutorial;
    private Button btnAttach, btnKeyboard, btnSend, btnMic;
    EditText edtChat;
    /**
     * Created as a field of the activity, so it is bound to the main thread's looper. The
     * recording thread and the receivers post here so list and playback work runs on the UI
     * thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_LIST:
                    // A reload also closes any open recording dialog.
                    DialogFragment seekbarFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(SEEKBAR);
                    if (seekbarFragment != null) {
                        seekbarFragment.dismiss();
                    }

                    // loadRecords() swaps in a new list object, so the adapter must be given it
                    // again before it is told to redraw.
                    loadRecords();
                    mTalkingAdapter.setDataList(mRecordList);
                    mTalkingAdapter.notifyDataSetChanged();
                    break;

                case MSG_CONTINUE_PLAYING:
                    // onPlayStop always attaches the finished record, so its messages pass this
                    // test. stopAutoPlaying() removes queued messages of this kind, so a chain
                    // stopped before this runs never continues.
                    if (msg.obj != null || mAutoPlay) {
                        checkToContinuePlaying((RecordModel) msg.obj);
                    }
                    break;


            }
        }
    };

    /**
     * Set by setupUser() when no user is known; setupResume() then finishes the activity.
     */
    private boolean isfinished = false;

    /**
     * Copies of the intent extras, read again by setupResume, the image and voice send paths, and
     * the favourite toggle.
     */
    String toUserID;
    int userType;
    int userImport;

    /**
     * True while the phone check runs. onResume skips setupResume() meanwhile, and
     * AsyncCheckPhone.onPostExecute runs it and clears the flag.
     */
    private boolean pauseOnResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_talking);

        // Missing int extras default to -1; for the user type, that ends the activity just below.
        toUserID = this.getIntent().getStringExtra(EXTRA_TALKING_USER_ID);
        userType = this.getIntent().getIntExtra(EXTRA_TALKING_USER_TYPE, -1);
        userImport = this.getIntent().getIntExtra(EXTRA_TALKING_USER_IMPORT, -1);

        if (toUserID == null || toUserID.equals("") || userType == -1) {
            finish();
            return;
        }

        // Friends with USER_IMPORT_FACEBOOK come from FriendDao. Phonebook contacts are built from
        // the extras and then checked against the server, which may swap in a stored friend.
        if (userType == UserModel.USER_TYPE_FRIEND) {
            if (userImport == UserModel.USER_IMPORT_FACEBOOK) {
                mUserModel = FriendDao.getInstance().getFriendByID(toUserID);
            } else if (userImport == UserModel.USER_IMPORT_PHONEBOOK) {
                String name = this.getIntent().getStringExtra(EXTRA_TALKING_USER_NAME);
                String phone = this.getIntent().getStringExtra(EXTRA_TALKING_PHONE_NUMBER);
                mUserModel = UserModel.getUserModelFromPhone(toUserID, name, phone);
                callCheckPhoneApi(phone);
            }


        } else if (userType == UserModel.USER_TYPE_GROUP) {
            // The loaded group is marked with the group user type and the USER_IMPORT_FACEBOOK
            // import type. The send paths read these values from mUserModel.
            mUserModel = GroupDao.getInstance().getGroupByID(toUserID);
            if (mUserModel != null) {
                mUserModel.mImportType = UserModel.USER_IMPORT_FACEBOOK;
                mUserModel.mUserType = UserModel.USER_TYPE_GROUP;
            }
        }
        // An unknown friend or group, or an import type other than 10 or 11, ends the activity.
        if (mUserModel == null) {
            finish();
            return;
        }

        SharedPreferences settings
                = getSharedPreferences("itzme_v2", MODE_PRIVATE);
        // The tutorial overlay shows on the first visit only. The flag is written at once, so the
        // next visit skips the overlay even if it was never tapped.
        boolean firstrun = settings.getBoolean("firstrun_talking", true);
        if (firstrun) {
            tutorial = (ImageView) findViewById(R.id.tutorial2);
            tutorial.setVisibility(View.VISIBLE);
            tutorial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tutorial.setVisibility(View.GONE);
                }
            });
            settings.edit().putBoolean("firstrun_talking", false).commit();
        }
        // Runs for every user that gets this far. For a phonebook contact it runs again from
        // AsyncCheckPhone once the check ends.
        setupUser();
    }

    /**
     * Binds the DAOs, the shared recorder and the views, and wires the send paths. It also
     * registers mRefreshUIReceiver, which onDestroy unregisters when mUserModel is set. It reads
     * mUserModel throughout, so it must run after the user is resolved.
     */
    private void setupUser() {
        // onCreate has already ended the activity for a null user. setupResume() finishes the
        // activity when it sees isfinished.
        if (mUserModel == null) {
            isfinished = true;
        }
        mFavoriteDao = new FavoriteDao(this);
        mRecordDao = RecordDao.getInstance();
        mImageLoaderService = new ImageLoaderService();
        mRecorder = Mp3Recorder.getInstance();
        mInviteManager = new InviteManager(this);

        //UI
        llRecord = (RecordLinearLayout) findViewById(R.id.llRecord);
        // Press and release on this layout reach onRecordStart and onRecordStop.
        llRecord.setOnRecordListener(this);

        btnAttach = (Button) findViewById(R.id.btnAttach);
        // Opens the CameraUI chooser; its choice comes back through OnItemSelected.
        btnAttach.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CameraUI.newInstance().show(getSupportFragmentManager(), CAMERA_UI);
            }
        });
        btnKeyboard = (Button) findViewById(R.id.btnKeyboard);
        btnSend = (Button) findViewById(R.id.btnSend);
        edtChat = (EditText) findViewById(R.id.edtChat);

        btnMic = (Button) findViewById(R.id.btnMic);

        // Switches to voice input: the record layout and mic button show, and the text field, send
        // and keyboard buttons hide.
        btnKeyboard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                btnAttach.setVisibility(View.VISIBLE);
                btnMic.setVisibility(View.VISIBLE);
                llRecord.setVisibility(View.VISIBLE);
                edtChat.setVisibility(View.GONE);
                btnSend.setVisibility(View.GONE);
                btnKeyboard.setVisibility(View.GONE);
            }
        });
        // Switches to text input: the text field, send and keyboard buttons show, and the record
        // layout and mic button hide.
        btnMic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                btnAttach.setVisibility(View.VISIBLE);
                btnMic.setVisibility(View.GONE);
                llRecord.setVisibility(View.GONE);
                edtChat.setVisibility(View.VISIBLE);
                btnSend.setVisibility(View.VISIBLE);
                btnKeyboard.setVisibility(View.VISIBLE);
            }
        });

        // Sends the typed text as a text message; an empty field sends nothing.
        btnSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mCurrentRecordModel = new RecordModel();
                mCurrentRecordModel.mMessageID = UUIDUtil.getUUID();
                mCurrentRecordModel.mImportType = mUserModel.mImportType;
                mCurrentRecordModel.mMessageType = RecordModel.MESSAGE_TYPE_TEXT;
                mCurrentRecordModel.mRecordName = "";
                mCurrentRecordModel.mTextMessage = edtChat.getText().toString();
                mCurrentRecordModel.mImageUri = "";
                if (!TextUtils.isEmpty(edtChat.getText())) {
                    // Phonebook recipients carry their number, name and contact id on the record,
                    // as they do in the image and voice paths.
                    if (mUserModel.mImportType == UserModel.USER_IMPORT_PHONEBOOK) {
                        mCurrentRecordModel.mPhoneNumber = mUserModel.mPhoneNumber;
                        mCurrentRecordModel.mUserName = mUserModel.mFullName;
                        mCurrentRecordModel.mContactId = mUserModel.mUserID;
                    }

                    // A friend is addressed by id. A group is addressed by group id plus the
                    // member list string from the user model.
                    if (mUserModel.mUserType == UserModel.USER_TYPE_FRIEND) {
                        mCurrentRecordModel.mToFriendID = mUserModel.mUserID;
                    } else {
                        mCurrentRecordModel.mToGroupID = mUserModel.mUserID;
                        mCurrentRecordModel.mToGroupFriendIDs = mUserModel.getGroupFriendString();
                    }

                    mCurrentRecordModel.mFromFriendID = FacebookSession.getLoginUserModel().mUserID;
                    mCurrentRecordModel.mLocaleUrl = "";
                    mCurrentRecordModel.mRecordTime = UTCDateUtil.getCurrentUTCTime();
                    mCurrentRecordModel.mUserType = userType;
                    // The insert comes first, so the reload and the upload broadcast both find the
                    // new row.
                    mRecordDao.insert(mCurrentRecordModel);
                    mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
                    sendBroadcast(new Intent(
                            "com.telratia.itzme.ACTION_START_TO_UPLOAD"));
                    // Clearing it lets onRecordStart accept the next recording.
                    mCurrentRecordModel = null;
                    // Hides the soft keyboard and empties the field after a send.
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edtChat.getWindowToken(), 0);
                    edtChat.setText("");
                }
            }
        });

        mIconImage = (ImageView) this.findViewById(R.id.item_icon);
        mNameText = (TextView) this.findViewById(R.id.item_name);
        // A null name shows as empty text.
        mNameText
                .setText(mUserModel.mFullName == null ? "" : mUserModel.mFullName);
        mRecordLayout = (LinearLayout) this.findViewById(R.id.layout_record);

        mFavoriteImage = (ImageButton) this.findViewById(R.id.item_favorite);
        mFavoriteImage.setOnClickListener(this);

        mBackButton = (Button) this.findViewById(R.id.item_back);
        mBackButton.setOnClickListener(this);
        mEditButton = (Button) this.findViewById(R.id.item_edit);
        mEditButton.setOnClickListener(this);
        mDoneButton = (Button) this.findViewById(R.id.item_done);
        mDoneButton.setOnClickListener(this);

        // list view
        mTalkingListView = (ListView) this.findViewById(R.id.item_list_talking);
        mTalkingAdapter = new TalkingAdapter(this, mRecordList, mTalkingListView);
        mTalkingListView.setAdapter(mTalkingAdapter);
        mTalkingListView.setOnItemClickListener(this);

        setFavoriteState();
        // Lets other components ask for a reload through mHandler while this screen exists.
        this.registerReceiver(mRefreshUIReceiver, new IntentFilter("com.telratia.itzme.ACTION_REFRESH_UI"));
        // Opening the conversation clears the new-message notification.
        NotificationHelper.getInstance().cancelNotification(NotificationHelper.NOTIFICATION_NEW_RECORD);
    }

    /**
     * Sets pauseOnResume before the task starts. That way the onResume that follows onCreate does
     * not run setupResume() ahead of the result.
     */
    private void callCheckPhoneApi(String phone) {
        pauseOnResume = true;
        new AsyncCheckPhone().execute(phone);
    }

    @Override
    protected void onStart() {
        // Registered here and unregistered in onStop, so invites reach this screen only between
        // those two calls.
        this.registerReceiver(mInviteReceiver, new IntentFilter("com.telratia.itzme.ACTION_INVITE"));
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!pauseOnResume) {
            setupResume();
        }
    }

    /**
     * Refreshes everything that may have changed while away: the icon, the message list, read
     * flags and the recorder reference, then sends the download broadcast. It needs setupUser() to
     * have run, since it uses the adapter, views and DAOs.
     */
    private void setupResume() {
        ConfigDao.getInstance().setAppUIAtHistoryScreen(true);
        // For phonebook contacts, toUserID is a contacts row id, so the photo comes from the
        // contacts provider. Other users get their logo.
        if (userImport == UserModel.USER_IMPORT_PHONEBOOK) {
            setContactPhoto(toUserID);
        } else {
            setImageIcon();
        }

        loadRecords();
        try {
            // Reuses the adapter made in setupUser(); a new one is built only if it is missing.
            if (mTalkingAdapter == null) {
                mTalkingAdapter = new TalkingAdapter(this, mRecordList, mTalkingListView);
            }
            mTalkingAdapter.setDataList(mRecordList);
            mTalkingAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }


        // CHECK HADREAD
        if(userImport == UserModel.USER_IMPORT_FACEBOOK){
            // When the import type is USER_IMPORT_FACEBOOK, downloaded messages still unread are
            // marked read if they come from this friend, or from this group by mFromGroupID. For
            // example, a record whose mFromGroupID equals toUserID is updated even though its
            // sender id differs.
            List<RecordModel> list = new ArrayList<RecordModel>();
            list = RecordDao.getInstance().getUnReadButDownloadRecords();
            if(null != list){
                for (RecordModel record : list) {

                    if(record.mFromFriendID.equalsIgnoreCase(toUserID)||
                            (record.mFromGroupID != null && record.mFromGroupID.equalsIgnoreCase(toUserID))){
                        record.mHadRead = true;
                        RecordDao.getInstance().update(record);

                    }


                }
            }
        }

        // recorder
        mRecorder = Mp3Recorder.getInstance();

        // The recorder reference is fetched again above because onPause cleared it. Recording, the
        // back guard and the edit guard all depend on it being set.
        sendBroadcast(new Intent("com.telratia.itzme.ACTION_START_TO_DOWNLOAD"));
        if(isfinished){
            finish();
        }
    }

    /**
     * Parses the id as a contacts row id and shows the photo decoded from the provider's stream.
     * When the contact has no photo, the stream is null and the icon is left unchanged.
     */
    private void setContactPhoto(String userID) {
        try {
            InputStream contactPhotoStream = ContactsContract.Contacts.openContactPhotoInputStream(
                    this.getContentResolver(), ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(userID)));

            if (contactPhotoStream != null) {
                AQuery aq = new AQuery(this);
                aq.id(mIconImage).image(BitmapFactory.decodeStream(contactPhotoStream));

            }
            assert contactPhotoStream != null;
            if (contactPhotoStream != null) {
                contactPhotoStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // Leaving the screen cancels any recording in progress, as a drag up does, so its dialog
        // and timeout end with it; one already released is left to the thread that stops and
        // stores it. With mRecorder null, back and edit are no longer blocked and onRecordStart()
        // refuses until setupResume() runs.
        if (!mRecordStop) {
            llRecord.onRecordStop(llRecord, true);
        }
        mRecorder = null;

        super.onPause();
    }

    @Override
    protected void onStop() {
        this.unregisterReceiver(mInviteReceiver);
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    /**
     * Turns a picked or captured image into an image message for this conversation. Only RESULT_OK
     * results are handled, so a cancelled pick or capture sends nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {


            Uri uri = null;

            switch (requestCode) {
                // A gallery pick returns a content URI in the result intent.
                case IMG_REQ_CODE:
                    if (data != null) {
                        uri = data.getData();
                    }
                    break;
                case CAMERA_REQ_CODE:
                    // The camera result carries no data, so the path saved before the camera was
                    // launched is used instead. With no file made then, there is nothing to send.
                    uri = mCurrentPhotoPath == null ? null : Uri.parse(mCurrentPhotoPath);
                    break;
            }

            // From here the image message is built and sent in the same order as text: fill,
            // insert, reload, upload broadcast.
            if (uri != null) {

                mCurrentRecordModel = new RecordModel();
                mCurrentRecordModel.mMessageID = UUIDUtil.getUUID();
                mCurrentRecordModel.mRecordName = "";
                mCurrentRecordModel.mMessageType = RecordModel.MESSAGE_TYPE_IMAGE;
                mCurrentRecordModel.mTextMessage = "";
                mCurrentRecordModel.mImportType = userImport;
                mCurrentRecordModel.mUserType = userType;
                if (userImport == UserModel.USER_IMPORT_PHONEBOOK) {
                    mCurrentRecordModel.mPhoneNumber = mUserModel.mPhoneNumber;
                    mCurrentRecordModel.mUserName = mUserModel.mFullName;
                    mCurrentRecordModel.mContactId = mUserModel.mUserID;
                }

                switch (requestCode) {
                    case IMG_REQ_CODE: {

                        // The content URI is resolved to a file path through the MediaStore DATA
                        // column, and that path becomes mImageUri.
                        String[] proj = {MediaStore.Images.Media.DATA};
                        CursorLoader cursorLoader = new CursorLoader(this, uri, proj, null, null, null);
                        Cursor cursor = cursorLoader.loadInBackground();

                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();

                        mCurrentRecordModel.mImageUri = cursor.getString(column_index);
                        cursor.close();
                        break;
                    }

                    // The camera URI was parsed from an absolute path, so toString() gives that
                    // path back as mImageUri.
                    case CAMERA_REQ_CODE: {
                        mCurrentRecordModel.mImageUri = uri.toString();
                    }

                }


                if (mUserModel.mUserType == UserModel.USER_TYPE_FRIEND) {
                    mCurrentRecordModel.mToFriendID = mUserModel.mUserID;
                } else {
                    mCurrentRecordModel.mToGroupID = mUserModel.mUserID;
                    mCurrentRecordModel.mToGroupFriendIDs = mUserModel.getGroupFriendString();
                }

                mCurrentRecordModel.mFromFriendID = FacebookSession.getLoginUserModel().mUserID;
                mCurrentRecordModel.mLocaleUrl = "";
                mCurrentRecordModel.mRecordTime = UTCDateUtil.getCurrentUTCTime();
                mRecordDao.insert(mCurrentRecordModel);
                mHandler.sendEmptyMessage(MSG_REFRESH_LIST);

                sendBroadcast(new Intent("com.telratia.itzme.ACTION_START_TO_UPLOAD"));
                mCurrentRecordModel = null;
            }

        }
    }

    /**
     * Shows a filled star when this user is in favourites and an empty star otherwise.
     */
    private void setFavoriteState() {
        if (mFavoriteDao.isHaveRecord(mUserModel.mUserID)) {
            mFavoriteImage.setImageResource(R.drawable.star);
        } else {
            mFavoriteImage.setImageResource(R.drawable.star2);
        }
    }

    /**
     * Reloads this conversation newest first and gives each record its sender's id and logo type,
     * so the adapter can show who wrote it. Received records take these from FriendDao, or from
     * GroupFriendDao for groups; sent records take them from the login user. Records whose sender
     * cannot be found are dropped, so a message from someone no longer stored is not shown.
     */
    private void loadRecords() {
        boolean isGroupMessage = false;
        synchronized (mRecordList) {
            if (mUserModel.mUserType == UserModel.USER_TYPE_FRIEND) {
                mRecordList = mRecordDao.getFriendRecordByTimeDESC(mUserModel.mUserID);
            } else {
                mRecordList = mRecordDao.getGroupRecordByTimeDESC(mUserModel.mUserID);
                isGroupMessage = true;
            }

            // Removals are collected and applied after the loop, because removing from a list
            // during a for-each over it throws ConcurrentModificationException.
            List<RecordModel> needRemoveList = new ArrayList<RecordModel>();
            for (RecordModel recordModel : mRecordList) {
                if (recordModel.mRecordType == RecordModel.TYPE_RECEIVE) {
                    UserModel userModel = null;
                    if (isGroupMessage) {
                        userModel = GroupFriendDao.getInstance()
                                .getGroupFriendFromGroup(recordModel.mFromGroupID, recordModel.mFromFriendID);
                    } else {
                        userModel = FriendDao.getInstance()
                                .getFriendByID(recordModel.mFromFriendID);
                    }
                    if (userModel != null) {
                        recordModel.mUserID = userModel.mUserID;
                        recordModel.mLogoType = userModel.mLogoType;
                    } else {
                        needRemoveList.add(recordModel);
                    }
                } else {
                    UserModel userModel = FacebookSession.getLoginUserModel();
                    if (userModel != null) {
                        recordModel.mUserID = userModel.mUserID;
                        recordModel.mLogoType = userModel.mLogoType;
                    } else {
                        needRemoveList.add(recordModel);
                    }
                }
            }
            mRecordList.removeAll(needRemoveList);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the image loader and the adapter's resources.
        if (mImageLoaderService != null) {
            mImageLoaderService.onDestroy();
        }
        if (mTalkingAdapter != null) {
            mTalkingAdapter.onDestroy();
        }
        // Registered by setupUser(), which runs only once a user was found.
        if (mUserModel != null) {
            this.unregisterReceiver(mRefreshUIReceiver);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_back:
                onBackPressed();
                break;
            case R.id.item_edit:
                // Edit mode cannot start while a recording is in progress.
                if (mRecorder != null && mRecorder.isRecording()) {
                    break;
                }

                // Queued auto-play steps are dropped before the list turns editable.
                stopAutoPlaying();
                onEditMode();
                break;

            case R.id.item_done:
                onDoneMode();
                break;

            case R.id.item_favorite:
                doFavoriteAction();
                break;
        }
    }

    /**
     * Back is ignored while recording. Once onPause clears mRecorder, back works again.
     */
    @Override
    public void onBackPressed() {
        if (mRecorder == null || !mRecorder.isRecording()) {
            stopAutoPlaying();
            super.onBackPressed();
        }
    }

    /**
     * Edit mode hides back and favourite, disables the record layout and makes the list editable;
     * onDoneMode() undoes each of these.
     */
    private void onEditMode() {
        mMode = MODE_EDIT;

        mDoneButton.setVisibility(View.VISIBLE);
        mEditButton.setVisibility(View.GONE);
        mBackButton.setVisibility(View.INVISIBLE);
        mFavoriteImage.setVisibility(View.INVISIBLE);
        mRecordLayout.setEnabled(false);
        mTalkingAdapter.setEditable(true);
        mTalkingAdapter.notifyDataSetChanged();
    }

    private void onDoneMode() {
        mMode = MODE_DONE;

        mDoneButton.setVisibility(View.GONE);
        mEditButton.setVisibility(View.VISIBLE);
        mBackButton.setVisibility(View.VISIBLE);
        mFavoriteImage.setVisibility(View.VISIBLE);
        mRecordLayout.setEnabled(true);
        mTalkingAdapter.setEditable(false);
        mTalkingAdapter.notifyDataSetChanged();
    }

    /**
     * Hands invite broadcasts to InviteManager once setupUser() has created it.
     */
    private BroadcastReceiver mInviteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mInviteManager != null) {
                mInviteManager.startInvite(intent);
            }
        }
    };
    /**
     * Queues a reload on mHandler, so the list is rebuilt through the same path as after a send.
     */
    private BroadcastReceiver mRefreshUIReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
            mHandler.sendEmptyMessage(SHOW_NOT_FRIEND_UI);
        }
    };

    /**
     * Updates the recording dialog's level meter. The level is bucketed first; for example, 50
     * gives index 2, and that entry of DefaultAdapter.VOICE_SIZE_ARRAY is shown. Nothing is drawn
     * once the recording has stopped.
     */
    @Override
    public void onVoiceChanged(int voiceSize) {
        if (mCurrentRecordModel != null) {
            mLastVoiceSize = voiceSize;
            mLastSizeIndex = getCurrentVoiceSizeIndex(voiceSize);
            if (!mRecordStop) {
                SeekbarUI seekbarUI = (SeekbarUI) getSupportFragmentManager().findFragmentByTag(SEEKBAR);
                if (seekbarUI != null) {
                    seekbarUI.updateUI(DefaultAdapter.VOICE_SIZE_ARRAY[mLastSizeIndex]);
                }
            }
        }

    }

    /**
     * While recording, each progress value is posted to mHandler in arg1. With no message being
     * recorded, queued progress messages are removed instead.
     */
    @Override
    public void onProgressChanged(int progress) {
        if (mCurrentRecordModel == null) {
            mHandler.removeMessages(MSG_REFRESH_PROGRESS);
        } else if (!mRecordStop) {
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_REFRESH_PROGRESS;
            msg.arg1 = progress;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Maps a voice level to a bucket from 0 to 6 using the limits 46, 48, 51, 55, 60 and 68: 45
     * gives 0, 57 gives 4 and 70 gives 6. Any level of 46 or more also sets mHadTalk. The result
     * indexes DefaultAdapter.VOICE_SIZE_ARRAY, which needs at least seven entries.
     */
    private int getCurrentVoiceSizeIndex(int voiceSize) {
        int index;

        if (voiceSize < 46) {
            index = 0;
        } else if (voiceSize < 48) {
            index = 1;
            mHadTalk = true;
        } else if (voiceSize < 51) {
            index = 2;
            mHadTalk = true;
        } else if (voiceSize < 55) {
            index = 3;
            mHadTalk = true;
        } else if (voiceSize < 60) {
            index = 4;
            mHadTalk = true;
        } else if (voiceSize < 68) {
            index = 5;
            mHadTalk = true;
        } else {
            index = 6;
            mHadTalk = true;
        }

        return index;
    }

    /**
     * Starts a voice recording when the storage card is present and nothing else is recording. The
     * recorder must exist and be idle, no message may be pending, and mRecordStop must be true.
     * Returns true only when recording started; auto-play is switched off first in either case.
     */
    @Override
    public boolean onRecordStart(UserModel userModel) {
        boolean result = false;
        if (!FileUtil.hasStorageCard()) {
            ToastUtil.ShowLongToast(this, R.string.sdcard_not_found);
        } else {
            setUIAutoPlayEnable(false);
            stopAutoPlaying();
            if (mRecorder != null && !mRecorder.isRecording()
                    && mCurrentRecordModel == null && mRecordStop) {
                mRecordStop = false;
                mHadTalk = false;
                // Start time for the one-second minimum checked in onRecordStop.
                startTime = System.currentTimeMillis();

                mRecorder.setOnVoiceChangeListener(this);
                mRecorder.setOnProgressChangeListener(this);

                // Shows the recording dialog under SEEKBAR; onTouchEvent changes its text and
                // onVoiceChanged its level.
                SeekbarUI.newInstance("Move up to cancel").show(getSupportFragmentManager(), SEEKBAR);
                mCurrentRecordModel = new RecordModel();
                mCurrentRecordModel.mMessageID = UUIDUtil.getUUID();
                // The recorder writes to a file named after the message id plus .pcm, so each
                // recording gets its own file.
                mCurrentRecordModel.mRecordName = mCurrentRecordModel.mMessageID + ".pcm";
                mCurrentRecordModel.mMessageType = RecordModel.MESSAGE_TYPE_VOICE;


                mRecorder.start(mCurrentRecordModel.mRecordName);
                result = true;

            }
        }
        return result;
    }


    long startTime;

    /**
     * Ends a recording. With cancel true it discards the clip; otherwise it saves it unless it is
     * shorter than one second. Returns false only when a normal release finds nothing being
     * recorded.
     */
    @Override
    public boolean onRecordStop(UserModel userModel, boolean cancel) {
        boolean result = true;

        // The recording dialog closes on every stop, cancelled or not.
        SeekbarUI seekbarUI = (SeekbarUI) getSupportFragmentManager().findFragmentByTag(SEEKBAR);
        if (seekbarUI != null) {
            seekbarUI.dismiss();
        }

        // true comes from the drag-up cancel in onTouchEvent. While a recording is in progress it
        // stops the recorder (onPause may have stopped and dropped it already) and saves no record.
        if (cancel && !mRecordStop) {
            if (mRecorder != null) {
                mRecorder.stop();
            }
            mCurrentRecordModel = null;
            mRecordStop = true;
            setUIAutoPlayEnable(true);
        }else {
            // Nothing to save: there is no recorder, no pending message, or the recording has
            // already stopped.
            if (mRecorder == null || mCurrentRecordModel == null || mRecordStop) {
                result = false;
            } else {
                mLastVoiceSize = -1;
                mLastSizeIndex = -1;
                long endTime = System.currentTimeMillis();
                // Releases under a second are discarded with a notice. Pressed at 1000 ms and
                // released at 1700 ms gives 700, which is under 1000, so the recorder stops and no
                // record is kept.
                if (endTime - startTime < 1000) {
                    TooShortMesageUI tooShortMesageUI = TooShortMesageUI.newInstance();
                    tooShortMesageUI.show(getSupportFragmentManager(), TOO_SHORT_MESSAGE);

                    mRecorder.stop();
                    mCurrentRecordModel = null;
                    mRecordStop = true;
                    setUIAutoPlayEnable(true);

                } else {
                    // Marked stopped at once, but mCurrentRecordModel stays set until the thread
                    // ends. So onRecordStart refuses a new recording until this one is stored or
                    // dropped.
                    mRecordStop = true;
                    // Stopping the recorder and inserting the row run off the UI thread. The list
                    // refresh goes through mHandler, which was created on the main thread with the
                    // activity. The thread keeps its own reference, as onPause clears mRecorder.
                    final Mp3Recorder recorder = mRecorder;
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // stop() returns the local file path of the clip. A null path, or
                                // a message cleared in the meantime, ends the thread without
                                // saving.
                                String localUrl = recorder.stop();

                                if (mCurrentRecordModel == null || localUrl == null) {
                                    return;
                                }

                                // A second length check on the recorder's own measured time; clips
                                // under MIN_RECORD_TIME are dropped without a record.
                                if (recorder
                                        .getRecordTime() >= ItzmeApplication.MIN_RECORD_TIME) {

                                    // Analytics: length of message
                                    AnalyticTracker.trackEvent(TalkingActivity.this, "message events", "length of message",
                                            Integer.toString(recorder.getRecordTime()));

                                    if (mUserModel.mUserType == UserModel.USER_TYPE_FRIEND) {
                                        mCurrentRecordModel.mToFriendID = mUserModel.mUserID;
                                    } else {
                                        mCurrentRecordModel.mToGroupID = mUserModel.mUserID;
                                        mCurrentRecordModel.mToGroupFriendIDs = mUserModel.getGroupFriendString();
                                    }
                                    mCurrentRecordModel.mFromFriendID = FacebookSession.getLoginUserModel().mUserID;
                                    mCurrentRecordModel.mLocaleUrl = localUrl;
                                    mCurrentRecordModel.mRecordTime = UTCDateUtil.getCurrentUTCTime();
                                    mCurrentRecordModel.mMessageType = RecordModel.MESSAGE_TYPE_VOICE;
                                    mCurrentRecordModel.mImportType = userImport;
                                    mCurrentRecordModel.mUserType = userType;
                                    if (userImport == UserModel.USER_IMPORT_PHONEBOOK) {
                                        mCurrentRecordModel.mPhoneNumber = mUserModel.mPhoneNumber;
                                        mCurrentRecordModel.mUserName = mUserModel.mFullName;
                                        mCurrentRecordModel.mContactId = mUserModel.mUserID;
                                    }
                                    // Same order as the other sends: insert, reload through
                                    // mHandler, then ask for upload.
                                    mRecordDao.insert(mCurrentRecordModel);
                                    mHandler.sendEmptyMessage(MSG_REFRESH_LIST);

                                    sendBroadcast(new Intent("com.telratia.itzme.ACTION_START_TO_UPLOAD"));
                                }
                            } finally {
                                // Runs on every exit, including the early returns, so the next
                                // recording is allowed and auto-play is re-enabled.
                                mCurrentRecordModel = null;
                                setUIAutoPlayEnable(true);
                            }
                        }
                    }.start();
                }
            }
        }
        return result;
    }

    /**
     * Toggles this user in the favourites table. The star changes only when the DAO reports
     * success: delete returning true, or insert returning something other than -1.
     */
    private void doFavoriteAction() {
        if (mUserModel == null) {
            return;
        }

        FavoriteModel favoriteModel = new FavoriteModel();
        favoriteModel.mFavoriteID = toUserID;
        favoriteModel.mUserType = userType;
        favoriteModel.mImportType = userImport;
        if (userImport == UserModel.USER_IMPORT_PHONEBOOK) {
            favoriteModel.mUserName = mUserModel.mFullName;
            favoriteModel.mPhoneNumber = mUserModel.mPhoneNumber;
        }

        // Last access time in milliseconds, stored with a new favourite.
        favoriteModel.mLastAccessTime = System.currentTimeMillis();
        if (mFavoriteDao.isHaveRecord(favoriteModel.mFavoriteID)) {
            if (mFavoriteDao.delete(favoriteModel.mFavoriteID)) {
                mFavoriteImage.setImageResource(R.drawable.star2);
            }
        } else {
            if (mFavoriteDao.insert(favoriteModel) != -1) {
                mFavoriteImage.setImageResource(R.drawable.star);
            }
        }
    }

    /**
     * Shows the default logo at once. It then uses the cached drawable if its bitmap is still
     * usable, or starts an asynchronous load when it is missing or recycled.
     */
    protected void setImageIcon() {
        mIconImage.setImageResource(getDefaultLogo());

        if (mUserModel.mLogoDrawable != null) {
            Bitmap bitmap = ((BitmapDrawable) mUserModel.mLogoDrawable).getBitmap();
            if (bitmap == null || bitmap.isRecycled()) {
                loadImageIcon();
            } else {
                mIconImage.setImageBitmap(bitmap);
            }
        } else {
            loadImageIcon();
        }
    }

    /**
     * Queues a logo load for mUserModel. The result replaces the icon and is cached on the user
     * model, so the next setImageIcon() can use it without loading again.
     */
    private void loadImageIcon() {
        ImageLoaderService.TaskModel taskModel
                = new ImageLoaderService.TaskModel();
        taskModel.mBaseModel = mUserModel;
        taskModel.mListener = new ImageLoaderService.TaskListener() {
            @Override
            public void onTaskFinish(ImageLoaderService.TaskModel taskModel,
                                     Drawable result) {
                if (result != null) {
                    if (mIconImage != null) {
                        mIconImage.setImageDrawable(result);
                        mUserModel.mLogoDrawable = result;
                    }
                }
            }
        };
        mImageLoaderService.addTask(taskModel);
    }

    /**
     * Male and group logo types get their own images; every other type falls back to the female
     * image.
     */
    protected int getDefaultLogo() {
        int id;
        switch (mUserModel.mLogoType) {
            case UserModel.LOGO_TYPE_MALE:
                id = R.drawable.img_male;
                break;
            case UserModel.LOGO_TYPE_GROUP:
                id = R.drawable.img_all;
                break;
            default:
                id = R.drawable.img_female;
                break;
        }
        return id;
    }

    /**
     * The menu holds one item with id 0, labelled edit in done mode and done in edit mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mMode == MODE_DONE) {
            menu.clear();
            menu.add(0, 0, 0, R.string.edit);
        } else {
            menu.clear();
            menu.add(0, 0, 0, R.string.done);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Item 0 toggles the mode; every selection is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                if (mMode == MODE_DONE) {
                    onEditMode();
                } else {
                    onDoneMode();
                }
                break;
        }
        return true;
    }

    /**
     * Stops the auto-play chain by clearing the flag and removing queued continue messages.
     * Playback already running is not stopped here.
     */
    private void stopAutoPlaying() {
        mAutoPlay = false;
        mHandler.removeMessages(MSG_CONTINUE_PLAYING);
    }

    /**
     * Handles a tap on a message. Voice messages play, or stop if the same row was tapped last.
     * Images open full screen, and other types do nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        setUIAutoPlayEnable(false);
        stopAutoPlaying();
        mPlayingModel = mRecordList.get(position);
        if (mPlayingModel != null) {
            switch (mPlayingModel.mMessageType) {
                case RecordModel.MESSAGE_TYPE_VOICE:
                    int index;
                    synchronized (mRecordList) {
                        index = mRecordList.indexOf(mPlayingModel);
                    }
                    // A new row starts playback and the same row again stops it. Tapping row 3
                    // plays it; a second tap on row 3 stops all playback, resets the position to
                    // -1 and re-enables the auto-play controls.
                    if (index != mStartPlayPosition) {
                        mStartPlayPosition = index;
                        playRecord(mPlayingModel, true);
                    } else {
                        Mp3Player.getInstance().stopAll();
                        stopAutoPlaying();
                        mStartPlayPosition = -1;
                        mPlayingModel = null;
                        setUIAutoPlayEnable(true);
                        notifyToAutoPlay();
                    }
                    break;
                case RecordModel.MESSAGE_TYPE_IMAGE:

                    // The full-screen view gets the stored image path or URI.
                    Intent intent = new Intent(this, FullScreenActivity.class);
                    intent.putExtra(FullScreenActivity.FILE_URI, mPlayingModel.mImageUri);
                    startActivity(intent);

                    break;
            }
        }
    }

    /**
     * Plays a downloaded voice message through the shared Mp3Player. fromItemClick tells whether a
     * tap or auto-play started it, and the listener passes it on to onPlayStart and onPlayStop.
     */
    private void playRecord(final RecordModel recordModel, final boolean fromItemClick) {
        if (!FileUtil.hasStorageCard()) {
            ToastUtil.ShowLongToast(this, R.string.sdcard_not_found);
        } else {

            // Analytics: message played
            AnalyticTracker.trackEvent(this, "message events",
                    mUserModel.mUserType != UserModel.USER_TYPE_FRIEND ? "group message played" : "message played",
                    null);
            if (recordModel != null && recordModel.mLocaleUrl != null) {
                File file = new File(recordModel.mLocaleUrl);
                // Plays only if the file is on disk and, for auto-play, only if auto-play is still
                // on; a chain stopped in the meantime ends here.
                if (file.exists() && (fromItemClick || mAutoPlay)) {
                    Mp3Player.getInstance().playRecord(recordModel.mLocaleUrl,
                            recordModel, new Mp3Recorder.OnAudioListener() {
                                @Override
                                public void onStart(Object object, AudioTrack audioTrack) {
                                    onPlayStart((RecordModel) object, fromItemClick);
                                }

                                @Override
                                public void onFinish(Object object, AudioTrack audioTrack) {
                                    onPlayStop((RecordModel) object, fromItemClick);
                                }
                            });
                }
            }
        }
    }

    /**
     * Base-class playback hooks are left empty; this screen uses the listener built in
     * playRecord() instead.
     */
    @Override
    protected void onPlayStart(Object object, AudioTrack audioTrack) {

    }

    @Override
    protected void onPlayFinish(Object object, AudioTrack audioTrack) {

    }

    /**
     * Shows the playing animation on the row and marks a received message read. A tap-started play
     * switches auto-play off until it ends.
     */
    private void onPlayStart(RecordModel recordModel, boolean fromItemClick) {
        if (fromItemClick) {
            mAutoPlay = false;
        }
        int index = mRecordList.indexOf(recordModel);
        // Converts the list position to a child of the visible rows: with index 12 and first
        // visible position 10, the row is child 2. A row scrolled out of view gives null.
        View layout = mTalkingListView.getChildAt(index - mTalkingListView.getFirstVisiblePosition());
        if (layout != null) {
            View animImage = layout.findViewById(R.id.item_sound_anim);
            if (animImage != null && animImage instanceof ImageView) {

                // mark an incoming message as read
                if (recordModel.mRecordType == RecordModel.TYPE_RECEIVE){

                    // Recolours the time text to show the message as read.
                    TextView tvMin = (TextView) layout.findViewById(R.id.item_time);
                    tvMin.setTextColor(getResources().getColor(R.color.login_title_color));
                    recordModel.mHadRead=true;
                    mRecordDao.update(recordModel);
                }
                
                animImage.setVisibility(View.VISIBLE);
                AnimationDrawable animationDrawable = (AnimationDrawable) animImage.getBackground();
                animationDrawable.start();
            }
        } else {
            // A row out of view is still marked read, just without the visual change.
            if (recordModel.mRecordType == RecordModel.TYPE_RECEIVE) {
                recordModel.mHadRead = true;
                mRecordDao.update(recordModel);
            }
        }



    }

    /**
     * Stops the row animation and, if auto-play is on, queues the next step with the finished
     * record attached. A tap-started play turns auto-play on as it ends, so the chain starts from
     * the tapped message.
     */
    private void onPlayStop(RecordModel recordModel, boolean fromItemClick) {

        if (recordModel != null) {

            if (fromItemClick) {
                mAutoPlay = true;
            }
            int index = mRecordList.indexOf(recordModel);
            View layout = mTalkingListView.getChildAt(index - mTalkingListView.getFirstVisiblePosition());
            if (layout != null) {
                View animImage = layout.findViewById(R.id.item_sound_anim);
                if (animImage != null && animImage instanceof ImageView) {
                    AnimationDrawable animationDrawable = (AnimationDrawable) animImage.getBackground();
                    animationDrawable.stop();
                    animImage.setVisibility(View.GONE);
                }
            }

            if (mAutoPlay) {
                Message msg = mHandler.obtainMessage();
                msg.what = MSG_CONTINUE_PLAYING;
                msg.obj = recordModel;
                mHandler.sendMessage(msg);
            }

        }
    }

    private void checkToContinuePlaying(RecordModel recordModel) {
        synchronized (mRecordList) {
            int index = mRecordList.indexOf(recordModel);
            // The list is sorted newest first, so index - 1 is the next newer message and
            // auto-play walks toward the top. With [C, B, A], where C is newest, finishing A
            // (index 2) plays B (index 1), then C (index 0). Finishing C, or reaching a text, an
            // image or a voice message not yet downloaded, stops the chain and resets the play state.
            if (index > 0 && mRecordList.get(index - 1).mMessageType == RecordModel.MESSAGE_TYPE_VOICE
                    && mRecordList.get(index - 1).mLocaleUrl != null) {
                mPlayingModel = mRecordList.get(index - 1);
            } else {
                mAutoPlay = false;
                mPlayingModel = null;
                mStartPlayPosition = -1;
                setUIAutoPlayEnable(true);
                notifyToAutoPlay();
            }
        }


        // Auto-play steps pass false, so playRecord() checks mAutoPlay again before starting.
        if (mPlayingModel != null && mAutoPlay) {
            playRecord(mPlayingModel, false);
        }
    }

    /**
     * Returns the record now playing or chosen next, or null.
     */
    public RecordModel getAutoPlaingRecord() {
        return mPlayingModel;
    }


    /*
     take pictures
     */
    private String mCurrentPhotoPath;

    /**
     * Starts the camera. For CAMERA_REQ_CODE it first makes a file and passes it as EXTRA_OUTPUT,
     * so the camera writes the image there and onActivityResult later reads mCurrentPhotoPath.
     */
    private void dispatchTakePictureIntent(int actionCode) {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        switch (actionCode) {
            case CAMERA_REQ_CODE:
                File f = null;

                try {
                    f = setUpPhotoFile();
                    mCurrentPhotoPath = f.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                } catch (IOException e) {
                    // When the file cannot be made, the camera still opens, but the null path
                    // means its result sends nothing.
                    e.printStackTrace();
                    mCurrentPhotoPath = null;
                }
                break;
            default:
                break;
        } // switch

        startActivityForResult(takePictureIntent, actionCode);
    }

    private File setUpPhotoFile() throws IOException {

        File f = createImageFile();
        mCurrentPhotoPath = f.getAbsolutePath();

        return f;
    }

    /**
     * Makes a JPEG file in a hidden images folder on external storage, named IMG_ plus the current
     * time. createTempFile adds a unique part between prefix and suffix, so two shots in the same
     * second get different names.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
        String externalStorageDirectory = Environment.getExternalStorageDirectory().toString();
        File albumF = new File(externalStorageDirectory + "/.atzme/images/");
        if (!albumF.exists()) {
            albumF.mkdirs();
        }
        return File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, albumF);
    }

    /**
     * Receives the CameraUI choice: camera capture or a gallery pick.
     */
    @Override
    public void OnItemSelected(int which) {
        switch (which) {
            case CameraUI.TYPE_CAMERA:
                dispatchTakePictureIntent(CAMERA_REQ_CODE);
                break;
            case CameraUI.TYPE_IMAGE:
                // A gallery pick limited to local images and wrapped in a chooser; the result
                // arrives under IMG_REQ_CODE.
                Intent intent = new Intent(
                        Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);


                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                Intent chooserIntent = Intent.createChooser(intent,
                        "DUMMY_TOKEN");
                startActivityForResult(chooserIntent, IMG_REQ_CODE);
                break;

        }

    }

    /**
     * Drives drag-to-cancel while the record control is held. On moves it compares the first y
     * with the current one: more than 100 pixels up switches the dialog to the release text, and
     * moving back restores the move text. On release, the same test decides between cancelling and
     * a normal stop, and then the gesture state resets.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        switch ((event.getAction())) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:

                break;
            case MotionEvent.ACTION_MOVE:
                // The first move of a gesture fixes the start point.
                if (y1 == 0) {
                    y1 = event.getY();

                }

                y2 = event.getY();
                // Screen y grows downward, so y1 - y2 is the upward distance. From 800 to 650 is
                // 150, which is over 100, so the cancel text shows.
                if (y1 - y2 > 100) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Acts only on the first crossing, since the flag stops repeated
                            // updates. If the dialog is no longer found, it is shown again with
                            // the new text.
                            if (flagSeekbarShown) {
                                SeekbarUI seekbarUI = (SeekbarUI) getSupportFragmentManager().
                                        findFragmentByTag(SEEKBAR);
                                if (seekbarUI != null) {
                                    seekbarUI.changeText("Release to cancel");
                                } else {
                                    seekbarUI = SeekbarUI.newInstance("Release to cancel");
                                    seekbarUI.show(getSupportFragmentManager(),
                                            SEEKBAR);
                                }
                                flagSeekbarShown = false;
                            }

                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!flagSeekbarShown) {
                                SeekbarUI seekbarUI = (SeekbarUI) getSupportFragmentManager().
                                        findFragmentByTag(SEEKBAR);
                                if (seekbarUI != null) {
                                    seekbarUI.changeText("Move up to cancel");
                                } else {
                                    seekbarUI = SeekbarUI.newInstance("Move up to cancel");
                                    seekbarUI.show(getSupportFragmentManager(),
                                            SEEKBAR);
                                }
                                flagSeekbarShown = true;
                            }

                        }
                    });
                }


                break;

            case MotionEvent.ACTION_UP:

                y2 = event.getY();
                // y1 > 0 requires at least one move, so a release without moves always stops
                // normally and keeps the recording.
                if (y1 > 0 && y1 - y2 > 100) {
                    // Cancel record
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TalkingActivity.this, "Message is cancelled.", Toast.LENGTH_SHORT)
                                    .show();
                            llRecord.onRecordStop(llRecord, true);
                        }
                    });
                } else {
                    //Stop Record
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            llRecord.onRecordStop(llRecord, false);
                        }
                    });
                }
                // Clears the gesture so the next one captures a fresh start point.
                y1 = 0;
                y2 = 0;
                flagSeekbarShown = true;

                break;

            default:
                // Other actions go to the default handling.
                result = super.onTouchEvent(event);
                break;
        }
        return result;
    }


    /**
     * Checks a phonebook number against the server in the background. If the first entry of the
     * response's exist array has a uuid matching a stored friend, ignoring case, that friend is
     * returned and replaces the phonebook model. Any failure, such as a network error, bad JSON or
     * a missing array, returns null and keeps the phonebook model.
     */
    private class AsyncCheckPhone extends AsyncTask<String, Void, UserModel> {
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {

            // Progress dialog shown while the check runs; dismissed in onPostExecute.
            pd = ProgressDialog.show(TalkingActivity.this, "", "Loading...");
            super.onPreExecute();
        }

        @Override
        protected UserModel doInBackground(String... params) {
            try {
                // Looper.prepare throws if the worker thread already has a looper, as a reused
                // pool thread can; that exception is swallowed.
                Looper.prepare();
            } catch (Exception e) {
            }

            try {
                String response = ItzmeSession.checkPhone(params[0]);
                JSONObject jsonobject = new JSONObject(response);
                String result;
                if (jsonobject != null) {

                    result = jsonobject.optString("result");
                    JSONArray exist = jsonobject.optJSONArray("exist");
                    JSONArray invite = jsonobject.optJSONArray("invite");

                    // Only the first exist entry is used. A missing array throws here and ends in
                    // the catch below.
                    JSONObject obj = exist.getJSONObject(0);

                    if (obj != null) {

                        String existUuid = obj.optString("uuid");
                        // With no stored friends there is nothing to match, and null is returned.
                        List<UserModel> friendList = FriendDao.getInstance().getAll();

                        // Do it only when the friend list is not empty
                        if (friendList != null && friendList.size() > 0) {

                            for (UserModel fr : friendList) {

                                if (fr.mUUID != null && fr.mUUID.equalsIgnoreCase(existUuid)) {
                                    return fr;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(UserModel userModel) {
            pd.dismiss();
            if (userModel != null) {
                mUserModel = userModel;
            }

            // setupUser() runs again with the final user model, then setupResume() does the work
            // onResume skipped. Clearing pauseOnResume afterwards lets later onResume calls run it
            // normally.
            setupUser();
            setupResume();

            pauseOnResume = false;
            super.onPostExecute(userModel);
        }

    }


}
