/*
 * Opens one fixed-name SQLite file and, when that file is first created, builds the chatMsgs table
 * from ChatMsgDao's column names along with a Msg table keyed by ExceptionID. getInstance creates
 * a single shared helper on the application context, and closeDB closes its database and drops the
 * instance so that the next getInstance call builds a new one.
 */
package com.yw.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbOpenHelper extends SQLiteOpenHelper {
	/**
	 * A later version would trigger onUpgrade, which is empty, so existing files would keep their
	 * old tables.
	 */
	private static final int DATABASE_VERSION = 1;
	private static DbOpenHelper instance;
	private static final String CHATMSG_TABLE_CREATE = "CREATE TABLE "
			+ ChatMsgDao.TABLE_NAME + " (" + ChatMsgDao.DEVICEID + " TEXT, " + ChatMsgDao.LOGINNAME + " TEXT, "
			+ ChatMsgDao.SOURCE + " TEXT, " + ChatMsgDao.PATH + " TEXT, "
			+ ChatMsgDao.LENGTH + " TEXT, " + ChatMsgDao.CREATETIME + " TEXT, "
			+ ChatMsgDao.ISREAD + " INTEGER, " + ChatMsgDao.VOICEID+" TEXT PRIMARY KEY);";

	private static final String MSG_TABLE_CREATE = "CREATE TABLE Msg ("
			+ "DeviceID TEXT, "
			+ "DeviceTime TEXT, "
			+ "NotificationType TEXT, "
			+ "Address TEXT, "
			+ "Message TEXT, "
			+ "Created TEXT, "
			+ "Lat DOUBLE, "
			+ "Lng DOUBLE, "
			+ "IsRead TEXT, "
			+ "ExceptionID TEXT PRIMARY KEY);";

	private DbOpenHelper(Context context) {
		super(context, getUserDatabaseName(), null, DATABASE_VERSION);
	}

	public static DbOpenHelper getInstance(Context context) {
		if (instance == null) {
			// The application context is stored because the helper lives for the whole process.
			instance = new DbOpenHelper(context.getApplicationContext());
		}
		return instance;
	}

	private static String getUserDatabaseName() {
		return "deest_demo" + ".db";
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CHATMSG_TABLE_CREATE);
		db.execSQL(MSG_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// 关闭数据库

	public void closeDB() {
		System.out.println("closeDB");
		if (instance != null) {
			try {
				// Opens the database if needed just to close it; errors are printed and the
				// instance is still cleared.
				SQLiteDatabase db = instance.getWritableDatabase();
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			instance = null;
		}
	}
}
