/*
 * Lists recent entries; each entry's wrapped user model drives the logo, count, failure mark and
 * recording, and the row's name is that user's full name.
 */
package com.telratia.itzme.ui.adapter;

import android.content.Context;
import android.widget.ListView;

import com.telratia.itzme.data.model.BaseModel;
import com.telratia.itzme.data.model.RecentModel;
import com.telratia.itzme.service.ImageLoaderService;
import com.telratia.itzme.service.Mp3Recorder;

import java.util.List;

public class RecentAdapter extends DefaultAdapter<RecentModel> {

	public RecentAdapter(Context context, List<RecentModel> list, ListView listView,Mp3Recorder recorder, ImageLoaderService imageLoaderService) {
		super(context, list, listView,recorder,imageLoaderService);
	}

	@Override
	protected void initView(DefaultHolder holder, RecentModel model) {
		// A null entry leaves the recycled row's previous name in place.
		if (model != null) {
			holder.mNameText.setText(model.mUserModel.mFullName);
		}
	}

	@Override
	protected BaseModel getBaseModel(RecentModel m) {
		return m.mUserModel;
	}
}
