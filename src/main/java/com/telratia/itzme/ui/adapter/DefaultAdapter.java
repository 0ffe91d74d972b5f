/*
 * Renders one list row per model, showing a logo, a name, an unheard-message count and a record
 * control, and lets that control record a voice message for the row's user. The adapter registers
 * itself with the Mp3Recorder to receive voice-level and progress callbacks, and draws them on the
 * recording row's meter and seek bar. Only one recording runs at a time: mCurrentRecordingUser and
 * mCurrentRecordModel are set by onRecordStart and cleared by finishRecording on the UI thread.
 * onRecordStop stops the recorder on a background thread, stores a long-enough recording through
 * RecordDao and broadcasts an upload action. Rows are found later through view tags, so callbacks
 * for rows that have scrolled off do nothing.
 */
package com.telratia.itzme.ui.adapter;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telratia.itzme.R;
import com.telratia.itzme.data.dao.RecordDao;
import com.telratia.itzme.data.model.BaseModel;
import com.telratia.itzme.data.model.RecordModel;
import com.telratia.itzme.data.model.UserModel;
import com.telratia.itzme.service.FacebookSession;
import com.telratia.itzme.service.ImageLoaderService;
import com.telratia.itzme.service.ItzmeApplication;
import com.telratia.itzme.service.Mp3Recorder;
import com.telratia.itzme.ui.BaseActivity;
import com.telratia.itzme.ui.view.RecordLinearLayout;
import com.telratia.itzme.ui.view.RecordView;
import com.telratia.itzme.ui.view.SeekBar;
import com.telratia.itzme.util.FileUtil;
import com.telratia.itzme.util.ToastUtil;
import com.telratia.itzme.util.UTCDateUtil;
import com.telratia.itzme.util.UUIDUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public abstract class DefaultAdapter<T extends BaseModel> extends BaseAdapter
		implements RecordLinearLayout.OnRecordListener, Mp3Recorder.OnVoiceChangeListener, Mp3Recorder.OnProgressChangeListener {

	/**
	 * Level drawables chosen by the index from getCurrentVoiceSizeIndex, which yields 0 to 3, so
	 * that method only picks among the first four entries.
	 */
	public static final int[] VOICE_SIZE_ARRAY =
	{ R.drawable.volume0, R.drawable.volume1, R.drawable.volume2, R.drawable.volume3, R.drawable.volume4, R.drawable.volume5, R.drawable.volume6 };

	private Context mContext;

	private ListView mListView;

	private List<T> mDataList;

	private ImageLoaderService mImageLoaderService;

	private Mp3Recorder mRecorder;

	/**
	 * Record being built for the active capture; it is non-null from onRecordStart until
	 * finishRecording runs, and while it is set a second start is refused.
	 */
	private RecordModel mCurrentRecordModel;

	/**
	 * Also the tag used to find the recording row's RecordView, so getView and every recorder
	 * callback key off this model's equals.
	 */
	private UserModel mCurrentRecordingUser;

	/**
	 * Holds the last level reported while recording; onRecordStop resets this and mLastSizeIndex
	 * to -1.
	 */
	private int mLastVoiceSize = -1;

	private int mLastSizeIndex = -1;

	/**
	 * False only between a start and the matching stop request. It is set to true before the
	 * background stop finishes, so late level or progress callbacks stop redrawing the row.
	 */
	private boolean mRecordStop = true;

	/**
	 * Set by getCurrentVoiceSizeIndex once any level of 50 or more is seen, and reset at each
	 * start.
	 */
	private boolean mHadTalk = false;

	public DefaultAdapter(Context context, List<T> list, ListView listView,Mp3Recorder recorder,ImageLoaderService imageLoaderService) {
		this.mContext = context;
		this.mListView = listView;
		this.mDataList = list;
		this.mRecorder = recorder;
		this.mImageLoaderService = imageLoaderService;
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row IDs are just positions, so they are not stable across list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DefaultHolder holder;
		// A recycled row reuses the holder stored in its tag, which avoids repeated findViewById
		// calls.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_default, null);
			holder = new DefaultHolder();
			holder.mLogoImage = (ImageView) convertView.findViewById(R.id.item_image);
			holder.mNameText = (TextView) convertView.findViewById(R.id.item_title);
			holder.mNumberText = (TextView) convertView.findViewById(R.id.item_number);
			holder.mSeekBar = (SeekBar) convertView.findViewById(R.id.item_seekbar);
			holder.mSoundSizeImage = (ImageView) convertView.findViewById(R.id.item_sound_size);
			holder.mDropImage = (ImageView) convertView.findViewById(R.id.item_drop);
			holder.mUploadFailureImage = (ImageView) convertView.findViewById(R.id.item_upload_failure);
			convertView.setTag(holder);
		} else {
			holder = (DefaultHolder) convertView.getTag();
		}
		T model = mDataList.get(position);
		BaseModel baseModel = getBaseModel(model);
		// Retagging on every bind moves the RecordView tag to the model now shown, so
		// findViewWithTag(mCurrentRecordingUser) finds only the row that currently displays that
		// user.
		setOnRecordClick((RecordView) convertView.findViewById(R.id.item_sound), baseModel);
		// A rebound recording row takes its progress from the recorder. All other rows are reset,
		// so a recycled view never shows another user's progress.
		if (mCurrentRecordingUser != null && baseModel.equals(mCurrentRecordingUser)) {
			holder.mSeekBar.setVisibility(View.VISIBLE);
			holder.mSeekBar.setProgress(mRecorder.getProgress());
			holder.mSoundSizeImage.setVisibility(View.VISIBLE);
		} else {
			holder.mSeekBar.setVisibility(View.GONE);
			holder.mSeekBar.setDefault();
			holder.mSoundSizeImage.setVisibility(View.INVISIBLE);
		}
		// A null or empty URL goes straight to the placeholder and skips the cache and the loader.
		if (baseModel.mLogoUrl != null && !baseModel.mLogoUrl.equals("")) {
			setImageIcon(holder, baseModel);
		} else {
			// The recycled view may still carry the tag of a logo being loaded for its last user.
			holder.mLogoImage.setTag(null);
			holder.mLogoImage.setImageResource(R.drawable.placeholder_noimage);
		}
		// Base styling runs before initView so a subclass can override these visibilities, as
		// FavoriteAdapter does in reorder mode.
		setUnhearRecordStyle(holder, baseModel);
		setState(holder, baseModel);
		initView(holder, model);
		return convertView;
	}

	/**
	 * Shows the upload-failure mark only when the model's mFailured flag is set.
	 */
	protected void setState(DefaultHolder holder, BaseModel baseModel) {
		if (baseModel.mFailured) {
			holder.mUploadFailureImage.setVisibility(View.VISIBLE);
		} else {
			holder.mUploadFailureImage.setVisibility(View.INVISIBLE);
		}
	}

	@SuppressWarnings("unused")
	private void setContactPhoto(DefaultHolder holder, BaseModel baseModel, Context c) {
		try {
			InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(c.getContentResolver(),
					ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(baseModel.mUserID)));
			if (in != null) {
				baseModel.mLogoBitmap = BitmapFactory.decodeStream(in);
				if (baseModel.mLogoBitmap != null && !baseModel.mLogoBitmap.isRecycled()) {
					holder.mLogoImage.setImageBitmap(baseModel.mLogoBitmap);
				}
			} else {
				holder.mLogoImage.setBackgroundResource(R.drawable.placeholder_noimage);
			}
			if (in != null) {
				in.reset();
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lets the RecordView hand its tagged model back to this adapter's OnRecordListener methods.
	 */
	private void setOnRecordClick(RecordView v, BaseModel model) {
		v.setTag(model);
		v.setOnRecordListener(this);
	}

	protected void setUnhearRecordStyle(DefaultHolder holder, BaseModel baseModel) {
		// Counts above 99 are written back into the model as 99, so 150 shows "99" and stays 99 on
		// the model.
		if (baseModel.mMessageNumber > 0) {
			if (baseModel.mMessageNumber > 99) {
				baseModel.mMessageNumber = 99;
			}
			holder.mNumberText.setText(baseModel.mMessageNumber + "");
			holder.mNumberText.setVisibility(View.VISIBLE);
		} else {
			// A zero or negative count hides the badge but keeps the text at "0".
			holder.mNumberText.setText("0");
			holder.mNumberText.setVisibility(View.INVISIBLE);
		}
	}

	/*********************************************** OnRecordListener start ***********************************************/

	@Override
	public void onVoiceChanged(int size) {
		// Callbacks that arrive with no active recording are ignored.
		if (mCurrentRecordingUser != null) {
			mLastVoiceSize = size;
			// For example, a level of 65 maps to index 2 and shows volume2.
			mLastSizeIndex = getCurrentVoiceSizeIndex(size);
			RecordView v = (RecordView) mListView.findViewWithTag(mCurrentRecordingUser);
			if (v != null && !mRecordStop) {
				// The RecordView must sit two levels below the row LinearLayout that holds
				// item_sound_size and item_seekbar; the same walk is used in every callback.
				LinearLayout parent = (LinearLayout) v.getParent().getParent();
				ImageView soundSizeImage = (ImageView) parent.findViewById(R.id.item_sound_size);
				soundSizeImage.setImageResource(VOICE_SIZE_ARRAY[mLastSizeIndex]);
				soundSizeImage.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onProgressChanged(int progress) {
		if (mCurrentRecordingUser != null) {
			RecordView v = (RecordView) mListView.findViewWithTag(mCurrentRecordingUser);
			if (v != null && !mRecordStop) {
				LinearLayout parent = (LinearLayout) v.getParent().getParent();
				SeekBar seekBar = (SeekBar) parent.findViewById(R.id.item_seekbar);
				seekBar.setVisibility(View.VISIBLE);
				seekBar.setProgress(progress);
			}
		}
	}

	@Override
	public boolean onRecordStart(UserModel user) {
		boolean start = false;
		if (!FileUtil.hasStorageCard()) {
			ToastUtil.ShowLongToast(mContext, R.string.sdcard_not_found);
		} else if (mRecorder != null && !mRecorder.isRecording() && mCurrentRecordModel == null && mCurrentRecordingUser == null) {
			start = true;
			mCurrentRecordingUser = user;
			mRecordStop = false;
			mHadTalk = false;
			((BaseActivity) mContext).setUIAutoPlayEnable(false);
			RecordView v = (RecordView) mListView.findViewWithTag(user);
			if (v != null) {
				LinearLayout parent = (LinearLayout) v.getParent().getParent();
				ImageView soundSizeImage = (ImageView) parent.findViewById(R.id.item_sound_size);
				soundSizeImage.setVisibility(View.VISIBLE);
				SeekBar seekBar = (SeekBar) parent.findViewById(R.id.item_seekbar);
				seekBar.setVisibility(View.VISIBLE);
				seekBar.setDefault();
			}
			// The listeners are set before start so that the first callbacks already reach this
			// adapter.
			mRecorder.setOnVoiceChangeListener(this);
			mRecorder.setOnProgressChangeListener(this);
			mCurrentRecordModel = new RecordModel();
			// The message ID is a UUID, and the capture file is named after it with a ".pcm"
			// suffix.
			mCurrentRecordModel.mMessageID = UUIDUtil.getUUID();
			mCurrentRecordModel.mFromFriendID = FacebookSession.getLoginUserModel().mUserID;
			mCurrentRecordModel.mRecordName = mCurrentRecordModel.mMessageID + ".pcm";
			mRecorder.start(mCurrentRecordModel.mRecordName);
		}
		return start;
	}

	@Override
	public boolean onRecordStop(UserModel user, final boolean cancel) {
		boolean stop = false;
		if (mRecorder != null && mCurrentRecordModel != null && mCurrentRecordingUser != null) {
			stop = true;
			// These fields are reset right away, before the thread runs, so the UI stops drawing
			// level and progress immediately.
			mLastVoiceSize = -1;
			mLastSizeIndex = -1;
			mRecordStop = true;
			new Thread() {

				@Override
				public void run() {
					// The recorder stops on this worker thread; a null path is handled like a
					// cancel, and no record is saved.
					String lcoalUrl = mRecorder.stop();
					// A cancelled recording is stopped and cleaned up the same way but not stored.
					if (!cancel && mCurrentRecordModel != null && mCurrentRecordingUser != null && lcoalUrl != null) {
						// Recordings shorter than MIN_RECORD_TIME are dropped and only the UI is
						// reset.
						if (mRecorder.getRecordTime() < ItzmeApplication.MIN_RECORD_TIME) {
							finishRecording(false);
						} else {
							UserModel user = mCurrentRecordingUser;
							// user type 0 is a single friend, anything else a group
							mCurrentRecordModel.mUserType = user.mUserType;
							mCurrentRecordModel.mImportType = user.mImportType;
							// Users imported from the phonebook also carry their number, name and
							// contact ID on the record.
							if (user.mImportType == UserModel.USER_IMPORT_PHONEBOOK) {
								mCurrentRecordModel.mPhoneNumber = user.mPhoneNumber;
								mCurrentRecordModel.mUserName = user.mFullName;
								mCurrentRecordModel.mContactId = user.mUserID;
							}
							// A friend gets mToFriendID; every other user type is treated as a
							// group and gets the group ID plus its member string.
							if (user.mUserType == UserModel.USER_TYPE_FRIEND) {
								mCurrentRecordModel.mToFriendID = user.mUserID;
							} else {
								mCurrentRecordModel.mToGroupID = user.mUserID;
								mCurrentRecordModel.mToGroupFriendIDs = user.getGroupFriendString();
							}
							mCurrentRecordModel.mLocaleUrl = lcoalUrl;
							mCurrentRecordModel.mRecordTime = UTCDateUtil.getCurrentUTCTime();
							// The record is stored before the broadcast, so whatever handles the
							// upload action can find it.
							RecordDao.getInstance().insert(mCurrentRecordModel);
							mContext.sendBroadcast(new Intent("com.telratia.itzme.ACTION_START_TO_UPLOAD"));
							finishRecording(true);
						}
					} else {
						finishRecording(false);
					}
				}
			}.start();
		}
		return stop;
	}

	/**
	 * The UI reset and the clearing of the shared state are posted to the UI thread, and the
	 * context must be an Activity; the same reset runs on both the save path and the discard path.
	 */
	private void finishRecording(final boolean success) {
		((Activity) mContext).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The row lookup must happen before mCurrentRecordingUser is nulled below, or the
				// row could not be found.
				RecordView v = (RecordView) mListView.findViewWithTag(mCurrentRecordingUser);
				if (v != null) {
					if (mCurrentRecordingUser != null) {
						v.setRecording(false);
					}
					LinearLayout parent = (LinearLayout) v.getParent().getParent();
					ImageView soundSizeImage = (ImageView) parent.findViewById(R.id.item_sound_size);
					soundSizeImage.setVisibility(View.INVISIBLE);
					SeekBar seekBar = (SeekBar) parent.findViewById(R.id.item_seekbar);
					seekBar.setVisibility(View.GONE);
				}
				// Clearing both fields is what allows the next onRecordStart to succeed.
				mCurrentRecordModel = null;
				mCurrentRecordingUser = null;
				((BaseActivity) mContext).setUIAutoPlayEnable(true);
			}
		});
	}

	/**
	 * Levels map as follows: under 50 gives 0, 50–59 gives 1, 60–69 gives 2, and 70 or more gives
	 * 3.
	 */
	private int getCurrentVoiceSizeIndex(int size) {
		int index = 0;
		if (size < 50) {
			index = 0;
		} else if ((size >= 50) && (size < 60)) {
			index = 1;
			mHadTalk = true;
		} else if ((size >= 60) && (size < 70)) {
			index = 2;
			mHadTalk = true;
		} else if ((size >= 70)) {
			index = 3;
			mHadTalk = true;
		}
		return index;
	}

	/*********************************************** OnRecordListener end ***********************************************/

	protected void setImageIcon(DefaultHolder holder, final BaseModel baseModel) {
		// The hash of the user ID tags the logo image, and the loader callback looks the image up
		// by the same hash, so a row recycled for another user is not overwritten.
		holder.mLogoImage.setTag(baseModel.mUserID.hashCode());
		//Get image from sdcard cache
		baseModel.mLogoDrawable = mImageLoaderService.getDrawableFromSdcardCache(baseModel.mUserID);
		if (baseModel.mLogoDrawable != null) {
			Bitmap bitmap = ((BitmapDrawable) baseModel.mLogoDrawable).getBitmap();
			if (bitmap != null && !bitmap.isRecycled()) {
				holder.mLogoImage.setImageBitmap(bitmap);
			} else {
				loadImageIcon(holder, baseModel);
			}
		} else {
			//Load from cloud
			loadImageIcon(holder, baseModel);
		}
	}

	/**
	 * Queues an async load and shows the default logo at once. On success the drawable is applied,
	 * and cached on the model, only if a view with the matching tag is still present.
	 */
	protected void loadImageIcon(DefaultHolder holder, final BaseModel baseModel) {
		ImageLoaderService.TaskModel task = new ImageLoaderService.TaskModel();
		task.mBaseModel = baseModel;
		task.mListener = new ImageLoaderService.TaskListener() {

			@Override
			public void onTaskFinish(ImageLoaderService.TaskModel model, Drawable logoDrawable) {
				if (logoDrawable != null) {
					ImageView iconImage = (ImageView) mListView.findViewWithTag(model.mBaseModel.mUserID.hashCode());
					if (iconImage != null) {
						iconImage.setImageDrawable(logoDrawable);
						model.mBaseModel.mLogoDrawable = logoDrawable;
					}
				}
			}
		};
		mImageLoaderService.addTask(task);
		holder.mLogoImage.setImageResource(getDefaultLogo(baseModel));
	}

	/**
	 * The default is the female image unless the logo type is male or group.
	 */
	protected int getDefaultLogo(BaseModel baseModel) {
		int res = R.drawable.img_female;
		switch (baseModel.mLogoType) {
		case BaseModel.LOGO_TYPE_MALE:
			res = R.drawable.img_male;
			break;
		case BaseModel.LOGO_TYPE_GROUP:
			res = R.drawable.img_all;
			break;
		}
		return res;
	}

	/**
	 * Returns the item itself by default; adapters whose items wrap a user return that user, and
	 * getView styles rows and matches recordings by that user.
	 */
	protected BaseModel getBaseModel(T model) {
		return model;
	}

	public List<T> getDataList() {
		return mDataList;
	}

	/**
	 * Only swaps the reference; callers must call notifyDataSetChanged to redraw.
	 */
	public void setDataList(List<T> dataList) {
		this.mDataList = dataList;
	}

	public ListView getListView() {
		return mListView;
	}

	protected abstract void initView(DefaultHolder holder, T model);

	/**
	 * Caches the row's subviews in the row's tag; it is filled once per inflated view.
	 */
	public class DefaultHolder {
		public ImageView mLogoImage;
		public TextView mNameText;
		public ImageView mSoundSizeImage;
		public SeekBar mSeekBar;
		public TextView mNumberText;
		public ImageView mDropImage;
		public ImageView mUploadFailureImage;
	}
}
