package com.telratia.itzme.service;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.telratia.itzme.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 直接调用动静Lame代码，将PCM编码成MP3
 */
public class Mp3Recorder {

	/**
	 * Samples are signed 16-bit, so each sample is 2 bytes; initRecorder's rounding relies on
	 * this.
	 */
	public static final int FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	public static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
	public static final String RECORD_PATH = Environment.getExternalStorageDirectory() + File.separator + ".atzme"
			+ File.separator + "records" + File.separator;
	public static final String RECORD_MP3 = ".mp3";
	public static final String RECORD_ILBC = ".pcm";
	public static final String DATE_STRING = "yyyy-MM-dd-HH_mm_ss";
	public static int mDefaultRate = 8000;
	private static int mDefaultQuality = 16;
	/**
	 * Shared by start, stop, release, initRecorder, the start-ping callback and the record
	 * thread's writes. The same thread may re-enter it, as start does.
	 */
	private static Object mRecordLock = new Object();
	private static Mp3Recorder mDefaultRecorder = null;
	private FileOutputStream mFileOutputStream;
	private OnVoiceChangeListener mOnVoiceChangeListener;
	private AudioRecord mRecorder;
	private boolean mStarting = false;
	/**
	 * Set when writing the audio fails, such as on a full disk; stop then returns null.
	 */
	private boolean mWriteFailed;
	/**
	 * 录音文件绝对路径
	 */
	private String mPath;
	private int mBufferSize;
	private Timer mTimer;// 录音定时器
	private OnProgressChangeListener mOnProgressChangeListener;
	// 录音进度
	private int mCurrentProgress = 10;

	private Mp3Recorder() {
	}

	/**
	 * Created lazily under the class lock. mHandler is built with the instance, so voice callbacks
	 * run on the looper of the thread that first calls this.
	 */
	public static Mp3Recorder getInstance() {// 采用单例模式获取对象
		synchronized (Mp3Recorder.class) {
			if (mDefaultRecorder == null) {
				mDefaultRecorder = new Mp3Recorder();
			}
		}
		return mDefaultRecorder;
	}

	static {
		// Must load before convertMP3 or kill is called.
		System.loadLibrary("Lame");
	}

	/**
	 * native方法，用于转码
	 * 
	 * @param path
	 *            录音PCM文件的绝对路径
	 * @param resultPath
	 *            录音MP3文件的绝对路径
	 * @param proFile
	 *            记录转码进度的文件的绝对路径
	 * @param sampleRate
	 *            录音采样频率
	 * @param quality
	 *            MP3音质
	 */
	private static native void convertMP3(String path, String resultPath, String proFile, int sampleRate, int quality);

	private static native void kill();

	/**
	 * 初始化AudioRecord内部类
	 */
	private void initRecorder() {
		synchronized (mRecordLock) {
			// If this returns ERROR_BAD_VALUE, mRecorder stays null and start records nothing.
			mBufferSize = AudioRecord.getMinBufferSize(mDefaultRate, CHANNEL, FORMAT);
			if (mBufferSize != AudioRecord.ERROR_BAD_VALUE) {
				int bytes_pre_sample = 2;
				int frame_size = 240;
				// Rounds the buffer up to a whole number of 240-sample frames (480 bytes). For
				// example, a minimum of 640 leaves 160, so 320 is added, giving 960.
				int buffer_size = frame_size * bytes_pre_sample;
				int buffer = mBufferSize % buffer_size;
				if (buffer != 0) {
					mBufferSize += (buffer_size - buffer);
				}
				mRecorder = new AudioRecord(AudioSource.MIC, mDefaultRate, CHANNEL, FORMAT, mBufferSize);
			}
		}
	}

