/*
 * Lists friends using the base row, logo and recording behavior; each item is its own user model,
 * and only the name text is filled in here.
 */
package com.telratia.itzme.ui.adapter;

import android.content.Context;
import android.widget.ListView;

import com.telratia.itzme.data.model.UserModel;
import com.telratia.itzme.service.ImageLoaderService;
import com.telratia.itzme.service.Mp3Recorder;

import java.util.List;

public class FriendAdapter extends DefaultAdapter<UserModel> {

	public FriendAdapter(Context context, List<UserModel> list, ListView listView,Mp3Recorder recorder, ImageLoaderService imageLoaderService) {
		super(context, list, listView,recorder,imageLoaderService);
	}

	@Override
	protected void initView(DefaultHolder holder, UserModel model) {
		// Only the full name is added, since count, state and logo come from
		// DefaultAdapter.getView.
		holder.mNameText.setText(model.mFullName);
	}
}
