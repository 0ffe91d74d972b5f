/*
 * Static helpers for reading and writing images on external storage, deleting files and
 * directories, and decoding bitmaps. Reads and writes happen only while external storage is
 * mounted; otherwise they return null or do nothing. Images are written as PNG. writeDrawableToSd
 * skips the write when a file with the same length as the PNG encoding already exists. Decoding
 * uses ARGB_8888 at the screen density taken from the application context.
 */
package com.telratia.itzme.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.telratia.itzme.service.ItzmeApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class FileUtil {

	public static Drawable getDrawableFromSd(String path) {
		if (hasStorageCard()) {
			File myCaptureFile = new File(path);

			if (myCaptureFile.exists()) {
				// check size
				try {
					// A zero-length file is deleted and treated as absent; if the size check
					// throws, the file is still decoded.
					if (getFileSizes(myCaptureFile) <= 0) {
						deleteFile(myCaptureFile);
						return null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Bitmap bmp = createBitmap(path);
				// If decoding fails, bmp is null and the returned drawable wraps no bitmap.
				BitmapDrawable bd = new BitmapDrawable(bmp);
				return bd;
			}
		}

		return null;
	}

	public static Bitmap getBimapFromSd(String path) {
		if (hasStorageCard()) {
			File myCaptureFile = new File(path);

			if (myCaptureFile.exists()) {
				// check size
				try {
					if (getFileSizes(myCaptureFile) <= 0) {
						deleteFile(myCaptureFile);
						return null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Bitmap bmp = createBitmap(path);
				return bmp;
			}
		}

		return null;
	}

	public static void writeDrawableToSd(Drawable drawable, String path) {
		if (hasStorageCard() && drawable != null) {
			File myCaptureFile = new File(path);
			// The check encodes the drawable to PNG just to compare byte counts. For example, a
			// 2048-byte file and a 2048-byte encoding skip the write, while 2048 against 3000
			// rewrites the file.
			long length = myCaptureFile.length();
			long drawableLength = getDrawableSize(drawable);

			if (!myCaptureFile.exists() || length != drawableLength) {
				// Only BitmapDrawable content is written; other drawable kinds are left alone.
				if (drawable instanceof BitmapDrawable) {
					BitmapDrawable bd = (BitmapDrawable) drawable;
					Bitmap bitmap = bd.getBitmap();
					try {
						writeBitmapToSd(bitmap, path);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public static void writeBitmapToSd(Bitmap bm, String path) throws IOException {
		if (hasStorageCard() && bm != null) {
			File myCaptureFile = new File(path);
			FileOutputStream bos;
			try {
				bos = new FileOutputStream(myCaptureFile);
				if (bos != null) {
					bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
					bos.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	public static boolean hasStorageCard() {
		String status = Environment.getExternalStorageState();
		boolean bHasCard = false;
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			bHasCard = true;
		}
		return bHasCard;
	}

	public static long getDrawableSize(Drawable drawable) {
		// A null drawable or bitmap, or any drawable other than a BitmapDrawable, gives 0.
		BitmapDrawable bd = drawable instanceof BitmapDrawable ? (BitmapDrawable) drawable : null;
		if (bd != null) {
			Bitmap bm = bd.getBitmap();
			if (bm != null) {
				byte[] myByte;
				// The size is that of a fresh PNG encoding, which matches what writeBitmapToSd
				// would write.
				myByte = bitmapToBytes(bm);
				if (myByte != null)
					return myByte.length;
			}
		}
		return 0;
	}

	public static byte[] bitmapToBytes(Bitmap bitmap) {
		ByteArrayOutputStream jpegByteArrayOutputStream = null;

		byte[] data = null;

		try {
			if (bitmap != null) {
				jpegByteArrayOutputStream = new ByteArrayOutputStream();

				// Uses the same PNG settings as writeBitmapToSd, so the sizes compared in
				// writeDrawableToSd line up.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, jpegByteArrayOutputStream);

				data = jpegByteArrayOutputStream.toByteArray();

				return data;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (null != jpegByteArrayOutputStream) {
				try {
					jpegByteArrayOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public static long getFileSizes(File f) {
		long size = 0;
		if (f.exists()) {
			size = f.length();
		}
		return size;
	}

	public static boolean delete(String fileName) {
		boolean result = false;
		File file = new File(fileName);
		if (!file.exists()) {
			result = false;
		} else {
			if (file.isFile()) {
				// Plain files go to deleteFile and anything else goes to the recursive
				// deleteDirectory; a missing path gives false.
				result = deleteFile(fileName);
			} else {
				result = deleteDirectory(fileName);
			}
		}
		return result;
	}

	public static boolean deleteDirectory(String dir) {
		boolean flag = false;
		String db = dir;
		if (!dir.endsWith(File.separator)) {
			db = dir + File.separator;
		}
		File dirFile = new File(db);
		if (dirFile.exists() && dirFile.isDirectory()) {
			flag = true;
			File[] files = dirFile.listFiles();
			// Works depth-first: each child file or subdirectory is deleted first, and the first
			// failure stops the loop, so the directory itself is kept and false is returned.
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					flag = deleteFile(files[i].getAbsolutePath());
					if (!flag)
						break;
				} else {
					flag = deleteDirectory(files[i].getAbsolutePath());
					if (!flag)
						break;
				}
			}
			if (!flag)
				return false;

			// An empty directory skips the loop with flag still true, so only this delete decides
			// the result.
			if (dirFile.delete()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public static boolean deleteFile(String fileName) {
		File file = new File(fileName);
		// Returns false for directories and missing paths, leaving them untouched.
		if (file.isFile() && file.exists()) {
			return file.delete();
		}
		return false;
	}

	/**
	 * Unlike the String overload, this reports nothing and also removes empty directories, since
	 * File.delete does.
	 */
	public static void deleteFile(File file) {
		if (file.exists()) {
			file.delete();
		}
	}

	public static Bitmap createBitmap(InputStream is) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// inPurgeable and inInputShareable let the system drop the pixel memory and decode again
		// from the kept input when needed.
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		opts.inTargetDensity = ItzmeApplication.getContext().getResources().getDisplayMetrics().densityDpi;
		return BitmapFactory.decodeStream(is, null, opts);
	}

	public static Bitmap downloadBitmap(HttpResponse response) throws IOException {
		// Reads the whole response body into memory; bytes that cannot be decoded give a null
		// bitmap.
		byte[] bytes = EntityUtils.toByteArray(response.getEntity());
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		return bitmap;
	}

	public static Bitmap createBitmap(String resPath) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		opts.inTargetDensity = ItzmeApplication.getContext().getResources().getDisplayMetrics().densityDpi;
		return BitmapFactory.decodeFile(resPath, opts);
	}
}