	/**
	 * 开始录音
	 * 
	 * @param name
	 *            录音文件名称
	 */
	public void start(String name) {
		synchronized (mRecordLock) {
			// Ignored while a start is pending or a recorder already exists, so overlapping calls
			// open only one file and one recorder.
			if (mStarting || mRecorder != null) {
				return;
			}
			mStarting = true;
			mWriteFailed = false;
			// stop derives the MP3 name by cutting at the last '.', so the name must contain one.
			mPath = RECORD_PATH + name;
			try {
				File f = new File(RECORD_PATH);
				if (!f.exists()) {
					f.mkdirs();
				}
				mFileOutputStream = new FileOutputStream(new File(mPath));
			} catch (Exception e) {
				e.printStackTrace();
				// with no file to write, nothing is recorded and stop returns null
				mStarting = false;
				return;
			}
			synchronized (mRecordLock) {
				if (mRecorder != null)
					;
				else {
					initRecorder();
				}
			}
			// Capture begins only after the start ping finishes playing. mStarting stays true
			// until then.
			Mp3Player.getInstance().playSound(R.raw.start_record_ping, new OnAudioListener() {
				@Override
				public void onStart(Object obj, AudioTrack at) {
				}

				@Override
				public void onFinish(Object obj, AudioTrack at) {
					synchronized (mRecordLock) {
						// A failed initRecorder leaves mRecorder null. mStarting is still cleared,
						// so a later start can try again.
						if (mRecorder != null && mRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
							mRecorder.startRecording();
							new RecordThread().start();
							startTimer();
						}
						mStarting = false;
					}
				}
			});
		}
	}

