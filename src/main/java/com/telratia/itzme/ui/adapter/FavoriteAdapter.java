/*
 * Shows favorites by their wrapped user and adds a reorder mode. startReorder makes the
 * DragAndDropListView report drops to this adapter, and redraws rows with a drag handle in place
 * of the message count and failure mark; stopReorder removes the listener and restores the normal
 * rows. Each drop swaps two favorites both in FavoriteDao storage and in the shown list, then
 * redraws.
 */
package com.telratia.itzme.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.telratia.itzme.data.dao.FavoriteDao;
import com.telratia.itzme.data.model.BaseModel;
import com.telratia.itzme.data.model.FavoriteModel;
import com.telratia.itzme.service.ImageLoaderService;
import com.telratia.itzme.service.Mp3Recorder;
import com.telratia.itzme.ui.view.DragAndDropListView;

import java.util.List;

public class FavoriteAdapter extends DefaultAdapter<FavoriteModel> implements DragAndDropListView.DropListener {

	private FavoriteDao mFavoriteDao;

	/**
	 * True between startReorder and stopReorder; initView reads it for every row.
	 */
	private boolean mReording = false;

	public FavoriteAdapter(Context context, List<FavoriteModel> list, ListView listView,Mp3Recorder recorder, ImageLoaderService imageLoaderService) {
		super(context, list, listView,recorder,imageLoaderService);
		mFavoriteDao = new FavoriteDao(context);
	}

	@Override
	protected void initView(DefaultHolder holder, FavoriteModel model) {
		if (model != null) {
			holder.mNameText.setText(model.mUserModel.mFullName);
			// Reorder mode hides the count and the failure mark. Otherwise both are applied again,
			// which restores them after leaving reorder mode.
			if (mReording) {
				holder.mNumberText.setVisibility(View.INVISIBLE);
				holder.mUploadFailureImage.setVisibility(View.GONE);
				holder.mDropImage.setVisibility(View.VISIBLE);
			} else {
				setUnhearRecordStyle(holder, model.mUserModel);
				setState(holder, model.mUserModel);
				holder.mDropImage.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void drop(int from, int to) {
		// Only distinct, in-range positions are handled, and the two items are swapped rather than
		// moved: with three items, a drop from 0 to 2 swaps items 0 and 2.
		if (from != to && from >= 0 && to >= 0) {
			int size = getDataList().size();
			if (from <= (size - 1) && to <= (size - 1)) {
				List<FavoriteModel> list = getDataList();
				synchronized (list) {
					FavoriteModel fromModel = list.get(from);
					FavoriteModel toModel = list.get(to);
					// Storage is updated first, then the in-memory list is swapped, with indexOf
					// locating each favorite.
					mFavoriteDao.exchangePosition(fromModel, toModel);
					int fromIndex = list.indexOf(fromModel);
					int toIndex = list.indexOf(toModel);
					list.set(fromIndex, toModel);
					list.set(toIndex, fromModel);
					notifyDataSetChanged();
				}
			}
		}
	}

	public void startReorder() {
		mReording = true;
		getListView().setDropListener(this);
		notifyDataSetChanged();
	}

	public void stopReorder() {
		mReording = false;
		getListView().setDropListener(null);
		notifyDataSetChanged();
	}

	public boolean isReording() {
		return mReording;
	}

	@Override
	protected BaseModel getBaseModel(FavoriteModel m) {
		return m.mUserModel;
	}

	/**
	 * The ListView passed to the constructor must be a DragAndDropListView, or this cast fails in
	 * startReorder and stopReorder.
	 */
	@Override
	public DragAndDropListView getListView() {
		return (DragAndDropListView) super.getListView();
	}

}
