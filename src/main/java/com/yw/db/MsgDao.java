/*
 * Keeps a local SQLite cache of device alert messages in the "Msg" table, turning MsgModel objects
 * into rows and rows back into MsgModel objects. Every method gets its database from the
 * DbOpenHelper given at construction and does nothing if that database is not open. Writes go
 * through the same mapping: string fields are written only when non-null, while Lat, Lng and the
 * read flag are always written, the flag as the text "1" or "0". Reads turn "1" back into true and
 * any other stored text into false. Rows are matched by DeviceID for listing and by ExceptionID
 * for single lookup, update and delete.
 */
package com.yw.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.yw.model.MsgModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgDao {
    /**
     * Table and column names shared by the queries below; a caller building its own SQL or
     * ContentValues for this class should use these constants so the names match what the cursors
     * read back.
     */
    public static final String TABLE_NAME = "Msg"; //表名
    public static final String DEVICEID = "DeviceID";
    public static final String EXCEPTIONID = "ExceptionID";
    public static final String DEVICETIME = "DeviceTime";
    public static final String NOTIFICATIONTYPE = "NotificationType";
    public static final String ADDRESS = "Address";
    public static final String MESSAGE = "Message";
    public static final String CREATED = "Created";
    public static final String LAT = "Lat";
    public static final String LNG = "Lng";
    public static final String ISREAD = "IsRead";
    /**
     * Source of every SQLiteDatabase handle used here; each method asks it for a readable or
     * writable database per call instead of caching one.
     */
    private DbOpenHelper dbHelper;

    public MsgDao(Context context) {
        dbHelper = DbOpenHelper.getInstance(context);
    }

    /**
     * 保存消息列表（先清空表）
     */
    public void saveMsgList(List<MsgModel> msgList) {
        // Replaces the whole table with the given list: all rows are deleted first, so a message
        // not in msgList is gone afterwards, and an empty list leaves the table empty.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            db.delete(TABLE_NAME, null, null);
            for (MsgModel mMsgModel : msgList) {
                ContentValues values = new ContentValues();
                // A null string field is left out of the values, so that column takes whatever
                // default the table schema gives it rather than being set from the model.
                if (mMsgModel.getDeviceID() != null) {
                    values.put(DEVICEID, mMsgModel.getDeviceID());
                }
                if (mMsgModel.getExceptionID() != null) {
                    values.put(EXCEPTIONID, mMsgModel.getExceptionID());
                }
                if (mMsgModel.getDeviceTime() != null) {
                    values.put(DEVICETIME, mMsgModel.getDeviceTime());
                }
                if (mMsgModel.getNotificationType() != null) {
                    values.put(NOTIFICATIONTYPE, mMsgModel.getNotificationType());
                }
                if (mMsgModel.getAddress() != null) {
                    values.put(ADDRESS, mMsgModel.getAddress());
                }
                if (mMsgModel.getMessage() != null) {
                    values.put(MESSAGE, mMsgModel.getMessage());
                }
                if (mMsgModel.getCreated() != null) {
                    values.put(CREATED, mMsgModel.getCreated());
                }
                values.put(LAT, mMsgModel.getLat());
                values.put(LNG, mMsgModel.getLng());
                // The read flag is stored as the text "1" or "0"; the readers compare against "1",
                // so any other encoding would read back as unread.
                values.put(ISREAD, mMsgModel.isRead() ? "1" : "0");
                // replace is SQLite's INSERT OR REPLACE: if the schema has a unique key and a row
                // in the list collides with one already inserted, the later one overwrites the
                // earlier.
                db.replace(TABLE_NAME, null, values);
            }
        }
    }

    /**
     * 获取消息，按DeviceID分组
     */
    public Map<String, MsgModel> getMsgMap() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Keyed by DeviceID, so the result holds at most one message per device.
        Map<String, MsgModel> msgs = new HashMap<>();
        if (db.isOpen()) {
            // Reads the whole table with no ORDER BY, so which row wins for a device depends on
            // the order SQLite returns them.
            Cursor cursor = db.rawQuery("select * from " + TABLE_NAME, null);
            while (cursor.moveToNext()) {
                String DeviceID = cursor.getString(cursor.getColumnIndex(DEVICEID));
                String ExceptionID = cursor.getString(cursor.getColumnIndex(EXCEPTIONID));
                String DeviceTime = cursor.getString(cursor.getColumnIndex(DEVICETIME));
                String NotificationType = cursor.getString(cursor.getColumnIndex(NOTIFICATIONTYPE));
                String Address = cursor.getString(cursor.getColumnIndex(ADDRESS));
                String Message = cursor.getString(cursor.getColumnIndex(MESSAGE));
                String Created = cursor.getString(cursor.getColumnIndex(CREATED));
                double Lat = cursor.getDouble(cursor.getColumnIndex(LAT));
                double Lng = cursor.getDouble(cursor.getColumnIndex(LNG));
                // Only the exact text "1" gives true; "0" or any other stored text gives false.
                boolean isRead = cursor.getString(cursor.getColumnIndex(ISREAD)).equals("1");

                MsgModel mMsgModel = new MsgModel();
                mMsgModel.setDeviceID(DeviceID);
                mMsgModel.setExceptionID(ExceptionID);
                mMsgModel.setDeviceTime(DeviceTime);
                mMsgModel.setNotificationType(NotificationType);
                mMsgModel.setAddress(Address);
                mMsgModel.setMessage(Message);
                mMsgModel.setCreated(Created);
                mMsgModel.setLat(Lat);
                mMsgModel.setLng(Lng);
                mMsgModel.setRead(isRead);
                // A later row with the same DeviceID overwrites the earlier entry. For example, if
                // rows for device "7" come back as exception "A" then "B", the map maps "7" to the
                // "B" message.
                msgs.put(DeviceID, mMsgModel);
            }
            // Closing the cursor after the loop releases its resources; the database itself stays
            // open for later calls.
            cursor.close();
        }
        return msgs;
    }

    /**
     * Returns every message for one device in cursor order, or an empty list if there are none or
     * the database is not open.
     */
    public List<MsgModel> getMsgLists(int DeviceId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<MsgModel> msgs = new ArrayList<>();
        if (db.isOpen()) {
            // The int is turned into text and bound as a parameter, so DeviceId 42 matches rows
            // whose DeviceID compares equal to "42" under the column's type affinity.
            Cursor cursor = db.rawQuery("select * from " + TABLE_NAME + " where DeviceID = ? ", new String[]{String.valueOf(DeviceId)});
            while (cursor.moveToNext()) {
                String DeviceID = cursor.getString(cursor.getColumnIndex(DEVICEID));
                String ExceptionID = cursor.getString(cursor.getColumnIndex(EXCEPTIONID));
                String DeviceTime = cursor.getString(cursor.getColumnIndex(DEVICETIME));
                String NotificationType = cursor.getString(cursor.getColumnIndex(NOTIFICATIONTYPE));
                String Address = cursor.getString(cursor.getColumnIndex(ADDRESS));
                String Message = cursor.getString(cursor.getColumnIndex(MESSAGE));
                String Created = cursor.getString(cursor.getColumnIndex(CREATED));
                double Lat = cursor.getDouble(cursor.getColumnIndex(LAT));
                double Lng = cursor.getDouble(cursor.getColumnIndex(LNG));
                boolean isRead = cursor.getString(cursor.getColumnIndex(ISREAD)).equals("1");
                MsgModel mMsgModel = new MsgModel();
                mMsgModel.setDeviceID(DeviceID);
                mMsgModel.setExceptionID(ExceptionID);
                mMsgModel.setDeviceTime(DeviceTime);
                mMsgModel.setNotificationType(NotificationType);
                mMsgModel.setAddress(Address);
                mMsgModel.setMessage(Message);
                mMsgModel.setCreated(Created);
                mMsgModel.setLat(Lat);
                mMsgModel.setLng(Lng);
                mMsgModel.setRead(isRead);
                msgs.add(mMsgModel);
            }
            cursor.close();
        }
        return msgs;
    }

    /**
     * Like the single-argument overload, but also requires NotificationType to equal type exactly,
     * so both conditions must hold for a row to be returned.
     */
    public List<MsgModel> getMsgLists(int DeviceId, String type) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<MsgModel> msgs = new ArrayList<>();
        if (db.isOpen()) {
            // type is bound as the second parameter, so it is matched as a value and never spliced
            // into the SQL text.
            Cursor cursor = db.rawQuery("select * from " + TABLE_NAME + " where DeviceID = ? and NotificationType = ?", new String[]{String.valueOf(DeviceId), type});
            while (cursor.moveToNext()) {
                String DeviceID = cursor.getString(cursor.getColumnIndex(DEVICEID));
                String ExceptionID = cursor.getString(cursor.getColumnIndex(EXCEPTIONID));
                String DeviceTime = cursor.getString(cursor.getColumnIndex(DEVICETIME));
                String NotificationType = cursor.getString(cursor.getColumnIndex(NOTIFICATIONTYPE));
                String Address = cursor.getString(cursor.getColumnIndex(ADDRESS));
                String Message = cursor.getString(cursor.getColumnIndex(MESSAGE));
                String Created = cursor.getString(cursor.getColumnIndex(CREATED));
                double Lat = cursor.getDouble(cursor.getColumnIndex(LAT));
                double Lng = cursor.getDouble(cursor.getColumnIndex(LNG));
                boolean isRead = cursor.getString(cursor.getColumnIndex(ISREAD)).equals("1");
                MsgModel mMsgModel = new MsgModel();
                mMsgModel.setDeviceID(DeviceID);
                mMsgModel.setExceptionID(ExceptionID);
                mMsgModel.setDeviceTime(DeviceTime);
                mMsgModel.setNotificationType(NotificationType);
                mMsgModel.setAddress(Address);
                mMsgModel.setMessage(Message);
                mMsgModel.setCreated(Created);
                mMsgModel.setLat(Lat);
                mMsgModel.setLng(Lng);
                mMsgModel.setRead(isRead);
                msgs.add(mMsgModel);
            }
            cursor.close();
        }
        return msgs;
    }

    /**
     * 根据sql查询
     *
     * @param sql  查询语句
     * @param strs 查询参数
     */
    public List<MsgModel> getMsgLists(String sql, String[] strs) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<MsgModel> msgs = new ArrayList<>();
        if (db.isOpen()) {
            // The sql string is executed exactly as given, so any filtering, ordering or limit is
            // up to the caller.
            Cursor cursor = db.rawQuery(sql, strs);
            while (cursor.moveToNext()) {
                String DeviceID = cursor.getString(cursor.getColumnIndex(DEVICEID));
                String ExceptionID = cursor.getString(cursor.getColumnIndex(EXCEPTIONID));
                String DeviceTime = cursor.getString(cursor.getColumnIndex(DEVICETIME));
                String NotificationType = cursor.getString(cursor.getColumnIndex(NOTIFICATIONTYPE));
                String Address = cursor.getString(cursor.getColumnIndex(ADDRESS));
                String Message = cursor.getString(cursor.getColumnIndex(MESSAGE));
                String Created = cursor.getString(cursor.getColumnIndex(CREATED));
                double Lat = cursor.getDouble(cursor.getColumnIndex(LAT));
                double Lng = cursor.getDouble(cursor.getColumnIndex(LNG));
                boolean isRead = cursor.getString(cursor.getColumnIndex(ISREAD)).equals("1");

                MsgModel mMsgModel = new MsgModel();
                mMsgModel.setDeviceID(DeviceID);
                mMsgModel.setExceptionID(ExceptionID);
                mMsgModel.setDeviceTime(DeviceTime);
                mMsgModel.setNotificationType(NotificationType);
                mMsgModel.setAddress(Address);
                mMsgModel.setMessage(Message);
                mMsgModel.setCreated(Created);
                mMsgModel.setLat(Lat);
                mMsgModel.setLng(Lng);
                mMsgModel.setRead(isRead);
                msgs.add(mMsgModel);
            }
            cursor.close();
        }
        return msgs;
    }

    /**
     * Looks up one message by ExceptionID and never returns null: with no match, or with the
     * database closed, the caller gets a new MsgModel with no fields set.
     */
    public MsgModel getMsg(int exceptionId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        MsgModel msg = new MsgModel();
        if (db.isOpen()) {
            // exceptionId is bound as text, the same way getMsgLists binds DeviceId.
            Cursor cursor = db.rawQuery("select * from " + TABLE_NAME + " where ExceptionID = ? ", new String[]{String.valueOf(exceptionId)});
            // Only the first matching row is used; if several rows share the ExceptionID, the rest
            // are ignored.
            if (cursor != null && cursor.moveToFirst()) {
                String DeviceID = cursor.getString(cursor.getColumnIndex(DEVICEID));
                String ExceptionID = cursor.getString(cursor.getColumnIndex(EXCEPTIONID));
                String DeviceTime = cursor.getString(cursor.getColumnIndex(DEVICETIME));
                String NotificationType = cursor.getString(cursor.getColumnIndex(NOTIFICATIONTYPE));
                String Address = cursor.getString(cursor.getColumnIndex(ADDRESS));
                String Message = cursor.getString(cursor.getColumnIndex(MESSAGE));
                String Created = cursor.getString(cursor.getColumnIndex(CREATED));
                double Lat = cursor.getDouble(cursor.getColumnIndex(LAT));
                double Lng = cursor.getDouble(cursor.getColumnIndex(LNG));
                boolean isRead = cursor.getString(cursor.getColumnIndex(ISREAD)).equals("1");
                msg.setDeviceID(DeviceID);
                msg.setExceptionID(ExceptionID);
                msg.setDeviceTime(DeviceTime);
                msg.setNotificationType(NotificationType);
                msg.setAddress(Address);
                msg.setMessage(Message);
                msg.setCreated(Created);
                msg.setLat(Lat);
                msg.setLng(Lng);
                msg.setRead(isRead);
            }
            cursor.close();
        }
        return msg;
    }

    /**
     * 修改
     */
    public void updateMsg(String wId, MsgModel mMsgModel) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        if (mMsgModel.getDeviceID() != null) {
            values.put(DEVICEID, mMsgModel.getDeviceID());
        }
        if (mMsgModel.getExceptionID() != null) {
            // ExceptionID is also in the SET list when non-null, so passing a model whose
            // ExceptionID differs from wId changes the row's key.
            values.put(EXCEPTIONID, mMsgModel.getExceptionID());
        }
        if (mMsgModel.getDeviceTime() != null) {
            values.put(DEVICETIME, mMsgModel.getDeviceTime());
        }
        if (mMsgModel.getNotificationType() != null) {
            values.put(NOTIFICATIONTYPE, mMsgModel.getNotificationType());
        }
        if (mMsgModel.getAddress() != null) {
            values.put(ADDRESS, mMsgModel.getAddress());
        }
        if (mMsgModel.getMessage() != null) {
            values.put(MESSAGE, mMsgModel.getMessage());
        }
        if (mMsgModel.getCreated() != null) {
            values.put(CREATED, mMsgModel.getCreated());
        }
        values.put(LAT, mMsgModel.getLat());
        values.put(LNG, mMsgModel.getLng());
        values.put(ISREAD, mMsgModel.isRead() ? "1" : "0");

        // The values are built before the open check, so nothing is written if the database is
        // closed.
        if (db.isOpen()) {
            db.update(TABLE_NAME, values, EXCEPTIONID + " = ?", new String[]{wId});
        }
    }

    /**
     * Applies caller-built ContentValues to the rows whose ExceptionID equals wId; only the
     * columns present in values change, and their keys must be this table's column names.
     */
    public void updateMsg(String wId, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            db.update(TABLE_NAME, values, EXCEPTIONID + " = ?", new String[]{wId});
        }
    }

    /**
     * 删除
     */
    public void deleteMsg(String wId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            db.delete(TABLE_NAME, EXCEPTIONID + " = ?", new String[]{wId});
        }
    }

    /**
     * 删除表中所有数据
     */
    public void clearMsg() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            String del = "DELETE FROM " + TABLE_NAME + ";";
            db.execSQL(del);
        }
    }

    /**
     * Adds or replaces one message using the same mapping as saveMsgList, but leaves other rows
     * alone.
     */
    public void saveMsg(MsgModel mMsgModel) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        if (mMsgModel.getDeviceID() != null) {
            values.put(DEVICEID, mMsgModel.getDeviceID());
        }
        if (mMsgModel.getExceptionID() != null) {
            values.put(EXCEPTIONID, mMsgModel.getExceptionID());
        }
        if (mMsgModel.getDeviceTime() != null) {
            values.put(DEVICETIME, mMsgModel.getDeviceTime());
        }
        if (mMsgModel.getNotificationType() != null) {
            values.put(NOTIFICATIONTYPE, mMsgModel.getNotificationType());
        }
        if (mMsgModel.getAddress() != null) {
            values.put(ADDRESS, mMsgModel.getAddress());
        }
        if (mMsgModel.getMessage() != null) {
            values.put(MESSAGE, mMsgModel.getMessage());
        }
        if (mMsgModel.getCreated() != null) {
            values.put(CREATED, mMsgModel.getCreated());
        }
        values.put(LAT, mMsgModel.getLat());
        values.put(LNG, mMsgModel.getLng());
        values.put(ISREAD, mMsgModel.isRead() ? "1" : "0");

        if (db.isOpen()) {
            // As in saveMsgList, replace overwrites an existing row only if the schema's unique
            // keys collide with this one; otherwise it adds a new row.
            db.replace(TABLE_NAME, null, values);
        }
    }
}
