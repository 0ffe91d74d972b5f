/*
 * Keeps one process-wide SQLite database of friends, groups, group members, favorites, recents and
 * records, and wraps its query, insert, update, delete and raw SQL calls. Every data method locks
 * on the open helper, so calls from different threads run one at a time. Opening is eager: the
 * constructor asks for a writable database, which creates the six tables on first run. Closing is
 * lazy: close posts a task to the main thread that closes the database 10 seconds later, and the
 * two query methods cancel a pending close when they run.
 */
package com.telratia.itzme.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;

public final class DBHelper {

	private static final String DB_NAME 			= "itzme_v2.db";
	private static final int DB_VERSION 			= 1;

	private SQLiteOpenHelper mDatabase;
	private Handler mHandler;
	private static DBHelper mInstance = null;

	/**
	 * Milliseconds between a close call and the actual close.
	 */
	private static final long CLOSE_DELAY_TIME = 10000;

	private final String TABLE_FRIEND 		= "CREATE TABLE IF NOT EXISTS friends ( "
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "user_id TEXT, "
				+ "uuid TEXT, "
				+ "full_name TEXT, "
				+ "first_name TEXT, "
				+ "last_name TEXT, "
				+ "female INTEGER, "
				+ "logo_url TEXT, "
				+ "me INTEGER, "
				+ "user_name TEXT) ";
	
	private final String TABLE_GROUP = "CREATE TABLE IF NOT EXISTS groups ( "
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "group_id TEXT,"
			+ "logo_url TEXT, "
			+ "group_name TEXT)";
	
	private final String TABLE_GROUP_FRIEND = "CREATE TABLE IF NOT EXISTS group_friend ( "
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "group_id TEXT,"
			+ "user_id TEXT,"
			+ "logo_url TEXT, "
			+ "user_name TEXT)";
	
	private final String TABLE_FAVORITE = "CREATE TABLE IF NOT EXISTS favorite ( "
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "favorite_id TEXT,"
			+ "import_type INTEGER,"
			+ "user_name TEXT,"
			+ "phone_number TEXT,"
			+ "favorite_type INTEGER, "
			+ "last_access_time LONG)";
	
	private final String TABLE_RECENT = "CREATE TABLE IF NOT EXISTS recent ( "
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "recent_id TEXT,"
			+ "import_type INTEGER,"
			+ "user_name TEXT,"
			+ "phone_number TEXT,"
			+ "recent_type TEXT, "
			+ "last_access_time TEXT)";
	
	private final String TABLE_RECORD = "CREATE TABLE IF NOT EXISTS record ( "
			+ "record_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "to_group_id TEXT,"
			+ "to_friend_id TEXT, "
			+ "to_group_friend_ids TEXT,"
			+ "from_friend_id TEXT, "
			+ "mMessage_id TEXT, "
			+ "record_time LONG,"
			+ "record_remote_url TEXT, "
			+ "record_locale_url TEXT,"
			+ "record_name TEXT, "
			+ "had_read INTEGER, "
			+ "had_upload INTEGER, "
			+ "from_group_id TEXT, "
			+ "notify_text TEXT, "
			+ "record_type INTEGER, "
			+ "record_state INTEGER, "
			+ "message_type INTEGER, "
			+ "import_type INTEGER, "
			+ "phone_number TEXT, "
			+ "contact_id TEXT, "
			+ "user_name TEXT, "
			+ "text_message TEXT, "
			+ "image_uri TEXT, "
			+ "had_download INTEGER)";

	/**
	 * Runs on the main looper after the delay and closes the helper's database; the next data call
	 * reopens it through getWritableDatabase or getReadableDatabase.
	 */
	private Runnable mCloseDatabaseRunnable = new Runnable() {
		public void run() {
			synchronized (mDatabase) {
				if (mDatabase != null) {
					mDatabase.close();
				}
			}
		}
	};

