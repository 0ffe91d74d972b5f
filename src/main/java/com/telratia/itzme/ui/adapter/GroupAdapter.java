/*
 * Lists groups using the base row, logo and recording behavior; each item is itself a user model,
 * and only the row's name is filled in here.
 */
package com.telratia.itzme.ui.adapter;

import android.content.Context;
import android.widget.ListView;

import com.telratia.itzme.data.model.UserModel;
import com.telratia.itzme.service.ImageLoaderService;
import com.telratia.itzme.service.Mp3Recorder;

import java.util.List;

public class GroupAdapter extends DefaultAdapter<UserModel> {

	public GroupAdapter(Context context, List<UserModel> list, ListView listView,Mp3Recorder recorder, ImageLoaderService imageLoaderService) {
		super(context, list, listView,recorder,imageLoaderService);
	}

	@Override
	protected void initView(DefaultHolder holder, UserModel model) {
		// Groups show their full name; the row is otherwise identical to a friend row.
		holder.mNameText.setText(model.mFullName);
	}
}
