/*
 * Stores chat message records in the chatMsgs table, keyed by VoiceId, and turns rows back into
 * ChatMsgEntity objects. Every method gets its database from the one shared DbOpenHelper instance,
 * checks that it is open, and does nothing when it is not. Writes use replace, so saving a record
 * whose VoiceId already exists overwrites that row rather than adding a second one. Reads map
 * columns by name into fresh entities and close their cursor, but no method here closes the
 * database itself. Updates and deletes select rows by DeviceID alone, while the two filtered reads
 * match both DeviceID and LoginName.
 */
package com.yw.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.yw.chatutil.ChatMsgEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatMsgDao {
	/**
	 * Comes from DbOpenHelper.getInstance, so every DAO in the process shares one helper and one
	 * connection.
	 */
	private DbOpenHelper dbHelper;
	/**
	 * DbOpenHelper builds the CREATE TABLE statement from these names, so renaming one changes the
	 * schema, but only for databases created afterwards, because its onUpgrade does nothing.
	 */
	public final static String TABLE_NAME = "chatMsgs";
	public final static String DEVICEID = "DeviceID";
	public final static String LOGINNAME = "LoginName";
	public final static String SOURCE = "Source";
	public final static String PATH = "Path";
	public final static String LENGTH = "Length";
	public final static String CREATETIME = "CreateTime";
	public final static String ISREAD = "isRead";
	public final static String VOICEID = "VoiceId";

	public ChatMsgDao(Context context) {
		dbHelper = DbOpenHelper.getInstance(context);
	}

	/**
	 * Replaces the whole table with the given list: the delete below runs first, so rows whose
	 * VoiceId is absent from the list are gone afterwards.
	 */
	public void saveChatMsgList(List<ChatMsgEntity> ChatMsgList) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			// 清空聊天消息表数据
			db.delete(TABLE_NAME, null, null);
			for (ChatMsgEntity mChatMsgEntity : ChatMsgList) {
				ContentValues values = new ContentValues();
				// VoiceId is the primary key and is put unconditionally; the other text fields are
				// skipped when null and so stay NULL in the new row.
				values.put(ChatMsgDao.VOICEID, mChatMsgEntity.getVoiceId());
				if (mChatMsgEntity.getDeviceID() != null)
					values.put(ChatMsgDao.DEVICEID, mChatMsgEntity.getDeviceID());
				if (mChatMsgEntity.getLoginName() != null)
					values.put(ChatMsgDao.LOGINNAME, mChatMsgEntity.getLoginName());
				if (mChatMsgEntity.getSource() != null)
					values.put(ChatMsgDao.SOURCE, mChatMsgEntity.getSource());
				if (mChatMsgEntity.getPath() != null)
					values.put(ChatMsgDao.PATH, mChatMsgEntity.getPath());
				if (mChatMsgEntity.getLength() != null)
					values.put(ChatMsgDao.LENGTH, mChatMsgEntity.getLength());
				if (mChatMsgEntity.getCreateTime() != null)
					values.put(ChatMsgDao.CREATETIME, mChatMsgEntity.getCreateTime());
				// The flag is stored as 1 or 0 in an INTEGER column, and the readers below treat
				// only 1 as read.
				values.put(ChatMsgDao.ISREAD, mChatMsgEntity.isRead() ? 1 : 0);
				// If two entities share a VoiceId, the second replaces the first; for example, "a"
				// saved with LoginName "x" and then "y" leaves one row holding "y".
				db.replace(TABLE_NAME, null, values);
			}
		}
	}

	/**
	 * 获取全部聊天消息，以 VoiceId 为键
	 */
	public Map<String, ChatMsgEntity> getChatMsgMap() {
		// When the database is not open, an empty map is returned rather than null.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Map<String, ChatMsgEntity> chatMsgs = new HashMap<String, ChatMsgEntity>();
		if (db.isOpen()) {
			Cursor cursor = db.rawQuery("select * from " + TABLE_NAME, null);
			while (cursor.moveToNext()) {
				// Columns are found by name, so the order of columns in the table does not matter
				// here.
				String VoiceId = cursor.getString(cursor.getColumnIndex(VOICEID));
				String DeviceID = cursor.getString(cursor.getColumnIndex(DEVICEID));
				String LoginName = cursor.getString(cursor.getColumnIndex(LOGINNAME));
				String Source = cursor.getString(cursor.getColumnIndex(SOURCE));
				String Path = cursor.getString(cursor.getColumnIndex(PATH));
				String Length = cursor.getString(cursor.getColumnIndex(LENGTH));
				String CreateTime = cursor.getString(cursor.getColumnIndex(CREATETIME));
				// Any stored value other than 1, including 0, counts as unread.
				boolean read = cursor.getInt(cursor.getColumnIndex(ISREAD)) == 1 ? true : false;
				ChatMsgEntity mChatMsgEntity = new ChatMsgEntity();
				mChatMsgEntity.setVoiceId(VoiceId);
				mChatMsgEntity.setDeviceID(DeviceID);
				mChatMsgEntity.setLoginName(LoginName);
				mChatMsgEntity.setSource(Source);
				mChatMsgEntity.setPath(Path);
				mChatMsgEntity.setLength(Length);
				mChatMsgEntity.setCreateTime(CreateTime);
				mChatMsgEntity.setRead(read);
				// Because VoiceId is the primary key, each row fills its own map entry.
				chatMsgs.put(VoiceId, mChatMsgEntity);
			}
			cursor.close();
		}
		return chatMsgs;
	}

	/**
	 * Returns every row for one device and login, or an empty list when none match or the database
	 * is closed.
	 */
	public List<ChatMsgEntity> getChatMsgLists(int deviceId,String loginName) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		List<ChatMsgEntity> list = new ArrayList<ChatMsgEntity>();
		if (db.isOpen()) {
			// The int is turned into text to compare with the TEXT DeviceID column, so 123 matches
			// a stored "123" but not "0123".
			Cursor cursor = db.rawQuery("select * from " + TABLE_NAME + " where " + DEVICEID + " = ? "+" and " + LOGINNAME+" = ? ", new String[] { String.valueOf(deviceId),loginName});
			while (cursor.moveToNext()) {
				String VoiceId = cursor.getString(cursor.getColumnIndex(VOICEID));
				String DeviceID = cursor.getString(cursor.getColumnIndex(DEVICEID));
				String LoginName = cursor.getString(cursor.getColumnIndex(LOGINNAME));
				String Source = cursor.getString(cursor.getColumnIndex(SOURCE));
				String Path = cursor.getString(cursor.getColumnIndex(PATH));
				String Length = cursor.getString(cursor.getColumnIndex(LENGTH));
				String CreateTime = cursor.getString(cursor.getColumnIndex(CREATETIME));
				boolean read = cursor.getInt(cursor.getColumnIndex(ISREAD)) == 1 ? true : false;
				ChatMsgEntity mChatMsgEntity = new ChatMsgEntity();
				mChatMsgEntity.setVoiceId(VoiceId);
				mChatMsgEntity.setDeviceID(DeviceID);
				mChatMsgEntity.setLoginName(LoginName);
				mChatMsgEntity.setSource(Source);
				mChatMsgEntity.setPath(Path);
				mChatMsgEntity.setLength(Length);
				mChatMsgEntity.setCreateTime(CreateTime);
				mChatMsgEntity.setRead(read);
				list.add(mChatMsgEntity);
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * Returns the first matching row, or an entity with no fields set when nothing matches; it
	 * never returns null, so callers must check fields such as VoiceId to tell the cases apart.
	 */
	public ChatMsgEntity getChatMsg(int deviceId,String loginName) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ChatMsgEntity mChatMsgEntity = new ChatMsgEntity();
		if (db.isOpen()) {
			Cursor cursor = db.rawQuery("select * from " + TABLE_NAME + " where " + DEVICEID + " = ? and "+ LOGINNAME+" = ?", new String[] { String.valueOf(deviceId),loginName });
			// There is no ORDER BY, so when several rows match, which one counts as first is up to
			// SQLite.
			if (cursor != null && cursor.moveToFirst()) {
				String VoiceId = cursor.getString(cursor.getColumnIndex(VOICEID));
				String DeviceID = cursor.getString(cursor.getColumnIndex(DEVICEID));
				String LoginName = cursor.getString(cursor.getColumnIndex(LOGINNAME));
				String Source = cursor.getString(cursor.getColumnIndex(SOURCE));
				String Path = cursor.getString(cursor.getColumnIndex(PATH));
				String Length = cursor.getString(cursor.getColumnIndex(LENGTH));
				String CreateTime = cursor.getString(cursor.getColumnIndex(CREATETIME));
				boolean read = cursor.getInt(cursor.getColumnIndex(ISREAD)) == 1 ? true : false;
				mChatMsgEntity.setVoiceId(VoiceId);
				mChatMsgEntity.setDeviceID(DeviceID);
				mChatMsgEntity.setLoginName(LoginName);
				mChatMsgEntity.setSource(Source);
				mChatMsgEntity.setPath(Path);
				mChatMsgEntity.setLength(Length);
				mChatMsgEntity.setCreateTime(CreateTime);
				mChatMsgEntity.setRead(read);
			}
			cursor.close();
		}
		return mChatMsgEntity;
	}

	/**
	 * 按设备ID更新聊天消息
	 */
	public void updateChatMsg(String wId, ChatMsgEntity mChatMsgEntity) {
		// Updates every row whose DeviceID equals wId. Null fields are omitted, so those columns
		// keep their stored values instead of becoming NULL; each row keeps its own VoiceId key.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		if (mChatMsgEntity.getDeviceID() != null)
			values.put(ChatMsgDao.DEVICEID, mChatMsgEntity.getDeviceID());
		if (mChatMsgEntity.getLoginName() != null)
			values.put(ChatMsgDao.LOGINNAME, mChatMsgEntity.getLoginName());
		if (mChatMsgEntity.getSource() != null)
			values.put(ChatMsgDao.SOURCE, mChatMsgEntity.getSource());
		if (mChatMsgEntity.getPath() != null)
			values.put(ChatMsgDao.PATH, mChatMsgEntity.getPath());
		if (mChatMsgEntity.getLength() != null)
			values.put(ChatMsgDao.LENGTH, mChatMsgEntity.getLength());
		if (mChatMsgEntity.getCreateTime() != null)
			values.put(ChatMsgDao.CREATETIME, mChatMsgEntity.getCreateTime());
		values.put(ChatMsgDao.ISREAD, mChatMsgEntity.isRead() ? 1 : 0);
		if (db.isOpen()) {
			// Every row with this DeviceID receives the same values, whatever its LoginName.
			db.update(TABLE_NAME, values, DEVICEID + " = ?", new String[] { wId });
		}
	}

	/**
	 * 按设备ID更新聊天消息
	 */
	public void updateChatMsg(String wId, ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			db.update(TABLE_NAME, values, DEVICEID + " = ?", new String[] { wId });
		}
	}

	/**
	 * 删除设备的聊天消息
	 */
	public void deleteChatMsg(String wId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			// Removes every row for the device across all login names.
			db.delete(TABLE_NAME, DEVICEID + " = ?", new String[] { wId });
		}
	}

	/**
	 * 清空聊天消息表
	 */
	public void clearChatMsg() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			String sql = "DELETE FROM " + TABLE_NAME + ";";
			db.execSQL(sql);
		}
	}

	/**
	 * 保存单条聊天消息
	 */
	public void saveChatMsg(ChatMsgEntity mChatMsgEntity) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(ChatMsgDao.VOICEID, mChatMsgEntity.getVoiceId());
		if (mChatMsgEntity.getDeviceID() != null)
			values.put(ChatMsgDao.DEVICEID, mChatMsgEntity.getDeviceID());
		if (mChatMsgEntity.getLoginName() != null)
			values.put(ChatMsgDao.LOGINNAME, mChatMsgEntity.getLoginName());
		if (mChatMsgEntity.getSource() != null)
			values.put(ChatMsgDao.SOURCE, mChatMsgEntity.getSource());
		if (mChatMsgEntity.getPath() != null)
			values.put(ChatMsgDao.PATH, mChatMsgEntity.getPath());
		if (mChatMsgEntity.getLength() != null)
			values.put(ChatMsgDao.LENGTH, mChatMsgEntity.getLength());
		if (mChatMsgEntity.getCreateTime() != null)
			values.put(ChatMsgDao.CREATETIME, mChatMsgEntity.getCreateTime());
		values.put(ChatMsgDao.ISREAD, mChatMsgEntity.isRead() ? 1 : 0);
		if (db.isOpen()) {
			db.replace(TABLE_NAME, null, values);
		}
	}
}
