package com.velvatra.core.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvatra.core.request.RequestRecord;
import com.velvatra.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored event rows waiting for upload, in one of the request_info tables that DatabaseHelper
 * creates (id, req_content, is_read, create_time). is_read is 0 while a row waits and 1 while it
 * is out in an upload; a successful upload deletes the row, a failed one sets it back to 0. Every
 * public method is synchronized on the instance, so a query and its marking cannot interleave
 * with another query.
 */
public abstract class EventTableDao<T extends RequestRecord> extends BaseDao<T> {
    public static final String TAG = "EventTableDao";

    public static final String COL_ID = "id";
    public static final String COL_CONTENT = "req_content";
    public static final String COL_IS_READ = "is_read";
    public static final String COL_CREATE_TIME = "create_time";

    public static final int STATUS_PENDING = 0;
    public static final int STATUS_SENDING = 1;

    public EventTableDao(DatabaseHolder dbHolder) {
        super(dbHolder);
    }

    public abstract String getTableName();

    /**
     * A fresh record that query results are read into.
     */
    public abstract T newRecord();

    /**
     * Stores one record as pending.
     *
     * @return the new row id, or -1 on failure
     */
    public synchronized long insert(T record) {
        SQLiteDatabase db = writableDatabase();
        if (db == null || record == null) {
            return -1;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(COL_ID, record.id);
            values.put(COL_CONTENT, record.content);
            values.put(COL_IS_READ, STATUS_PENDING);
            values.put(COL_CREATE_TIME, record.timestamp);
            return db.insert(getTableName(), null, values);
        } catch (Throwable e) {
            Logger.logError(TAG, "insert " + getTableName() + " error: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Takes at most limit pending rows and marks them as sending, so a second query does not hand
     * them out again. Oldest rows come first; with latestFirst the newest come first, so an event
     * that asks to go out at once is in the batch even when older rows are waiting.
     *
     * @return the rows taken, empty when none wait or on failure
     */
    public synchronized List<T> queryPendingEvents(int limit, boolean latestFirst) {
        List<T> result = new ArrayList<>();
        SQLiteDatabase db = writableDatabase();
        if (db == null || limit <= 0) {
            return result;
        }
        List<Long> rowIds = new ArrayList<>();
        Cursor cursor = null;
        db.beginTransaction();
        try {
            cursor = db.query(getTableName(),
                    new String[]{"rowid", COL_ID, COL_CONTENT, COL_CREATE_TIME},
                    COL_IS_READ + "=?", new String[]{String.valueOf(STATUS_PENDING)},
                    null, null,
                    COL_CREATE_TIME + (latestFirst ? " DESC" : " ASC"),
                    String.valueOf(limit));
            while (cursor.moveToNext()) {
                T record = newRecord();
                record.id = cursor.getString(1);
                record.content = cursor.getString(2);
                record.timestamp = cursor.getLong(3);
                result.add(record);
                rowIds.add(cursor.getLong(0));
            }
            ContentValues values = new ContentValues();
            values.put(COL_IS_READ, STATUS_SENDING);
            for (Long rowId : rowIds) {
                db.update(getTableName(), values, "rowid=?", new String[]{String.valueOf(rowId)});
            }
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            Logger.logError(TAG, "query " + getTableName() + " error: " + e.getMessage());
            result.clear();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            try {
                db.endTransaction();
            } catch (Throwable ignored) {
            }
        }
        return result;
    }

    /**
     * Deletes the rows of an upload that went through, whatever their status: with
     * tcp_tk_da_type 2 the same batch also goes out over TCP, whose failure may already have put
     * the rows back to pending.
     */
    public synchronized void deleteEvents(List<? extends T> records) {
        SQLiteDatabase db = writableDatabase();
        if (db == null || records == null || records.isEmpty()) {
            return;
        }
        db.beginTransaction();
        try {
            for (T record : records) {
                db.delete(getTableName(), COL_ID + "=?", new String[]{record.id});
            }
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            Logger.logError(TAG, "delete " + getTableName() + " error: " + e.getMessage());
        } finally {
            try {
                db.endTransaction();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Sets is_read of the given rows; 0 puts them back in the queue after a failed upload.
     */
    public synchronized void updateStatus(List<? extends T> records, int status) {
        SQLiteDatabase db = writableDatabase();
        if (db == null || records == null || records.isEmpty()) {
            return;
        }
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(COL_IS_READ, status);
            for (T record : records) {
                db.update(getTableName(), values, COL_ID + "=?", new String[]{record.id});
            }
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            Logger.logError(TAG, "update " + getTableName() + " error: " + e.getMessage());
        } finally {
            try {
                db.endTransaction();
            } catch (Throwable ignored) {
            }
        }
    }
}
