package com.telratia.itzme.service;

import com.telratia.itzme.data.dao.RecordDao;
import com.telratia.itzme.data.model.RecordModel;

public abstract class RetryThread extends Thread{
	public static final long RETRY_TIME_THIRTY_SECOND = 30 * 1000;
	public static final long RETRY_TIME_FIVE_MINUTE = 5 * 60 * 1000;
	public static final long RETRY_TIME_TEN_MINUTE = 10 * 60 * 1000;
	public static final long RETRY_TIME_TWENTY_MINUTE = 20 * 60 * 1000;
	public static final long RETRY_TIME_FOURTY_MINUTE = 40 * 60 * 1000;
	public static final long RETRY_TIME_EIGHTY_MINUTE = 80 * 60 * 1000;
	
	/**
	 * Delays before attempts 1 to 6. That is 30 s then 5, 10, 20, 40 and 80 minutes, about 155.5
	 * minutes in all.
	 */
	protected final long [] RETRY_TIME_ARRAY
		 = new long []{RETRY_TIME_THIRTY_SECOND, RETRY_TIME_FIVE_MINUTE, RETRY_TIME_TEN_MINUTE, RETRY_TIME_TWENTY_MINUTE, RETRY_TIME_FOURTY_MINUTE, RETRY_TIME_EIGHTY_MINUTE};
	/**
	 * Starts at -1 so the first doNextRetry moves it to index 0.
	 */
	protected int mRetryIndex = -1;
	
	protected RecordModel mRecordModel;

	protected RecordDao mRecordDao;
	
	/**
	 * constructor.
	 * @param record
	 */
	public RetryThread(RecordModel record) {
		super();
		
		// Below the default thread priority of 5.
		setPriority(3);
		
		mRecordModel = record;
		mRecordDao = RecordDao.getInstance();
	}

	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		super.run();
		
		// Each pass advances the index. After the sixth attempt, doNextRetry reports failure and
		// the loop ends.
		while(doNextRetry()) {//need to retry upload the recordModel or not.
			long retryTime = RETRY_TIME_ARRAY[mRetryIndex];

			try {
				sleep(retryTime);
				
				//retry
				onRetryStart(mRetryIndex, mRecordModel);
				
				//judge retry started well or not.
				if(isRetryAgain(mRecordModel)) {
					continue;
				}
				else {
					onRetrySuccess(mRecordModel);
					
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				
			}
		}
	}
	
	protected abstract boolean isRetryAgain(RecordModel recordModel);
	
	protected abstract void onRetryStart(int retryIndex, RecordModel retryModel)  throws Exception;
	
	protected abstract void onRetrySuccess(RecordModel recordModel);
	
	protected abstract void onRetryFailure(RecordModel recordModel);
	
	/**
	 * Do retry some one. 
	 * @return When return true, indicate retry some body again. Or return false after calling onRetryFailure. 
	 */
	protected boolean doNextRetry() {
		mRetryIndex ++;
		// onRetryFailure runs exactly once, and only after all six delays are used.
		if(mRetryIndex >= RETRY_TIME_ARRAY.length) {//retry failure at last times.
			onRetryFailure(mRecordModel);

			return false;
		}
		
		return true;
	}
}
