package com.telratia.itzme.service;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.telratia.itzme.data.model.BaseModel;
import com.telratia.itzme.util.FileUtil;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Loads the logos of users and groups one at a time on a worker thread and keeps them on external
 * storage as CACHE_PATH plus the user id plus ".png". Each listener is called on the main thread,
 * with null when there is no url or the fetch fails.
 */
public class ImageLoaderService {

	public static final String CACHE_PATH = Environment.getExternalStorageDirectory() + File.separator + ".atzme"
			+ File.separator + "icons" + File.separator;

	private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public static class TaskModel {
		public BaseModel mBaseModel;
		public TaskListener mListener;
	}

	public interface TaskListener {
		void onTaskFinish(TaskModel task, Drawable drawable);
	}

	/**
	 * Tasks added after onDestroy are ignored.
	 */
	public void addTask(final TaskModel task) {
		if (mWorker.isShutdown()) {
			return;
		}
		mWorker.execute(new Runnable() {

			@Override
			public void run() {
				final Drawable drawable = load(task.mBaseModel);
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (!mWorker.isShutdown() && task.mListener != null) {
							task.mListener.onTaskFinish(task, drawable);
						}
					}
				});
			}
		});
	}

	public Drawable getDrawableFromSdcardCache(String userId) {
		return FileUtil.getDrawableFromSd(CACHE_PATH + userId + ".png");
	}

	/**
	 * Stops the worker; the tasks still waiting and the callbacks not yet delivered are dropped.
	 */
	public void onDestroy() {
		mWorker.shutdownNow();
		mHandler.removeCallbacksAndMessages(null);
	}

	private Drawable load(BaseModel model) {
		if (model == null || model.mLogoUrl == null || model.mLogoUrl.equals("")) {
			return null;
		}
		HttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000);
		HttpConnectionParams.setSoTimeout(client.getParams(), 30000);
		try {
			Bitmap bitmap = FileUtil.downloadBitmap(client.execute(new HttpGet(model.mLogoUrl)));
			if (bitmap == null) {
				return null;
			}
			new File(CACHE_PATH).mkdirs();
			FileUtil.writeBitmapToSd(bitmap, CACHE_PATH + model.mUserID + ".png");
			return new BitmapDrawable(ItzmeApplication.getContext().getResources(), bitmap);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