	private void startTimer() {
		stopTimer();
		// Counts down from 10, once per second after a 1 s delay, so the first report is 9. It
		// stops decrementing once it drops below zero.
		mCurrentProgress = 10;
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (mCurrentProgress >= 0) {
					--mCurrentProgress;
					if (mOnProgressChangeListener != null) {
						mOnProgressChangeListener.onProgressChanged(mCurrentProgress);
					}
				}
			}
		}, 1000, 1000);
	}

	private void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * 获取当前录音进度
	 * 
	 * @return 从0到定时器设置的总时间的整型值
	 */
	public int getRecordTime() {
		// Elapsed whole seconds since the timer started. For example, progress 7 gives 3.
		return 10 - mCurrentProgress;
	}

	/**
	 * 停止录音
	 * 
	 * @return 录音文件的保存路径
	 */
	public String stop() {
		synchronized (mRecordLock) {
			if (mRecorder != null) {
				release();
				stopTimer();
				try {
					mFileOutputStream.close();
					// 先判断文件是否存在
					File file = new File(mPath);
					if (file.exists()) {
						// 转码
						file = new File(mPath);
						// Swaps the extension, so "a.pcm" becomes "a.mp3" in RECORD_PATH.
						String out = RECORD_PATH + file.getName().substring(0, file.getName().lastIndexOf("."))
								+ RECORD_MP3;
						String proFile = createPath("prog", ".txt", ItzmeApplication.getContext());
						convertMP3(mPath, out, proFile, mDefaultRate, mDefaultQuality);
						// The PCM and progress files are deleted only when the MP3 exists.
						// Otherwise the returned path is still the PCM file.
						if (null != out && new File(out).exists()) {
							mPath = out;
							// 转码成功删除录音文件
							file.delete();
							// 转码成功删除进度文件
							file = new File(proFile);
							file.delete();
						}
					}
					Mp3Player.getInstance().playSound(R.raw.end_record_ping);
				} catch (IOException e) {
				}
				// Clearing this lets the next start create a fresh recorder.
				mRecorder = null;
				return mWriteFailed ? null : mPath;
			} else {
				// start opens the file even when the recorder could not be made
				try {
					if (mFileOutputStream != null)
						mFileOutputStream.close();
				} catch (IOException e) {
				}
				return null;
			}
		}
	}

	/**
	 * 创建文件路径
	 * 
	 * @param prefix
	 *            文件名中日期之后的部分
	 * @param extension
	 *            文件类型
	 * @param context
	 * @return 文件路径
	 */
	public static String createPath(String prefix, String extension, Context context) {
		long dateTaken = System.currentTimeMillis();
		File file = new File(Mp3Recorder.RECORD_PATH);
		String parent = file.getAbsolutePath();
		file.mkdirs();
		SimpleDateFormat dateFormat = new SimpleDateFormat(Mp3Recorder.DATE_STRING);
		Date date = new Date(dateTaken);
		String filepart = dateFormat.format(date);
		// The name is the timestamp in DATE_STRING form, then prefix, then extension, for example
		// "<timestamp>prog.txt".
		String path = parent + "/" + filepart + prefix + extension;
		return path;
	}

	/**
	 * 获取录音状态
	 * 
	 * @return true：正在录音
	 */
	public boolean isRecording() {
		return mRecorder != null && mRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
	}

	/**
	 * 释放资源
	 */
	private void release() {
		synchronized (mRecordLock) {
			if (mRecorder != null) {
				mRecorder.release();
			}
		}
	}

	/**
	 * 获取当前进度
	 * 
	 * @return 从0到定时器设置的总时间的整型值
	 */
	public int getProgress() {
		return mCurrentProgress;
	}

	/**
	 * 内部类，启动线程采集声音，并写入文件
	 */
	class RecordThread extends Thread {
		/**
		 * The recorder of this recording. stop releases it and clears mRecorder, and a later start
		 * sets a new one, while this thread may still be in a read.
		 */
		private final AudioRecord mThreadRecorder = mRecorder;

		@Override
		public synchronized void run() {
			while (mThreadRecorder != null && AudioRecord.RECORDSTATE_RECORDING == mThreadRecorder.getRecordingState()) {
				byte[] data = new byte[mBufferSize];
				int size;
				if (mRecorder != mThreadRecorder) {
					break;
				}
				size = mThreadRecorder.read(data, 0, mBufferSize);
				int v = 0;
				for (int i = 0; i < data.length; i++) {
					// Sums the squares of the raw bytes, not of the 16-bit samples. Each term is
					// at most 128² = 16384.
					v += data[i] * data[i];
				}
				v = (int) ((float) v / (float) size);
				// Mean square per byte read, divided by 60. For example, bytes all ±60 give 3600,
				// which reports 60.
				int db = Math.abs(v / 60);
				Message msg = new Message();
				msg.what = 0;
				msg.arg1 = db;
				mHandler.sendMessage(msg);
				// Writes only when read returned a byte count rather than an error code, and only
				// while the recording is on: stop closes the file under the same lock.
				if (size > 0) {
					synchronized (mRecordLock) {
						try {
							if (mRecorder == mThreadRecorder)
								mFileOutputStream.write(data, 0, size);
						} catch (IOException e) {
							mWriteFailed = true;
						}
					}
				}
			}
		}
	}

	/**
	 * 设置音量监听器，在handler中调用
	 * 
	 * @param onVoiceChangeListener
	 */
	public void setOnVoiceChangeListener(OnVoiceChangeListener onVoiceChangeListener) {
		this.mOnVoiceChangeListener = onVoiceChangeListener;
	}

	/**
	 * 设置进度监听器，在timer中调用
	 * 
	 * @param onProgressChangeListener
	 */
	public void setOnProgressChangeListener(OnProgressChangeListener onProgressChangeListener) {
		this.mOnProgressChangeListener = onProgressChangeListener;
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mOnVoiceChangeListener != null) {
				mOnVoiceChangeListener.onVoiceChanged(msg.arg1);
			}
			super.handleMessage(msg);
		}
	};

	public interface OnVoiceChangeListener {
		void onVoiceChanged(int voice);
	}

	public interface OnProgressChangeListener {
		void onProgressChanged(int progress);
	}

	public interface OnAudioListener {
		void onStart(Object obj, AudioTrack at);

		void onFinish(Object obj, AudioTrack at);
	}

}