	private DBHelper(Context context) {
		// Tying the handler to the main looper makes the delayed close run on the main thread
		// whichever thread called close.
		mHandler = new Handler(context.getMainLooper());
		mDatabase = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

			@Override
			public void onCreate(SQLiteDatabase db) {
				DBHelper.this.onCreate(db);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				DBHelper.this.onUpgrade(db, oldVersion, newVersion);
			}
		};
		// Opening here runs onCreate during construction, so the tables exist before getInstance
		// returns.
		SQLiteDatabase db = mDatabase.getWritableDatabase();
        db.setLockingEnabled(true);
	}

	/**
	 * Only the first caller's context builds the instance; later calls return the same object and
	 * ignore their argument.
	 */
	public static DBHelper getInstance(Context context) {
		if (mInstance == null) {
			synchronized (DBHelper.class) {
				if (mInstance == null) {
					mInstance = new DBHelper(context);
				}
			}
		}
		return mInstance;
	}

	private void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_FRIEND);
		db.execSQL(TABLE_GROUP);
		db.execSQL(TABLE_FAVORITE);
		db.execSQL(TABLE_RECENT);
		db.execSQL(TABLE_RECORD);
		db.execSQL(TABLE_GROUP_FRIEND);
	}

	private void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops all six tables when the stored version is older than DB_VERSION.
		if (newVersion > oldVersion) {
			dropTable("friends", db);
			dropTable("groups", db);
			dropTable("favorite", db);
			dropTable("recent", db);
			dropTable("record", db);
			dropTable("group_friend", db);
		}
	}

	/**
	 * The string runs as-is with no bind arguments; the caller owns the returned cursor and must
	 * close it.
	 */
	public Cursor query(String queryStr) {
		synchronized (mDatabase) {
			cancelClose();
			SQLiteDatabase db = mDatabase.getReadableDatabase();
			Cursor cursor = db.rawQuery(queryStr, null);
			return cursor;
		}
	}

	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		synchronized (mDatabase) {
			cancelClose();
			SQLiteDatabase db = mDatabase.getWritableDatabase();
			Cursor cursor = db.query(table, columns, selection, selectionArgs,
					groupBy, having, orderBy);
			return cursor;
		}
	}

	/**
	 * Returns the new row id, or -1 when SQLite rejects the row, as SQLiteDatabase.insert does.
	 */
	public long insert(String table, ContentValues values) {
		synchronized (mDatabase) {
			SQLiteDatabase db = mDatabase.getWritableDatabase();
			return db.insert(table, null, values);
		}
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		synchronized (mDatabase) {
			SQLiteDatabase db = mDatabase.getWritableDatabase();
			int result = db.delete(table, whereClause, whereArgs);
			return result;
		}
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		synchronized (mDatabase) {
			SQLiteDatabase db = mDatabase.getWritableDatabase();
			int result = db.update(table, values, whereClause, whereArgs);
			return result;
		}
	}

	/**
	 * Empties the table but keeps its schema.
	 */
	public int deleteTable(String tableName) {
		synchronized (mDatabase) {
			SQLiteDatabase db = mDatabase.getWritableDatabase();
			int result = db.delete(tableName, null, null);
			return result;
		}
	}

	private void dropTable(String tableName, SQLiteDatabase db) {
		String sql = "DROP TABLE IF EXISTS " + tableName;
		db.execSQL(sql);
	}

	// closes the database after a delay unless another query cancels it
	public synchronized void close() {
		// Removing first and then posting restarts the timer: calls at 0 s and 4 s leave a single
		// close, due at 14 s.
		mHandler.removeCallbacks(mCloseDatabaseRunnable);
		mHandler.postDelayed(mCloseDatabaseRunnable, CLOSE_DELAY_TIME);
	}

	private synchronized void cancelClose() {
		mHandler.removeCallbacks(mCloseDatabaseRunnable);
	}

	/**
	 * Java monitors are reentrant, so r may call insert, update or delete on this helper from the
	 * same thread while the lock is held, and those writes join the transaction. If r throws,
	 * setTransactionSuccessful is skipped, endTransaction rolls everything back and the exception
	 * propagates. True is therefore returned only after a commit.
	 */
	public boolean execTransaction(Runnable r) {
		synchronized (mDatabase) {
			SQLiteDatabase db = mDatabase.getWritableDatabase();
			db.beginTransaction();
			try {
				r.run();
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				// A close is scheduled after every transaction, committed or not.
				close();
			}
			return true;
		}
	}

	public boolean execSQL(String statement) {
		synchronized (mDatabase) {
			SQLiteDatabase db = mDatabase.getWritableDatabase();
			try {
				db.execSQL(statement);
			} catch (SQLException e) {
				return false;
			}
			return true;
		}
	}
}
