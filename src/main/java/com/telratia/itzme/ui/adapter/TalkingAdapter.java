/*
 * Feeds a chat-style ListView with RecordModel messages, picking one of six row layouts from
 * whether a record was sent or received and whether it holds voice, text or an image. The
 * constructor and every notifyDataSetChanged call first run sortByOneDay, which stamps day-header
 * styles and labels onto the models. getView then binds each row from those fields plus the
 * record's state and read flags. Sender icons load asynchronously through ImageLoaderService and
 * are matched back to rows by view tag. Delete and retry buttons route through onClick to the
 * record store and broadcasts, and the record list is the caller's own object, guarded by
 * synchronizing on it.
 */
package com.telratia.itzme.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.telratia.itzme.R;
import com.telratia.itzme.data.dao.RecordDao;
import com.telratia.itzme.data.model.BaseModel;
import com.telratia.itzme.data.model.RecordModel;
import com.telratia.itzme.service.ImageLoaderService;
import com.telratia.itzme.ui.TalkingActivity;
import com.telratia.itzme.util.UTCDateUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * An adapter for message list.
 *
 */
public class TalkingAdapter extends BaseAdapter implements
        View.OnClickListener {
    private Context mContext;
    /**
     * Replaced in the constructor by the caller's list, so removals here and the style changes
     * made by sortByOneDay act on that same list and its models.
     */
    private List<RecordModel> mRecordList = new ArrayList<RecordModel>();
    /**
     * One loader per adapter; onDestroy shuts it down.
     */
    private ImageLoaderService mImageLoaderService;
    /**
     * Searched with findViewWithTag when a sender icon finishes loading, to find the row that
     * still shows that record.
     */
    private ListView mListView;
    /**
     * When true, getView hides the state icons and shows the per-row delete button; changed only
     * through setEditable.
     */
    private boolean mEditState = false;

    /**
     * initial the components and the variable
     *
     * @param context
     * @param list
     * @param listView
     */
    public TalkingAdapter(Context context, List<RecordModel> list,
            ListView listView) {
        mContext = context;
        mRecordList = list;
        mListView = listView;
        mImageLoaderService = new ImageLoaderService();

        // Headers are stamped before the first bind; aq is created after this, which does not
        // matter because sortByOneDay does not use it.
        sortByOneDay();
        aq = new AQuery(mContext);
    }

    /**
     * Regroups day headers before the views are rebuilt, so inserts, removals and retries
     * refreshed through this call keep the header on the first record of each day.
     */
    @Override
    public void notifyDataSetChanged() {
        sortByOneDay();
        super.notifyDataSetChanged();
    }

    /**
     * Override getItemViewType, return the different item type
     *
     * @return the view type
     */
    @Override
    public int getItemViewType(int position) {
        RecordModel model = mRecordList.get(position);
        int msgType = 0;
        // Maps sent voice, text and image to 0, 1 and 2, and received ones to 3, 4 and 5; for
        // example, a received image gives 5. Any other record or message type falls back to 0, a
        // sent voice row. Every value must stay below getViewTypeCount.
        switch (model.mRecordType) {
            // send
            case RecordModel.TYPE_SEND:
                switch (model.mMessageType) {
                    /** sound message */
                    case RecordModel.MESSAGE_TYPE_VOICE:
                        msgType = 0;
                        break;
                    /** image message */
                    case RecordModel.MESSAGE_TYPE_IMAGE:
                        msgType = 2;
                        break;
                    case RecordModel.MESSAGE_TYPE_TEXT:
                        msgType = 1;
                        break;
                }
                break;
            // receive
            case RecordModel.TYPE_RECEIVE:
                switch (model.mMessageType) {
                    /** sound message */
                    case RecordModel.MESSAGE_TYPE_VOICE:
                        msgType = 3;
                        break;
                    /** image message */
                    case RecordModel.MESSAGE_TYPE_IMAGE:
                        msgType = 5;
                        break;
                    case RecordModel.MESSAGE_TYPE_TEXT:
                        msgType = 4;
                        break;
                }
                break;
            default:
                break;
        }
        return msgType;
    }

    /**
     * Override getViewTypeCount, return the different item type count
     *
     * @return the view type count
     */
    @Override
    public int getViewTypeCount() {
        // Must match the six values getItemViewType can return, or the ListView recycler can hand
        // back a row of the wrong layout.
        return 6;
    }

    @Override
    public int getCount() {
        return mRecordList.size();
    }

    @Override
    public RecordModel getItem(int position) {
        return mRecordList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Based on position, so an id changes when an earlier record is deleted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecordModel model = mRecordList.get(position);
        int itemViewType = getItemViewType(position);
        TalkingHolder holder;
        View v = convertView;
        // A recycled convertView comes from the same view type, so its holder already has the
        // right message view; only the fields for this type are set and the others stay null.
        if (v == null) {
            switch (itemViewType) {
                case 0:
                    // Inflated with a null parent, so the layout parameters on the row layout's
                    // root are not applied.
                    v = LayoutInflater.from(mContext).inflate(
                            R.layout.list_item_talking_right_2, null);
                    break;
                case 1:
                    v = LayoutInflater.from(mContext).inflate(
                            R.layout.list_item_text_right, null);
                    break;
                case 2:
                    v = LayoutInflater.from(mContext).inflate(
                            R.layout.list_item_image_right, null);
                    break;
                case 3:
                    v = LayoutInflater.from(mContext).inflate(
                            R.layout.list_item_talking_left_2, null);
                    break;
                case 4:
                    v = LayoutInflater.from(mContext).inflate(
                            R.layout.list_item_text_left, null);
                    break;
                case 5:
                    v = LayoutInflater.from(mContext).inflate(
                            R.layout.list_item_image_left, null);
                    break;
            }

            holder = new TalkingHolder();

            switch (itemViewType) {
                // send
                case 0:
                    // receive
                case 3:
                    holder.mAnimSoundImage = (ImageView) v
                            .findViewById(R.id.item_sound_anim);
                    break;
                case 1:
                case 4:
                    holder.mTextMessage = (TextView) v.findViewById(R.id.tvTextMessage);
                    break;
                case 2:
                case 5:
                    holder.mImageView = (ImageView) v.findViewById(R.id.imgView);
                    break;
            }

            // These views are looked up for every type, so all six row layouts need these ids.
            holder.mDayText = (TextView) v.findViewById(R.id.item_day);
            holder.mDayLayout = (LinearLayout) v.findViewById(R.id.layout_day);
            holder.mDeleteImage = (Button) v.findViewById(R.id.item_delete);
            holder.mStateImage = (ImageView) v.findViewById(R.id.item_state);
            holder.mStateImage_completed = (ImageView) v
                    .findViewById(R.id.item_state_completed);
            holder.mStateImage_read_completed = (ImageView) v
                    .findViewById(R.id.item_state_read_completed);
            holder.mFailureStateImage = (Button) v
                    .findViewById(R.id.item_failure_state);
            holder.mTimeText = (TextView) v.findViewById(R.id.item_time);

            v.setTag(holder);
        } else {
            holder = (TalkingHolder) v.getTag();
        }

        holder.mTimeText.setText(UTCDateUtil
                .formatUTCToLocaleTime(model.mRecordTime));
        // Reset on each bind because the row may be recycled from a failed record; only the
        // upload-failure state shows it again.
        holder.mFailureStateImage.setVisibility(View.GONE);

        // The adapter itself handles the click and finds the record through the tag of the sibling
        // item_icon.
        holder.mFailureStateImage.setOnClickListener(this);

        // Common state shows both completed icons, upload failure hides them and shows the retry
        // button, and uploading shows the uploading drawable in mStateImage.
        if (model.mState == RecordModel.STATE_COMMON) {
            holder.mStateImage.setVisibility(View.INVISIBLE);
            holder.mStateImage_completed.setVisibility(View.VISIBLE);
            holder.mStateImage_read_completed.setVisibility(View.VISIBLE);

        } else if (model.mState == RecordModel.STATE_UPLOAD_FAILURE) {
            holder.mStateImage.setVisibility(View.INVISIBLE);
            holder.mStateImage_completed.setVisibility(View.INVISIBLE);
            holder.mStateImage_read_completed.setVisibility(View.INVISIBLE);
            holder.mFailureStateImage.setVisibility(View.VISIBLE);
        } else if (model.mState == RecordModel.STATE_UPLOADING) {
            holder.mStateImage.setVisibility(View.VISIBLE);
            holder.mStateImage.setImageResource(R.drawable.btn_uploading_small);
            holder.mStateImage_read_completed.setVisibility(View.INVISIBLE);
            holder.mStateImage_completed.setVisibility(View.INVISIBLE);
        }

        // Received rows colour the time by progress: not yet downloaded when mLocaleUrl is null,
        // otherwise unread or read. Sent rows only tell unread from read.
        if (model.mRecordType == RecordModel.TYPE_RECEIVE) {

            int colorID = R.color.unread_message_color;

            if (model.mLocaleUrl == null) {
                colorID = R.color.had_not_download_message_color;
            } else if (!model.mHadRead) {
                colorID = R.color.unread_message_color;
            } else {
                colorID = R.color.login_title_color;
            }

            holder.mTimeText.setTextColor(mContext.getResources().getColor(
                    colorID));
        } else {
            int colorID = R.color.unread_message_color;

            if (model.mHadRead) {
                colorID = R.color.login_title_color;
            }

            holder.mTimeText.setTextColor(mContext.getResources().getColor(
                    colorID));
        }

        // Edit mode overrides every state icon set above; the delete button carries the record id,
        // which deleteRecord reads back as a Long.
        if (mEditState) {
            holder.mFailureStateImage.setVisibility(View.GONE);
            holder.mStateImage.setVisibility(View.INVISIBLE);
            holder.mStateImage_completed.setVisibility(View.INVISIBLE);
            holder.mStateImage_read_completed.setVisibility(View.INVISIBLE);

            holder.mDeleteImage.setVisibility(View.VISIBLE);
            holder.mDeleteImage.setTag(model.mID);
            holder.mDeleteImage.setOnClickListener(this);
        } else {
            holder.mDeleteImage.setVisibility(View.GONE);
        }

        // Runs for every type, since each row layout has an item_icon beside the failure button.
        setImageIcon(holder, model);
        switch (itemViewType) {

            // send
            case 0:
                // receive
            case 3:
                // Rows without a local file leave their animation view as it was.
                if (model.mLocaleUrl != null) {
                    holder.mAnimSoundImage.setTag(model.mLocaleUrl
                            .hashCode());

                    AnimationDrawable startAnim = (AnimationDrawable) holder.mAnimSoundImage
                            .getBackground();

                    // Requires the adapter to be created with a TalkingActivity as its context;
                    // with any other context this cast throws for voice rows.
                    TalkingActivity activity = (TalkingActivity) mContext;
                    RecordModel autoPlayModel = activity.getAutoPlaingRecord();
                    // Only the record the activity is auto-playing, matched by mID, shows a
                    // running animation; start is skipped when it is already running, so the
                    // frames don't restart on every rebind.
                    if (autoPlayModel != null && autoPlayModel.mID == model.mID) {
                        holder.mAnimSoundImage.setVisibility(View.VISIBLE);
                        if (!startAnim.isRunning()) {
                            startAnim.start();
                        }
                    } else {
                        holder.mAnimSoundImage.setVisibility(View.GONE);
                        startAnim.stop();
                    }
                }

                break;
            case 1:
            case 4:
                holder.mTextMessage.setText(model.mTextMessage);
                break;
            case 2:
            case 5:

                try {
                    // AQuery loads the file scaled to a target width of 160; on any exception the
                    // image is cleared, so a recycled row doesn't keep another record's picture.
                    aq.id(holder.mImageView).image(new File(model.mImageUri), 160);
                } catch (Exception e) {
                    e.printStackTrace();
                    holder.mImageView.setImageDrawable(null);
                }

                break;
        }

        // Cleared first, so a recycled header row doesn't keep its day label when it is bound to a
        // middle or footer record.
        holder.mDayLayout.setVisibility(View.GONE);
        holder.mDayText.setText("");

        if (model.mStyle == RecordModel.STYLE_HEADER) {
            holder.mDayLayout.setVisibility(View.VISIBLE);
            holder.mDayText.setText(model.mDayText);
        } else if (model.mStyle == RecordModel.STYLE_FOOTER) {

        }

        return v;
    }

    /**
     * Tags the row's item_icon with the model, shows the default logo and starts its load.
     *
     * @param holder
     * @param model
     */
    protected void setImageIcon(TalkingHolder holder, RecordModel model) {
        // item_icon is found through the failure button's parent, so both must share the same
        // parent view.
        ImageView icon = (ImageView) ((View) holder.mFailureStateImage.getParent()).findViewById(R.id.item_icon);
        // This tag is what the loader callback matches through mListView.findViewWithTag.
        icon.setTag(model);
        // Placeholder shown until the load finishes; a null result leaves it in place.
        icon.setImageResource(getDefaultLogo(model));
        loadImageIcon(holder, model);
    }

    /**
     * loadImageIcon
     *
     * @param holder
     * @param model
     */
    protected void loadImageIcon(final TalkingHolder holder, RecordModel model) {
        ImageLoaderService.TaskModel taskModel = new ImageLoaderService.TaskModel();
        taskModel.mBaseModel = model;

        // The callback looks the row up again instead of using holder, because by the time it runs
        // the row may be bound to another record and no longer carry this model as its tag.
        taskModel.mListener = new ImageLoaderService.TaskListener() {
            @Override
            public void onTaskFinish(ImageLoaderService.TaskModel model, Drawable logo) {
                if (logo != null) {
                    ImageView imgView = (ImageView) mListView
                            .findViewWithTag(model.mBaseModel);

                    if (imgView != null) {
                        imgView.setImageDrawable(logo);
                        // The drawable is kept on the model only when a matching row was found.
                        model.mBaseModel.mLogoDrawable = logo;
                    }
                }
            }
        };

        mImageLoaderService.addTask(taskModel);
    }

    protected int getDefaultLogo(BaseModel model) {
        // The female logo is the fallback for any logo type other than male or group.
        int id = R.drawable.img_female;
        switch (model.mLogoType) {
            case BaseModel.LOGO_TYPE_MALE:
                id = R.drawable.img_male;
                break;
            case BaseModel.LOGO_TYPE_GROUP:
                id = R.drawable.img_all;
                break;

            default:
                break;
        }

        return id;
    }

    /**
     * Marks the first record of each run of records with the same local day as mStyle 0 with its
     * day label, so getView shows a header there. Only neighbouring records are compared, so the
     * list's order decides the grouping. The last record gets 2 when it isn't the first of its day.
     */
    private void sortByOneDay() {
        // Locks the list object, so a deleteRecord or setDataList on the same list from another
        // thread waits.
        synchronized (mRecordList) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    "MM.dd.yyyy");
            // Holds the label of the last header; the comparison uses the today and yesterday
            // labels, not raw dates.
            String previousDay = "";
            int i = 0;
            int size = mRecordList.size();

            for (RecordModel model : mRecordList) {
                long currentTime = UTCDateUtil
                        .formatUTCToLocaleLongTime(model.mRecordTime);
                String time = simpleDateFormat.format(currentTime);

                // Today and yesterday become localized words, so two records dated today share a
                // label and group together.
                time = formatDay(simpleDateFormat, time);

                // For records at 09:00 and 18:00 today followed by one at 08:00 yesterday, in that
                // order, the first gets a header labelled today, the second middle, and the third
                // a header labelled yesterday.
                if (previousDay.equals(time)) {
                    // Set again each pass, as a record that started a day before may not now.
                    model.mStyle = RecordModel.STYLE_MIDDLE;
                    // With 3 records sharing one day, size is 3 and index 2 becomes the footer; a
                    // last record that opens its own day stays a header.
                    if (i == (size - 1)) {
                        model.mStyle = RecordModel.STYLE_FOOTER;
                    }
                } else if (!previousDay.equals(time)) {
                    model.mDayText = time;
                    model.mStyle = RecordModel.STYLE_HEADER;
                    previousDay = time;
                }
                i++;
            }
        }
    }

    private String formatDay(SimpleDateFormat simpleDateFormat, String time) {
        // Recomputed on every call, so labels follow the clock at the time of grouping.
        Calendar calendar = Calendar.getInstance();
        Date now = calendar.getTime();
        String today = simpleDateFormat.format(now);
        // Calendar is lenient by default, so on the first of a month day 0 rolls back to the last
        // day of the previous month; for example, March 1 gives the last day of February.
        calendar.set(Calendar.DAY_OF_MONTH,
                (calendar.get(Calendar.DAY_OF_MONTH) - 1));
        Date yesterdayTd = calendar.getTime();
        String yesterday = simpleDateFormat.format(yesterdayTd);

        String formatDay = time;
        // Any other date keeps its MM.dd.yyyy text.
        if (time.equals(today)) {
            formatDay = mContext.getString(R.string.today);
        } else if (time.equals(yesterday)) {
            formatDay = mContext.getString(R.string.yesterday);
        }
        return formatDay;
    }

    /**
     * Row view cache stored as the row's tag; only the message view that matches the row's type is
     * set.
     */
    public static class TalkingHolder {
        /**
         * receive sound message anim image
         */
        public ImageView mAnimSoundImage;
        /**
         * delete the record
         */
        public Button mDeleteImage;

        /**
         * send message state icon
         */
        public ImageView mStateImage;

        /**
         * Shown together with mStateImage_read_completed for records in common state, and hidden
         * otherwise.
         */
        public ImageView mStateImage_completed;

        public ImageView mStateImage_read_completed;

        /**
         * upload/download failure state icon
         */
        public Button mFailureStateImage;

        /**
         * day text
         */
        public TextView mDayText;

        /**
         * Container shown only for header records.
         */
        public LinearLayout mDayLayout;

        /**
         * Timestamp whose colour marks a record as unread, read or not yet downloaded.
         */
        public TextView mTimeText;

        public ImageView mImageView;

        public TextView mTextMessage;
    }

    /**
     * Does not regroup or notify, so call notifyDataSetChanged afterwards to have sortByOneDay
     * style the new list. The lock is held on the old list object.
     */
    public void setDataList(List<RecordModel> list) {
        synchronized (mRecordList) {
            mRecordList = list;
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<RecordModel> getDataList() {
        return mRecordList;
    }

    @Override
    public void onClick(View v) {
        // One listener serves both buttons in every row; they are told apart by view id.
        switch (v.getId()) {
            case R.id.item_delete://Delete the message from local storage
                deleteRecord(v);
                break;
            case R.id.item_failure_state:
                retryUploadOrDownload(v);
                break;

            default:
                break;
        }
    }

    /**
     * Needs a sibling item_icon view in the same row whose tag is the RecordModel; with no such
     * view nothing happens. Received records go to state 3 and trigger a download, sent ones to 1,
     * the uploading icon, and trigger an upload. A received record's state is saved before the
     * broadcast is sent; a sent one's is left to the upload pass, which skips stored uploading ones.
     */
    private void retryUploadOrDownload(View view) {

        // The record comes from the item_icon tag set in setImageIcon, not from the button itself.
        View pv = (View) view.getParent();
        View iv = pv.findViewById(R.id.item_icon);
        if (iv != null) {

            RecordModel model = (RecordModel) iv.getTag();

            if (model.mRecordType == RecordModel.TYPE_RECEIVE) {
                model.mState = RecordModel.STATE_DOWNLOADING;
                RecordDao.getInstance().update(model);
                mContext.sendBroadcast(new Intent("com.telratia.itzme.ACTION_START_TO_DOWNLOAD"));
                // Rebinding also regroups days and shows the new state icons.
                notifyDataSetChanged();
            } else {
                model.mState = RecordModel.STATE_UPLOADING;
                mContext.sendBroadcast(new Intent("com.telratia.itzme.ACTION_START_TO_UPLOAD"));
                notifyDataSetChanged();
            }
        }
    }

    private void deleteRecord(View view) {
        // Tag set in getView from model.mID, then narrowed to int for the store.
        long tag = (Long) view.getTag();
        // The in-memory list changes only when the store reports success.
        if (RecordDao.getInstance().delete((int) tag)) {
            synchronized (mRecordList) {
                RecordModel tmp = null;
                for (RecordModel model : mRecordList) {
                    if (model.mID == tag) {
                        tmp = model;
                        break;
                    }
                }
                // Regrouping in notifyDataSetChanged then gives the next record of a deleted
                // header's day its header.
                mRecordList.remove(tmp);
                notifyDataSetChanged();
            }
        }
    }

    public void setEditable(boolean editable) {
        // No refresh here; the caller needs notifyDataSetChanged for rows to show or hide their
        // delete buttons.
        mEditState = editable;
    }

    /**
     * Created in the constructor and used in getView to load image messages.
     */
    AQuery aq;

    public void onDestroy() {
        // Releases the loader; call this when the owning screen ends.
        if (mImageLoaderService != null) {
            mImageLoaderService.onDestroy();
        }
    }

}
