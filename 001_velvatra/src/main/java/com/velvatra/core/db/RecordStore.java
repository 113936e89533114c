/*
 * Keeps ad frequency data in one SQLite table: request windows are upserted per key (one row per
 * key and key column), impressions are appended one row each. Impressions are read back by day or
 * by hour, or only the newest one, and save prunes them to a single day. Each caller-supplied
 * referrer is checked against REFERRERS before it is used as a column name in the SQL. Failures
 * are logged and never thrown: callers get null, -1, an empty list or a list cut short.
 */
package com.velvatra.core.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvatra.core.tracking.TrackingRecord;
import com.velvatra.core.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads and writes the ad_frequency table that FrequencyControl keeps its request windows and
 * impressions in. Request counters (event type "1") hold one row per key and level; impressions
 * (event type "2") one row each. Every public method is synchronized on the instance.
 */
public class RecordStore extends BaseDao<TrackingRecord> {
    public static final String TAG = "RecordStore";
    public static final String TABLE_NAME = "ad_frequency";

    /**
     * Column names. Month, day and hour are stored as integers, and the date columns have no year.
     */
    public static final String COL_EVENT_TYPE = "event_type";
    public static final String COL_APP = "app";
    public static final String COL_NETWORK_ID = "network_id";
    public static final String COL_FORMAT = "format";
    public static final String COL_NETWORK_FORMAT = "network_format";
    public static final String COL_PLACEMENT_ID = "placement_id";
    public static final String COL_SOURCE_ID = "source_id";
    public static final String COL_MONTH = "month";
    public static final String COL_DAY = "day";
    public static final String COL_HOUR = "hour";
    public static final String COL_REQ_NUM = "req_num";
    public static final String COL_TIME_STAMP = "time_stamp";

    /**
     * The levels a record can be keyed by; each is also the column that holds the key.
     */
    public static final Set<String> REFERRERS = new HashSet<>(Arrays.asList(COL_APP, COL_FORMAT,
            COL_PLACEMENT_ID, COL_NETWORK_ID, COL_NETWORK_FORMAT, COL_SOURCE_ID));

    /**
     * Volatile, so the double-checked locking in of() never publishes a half-built store to
     * another thread.
     */
    public static volatile RecordStore instance;

    /**
     * Returns one shared instance. Once it exists, the holder passed on later calls is ignored.
     */
    public static RecordStore of(DatabaseHolder dbHolder) {
        if (instance == null) {
            synchronized (RecordStore.class) {
                if (instance == null) {
                    instance = new RecordStore(dbHolder);
                }
            }
        }
        return instance;
    }

    public RecordStore(DatabaseHolder dbHolder) {
        super(dbHolder);
    }

    /**
     * Keeps only the impressions of the given month and day; older ones no longer count toward any
     * cap. Request counters are kept.
     */
    public synchronized void save(String month, String date) {
        SQLiteDatabase db = writableDatabase();
        if (db == null) {
            return;
        }
        try {
            // Parsing and then re-printing normalises the values, so "05" is matched as 5.
            // Non-numeric text throws here, and that is caught below, so nothing is deleted.
            int monthValue = Integer.parseInt(month);
            int dayValue = Integer.parseInt(date);
            // Example: save("5","9") deletes every impression not stamped month 5 day 9. With no
            // year in the filter, the same month and day of another year counts as kept.
            int deleted = db.delete(TABLE_NAME, COL_EVENT_TYPE + "=? AND NOT (" + COL_MONTH + "=? AND "
                            + COL_DAY + "=?)",
                    new String[]{TrackingRecord.TYPE_IMPRESSION, String.valueOf(monthValue),
                            String.valueOf(dayValue)});
            Logger.logDebug(TAG, "removed " + deleted + " impressions before " + month + "-" + date);
        } catch (Throwable e) {
            Logger.logError(TAG, "save error: " + e.getMessage());
        }
    }

    /**
     * Stores a request window: its count and start time, under key in the referrer column.
     */
    public synchronized void saveState(String key, String referrer, int count, long timestamp) {
        SQLiteDatabase db = writableDatabase();
        // referrer is spliced into the WHERE clause and the column list, so anything outside
        // REFERRERS is dropped silently, as is a null key.
        if (db == null || key == null || !REFERRERS.contains(referrer)) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(COL_REQ_NUM, count);
            values.put(COL_TIME_STAMP, timestamp);
            // Matches by event type and key alone. If several rows match, all of them get the new
            // count and timestamp.
            int updated = db.update(TABLE_NAME, values, COL_EVENT_TYPE + "=? AND " + referrer + "=?",
                    new String[]{TrackingRecord.TYPE_REQUEST, key});
            // No row was updated, so a new counter row is inserted with only the event type, the
            // key column, req_num and time_stamp set. The result of the insert is not checked.
            if (updated == 0) {
                values.put(COL_EVENT_TYPE, TrackingRecord.TYPE_REQUEST);
                values.put(referrer, key);
                db.insert(TABLE_NAME, null, values);
            }
        } catch (Throwable e) {
            Logger.logError(TAG, "saveState error: " + e.getMessage());
        }
    }

    /**
     * The stored request window of key, or null when there is none.
     */
    public synchronized TrackingRecord findRecord(String key, String referrer) {
        if (key == null || !REFERRERS.contains(referrer)) {
            return null;
        }
        Cursor cursor = null;
        try {
            // Any throwable raised here, including one from opening the database, is logged below
            // and the method returns null.
            cursor = readableDatabase().query(TABLE_NAME, new String[]{COL_REQ_NUM, COL_TIME_STAMP},
                    COL_EVENT_TYPE + "=? AND " + referrer + "=?",
                    new String[]{TrackingRecord.TYPE_REQUEST, key}, null, null, null, "1");
            if (cursor.moveToFirst()) {
                // Indexes follow the projection above: 0 is req_num and 1 is time_stamp, passed to
                // the constructor as timestamp first, then count.
                return new TrackingRecord(TrackingRecord.TYPE_REQUEST, key, referrer,
                        cursor.getLong(1), cursor.getInt(0));
            }
        } catch (Throwable e) {
            Logger.logError(TAG, "findRecord error: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Stores one impression.
     */
    public synchronized long insert(TrackingRecord record) {
        SQLiteDatabase db = writableDatabase();
        if (db == null || record == null) {
            return -1;
        }
        try {
            ContentValues values = new ContentValues();
            // Every column is copied from the record, with event type included as given, so this
            // method itself does not restrict rows to impressions.
            values.put(COL_EVENT_TYPE, record.eventType);
            values.put(COL_APP, record.app);
            values.put(COL_NETWORK_ID, record.networkId);
            values.put(COL_FORMAT, record.format);
            values.put(COL_NETWORK_FORMAT, record.networkFormat);
            values.put(COL_PLACEMENT_ID, record.placementId);
            values.put(COL_SOURCE_ID, record.sourceId);
            values.put(COL_MONTH, record.month);
            values.put(COL_DAY, record.day);
            values.put(COL_HOUR, record.hour);
            values.put(COL_REQ_NUM, record.count);
            values.put(COL_TIME_STAMP, record.timestamp);
            // Returns the new row id, or -1 when SQLite fails to insert the row.
            return db.insert(TABLE_NAME, null, values);
        } catch (Throwable e) {
            Logger.logError(TAG, "insert error: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Today's impressions of key.
     */
    public List<TrackingRecord> loadList(String key, String referrer) {
        // Calendar.MONTH is zero-based, so +1 gives the stored 1..12 range; in March, 2 + 1 = 3.
        // An hour of -1 selects the whole day.
        Calendar now = Calendar.getInstance();
        return loadImpressions(key, referrer, now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH), -1);
    }

    /**
     * The impressions of key in the current hour.
     */
    public List<TrackingRecord> loadAll(String key, String referrer) {
        // HOUR_OF_DAY runs 0..23; at 14:30 only rows with hour 14 are returned.
        Calendar now = Calendar.getInstance();
        return loadImpressions(key, referrer, now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY));
    }

    /**
     * The latest impression of key, whose timestamp the pacing checks measure from; null when
     * there is none.
     */
    public synchronized TrackingRecord loadRecord(String key, String referrer) {
        if (key == null || !REFERRERS.contains(referrer)) {
            return null;
        }
        Cursor cursor = null;
        try {
            // A null projection selects all columns, which readImpression needs. Ordering by
            // time_stamp DESC with a limit of 1 yields the newest impression.
            cursor = readableDatabase().query(TABLE_NAME, null,
                    COL_EVENT_TYPE + "=? AND " + referrer + "=?",
                    new String[]{TrackingRecord.TYPE_IMPRESSION, key}, null, null,
                    COL_TIME_STAMP + " DESC", "1");
            if (cursor.moveToFirst()) {
                return readImpression(cursor);
            }
        } catch (Throwable e) {
            Logger.logError(TAG, "loadRecord error: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * hour -1 takes the whole day.
     */
    public synchronized List<TrackingRecord> loadImpressions(String key, String referrer, int month,
                                                             int day, int hour) {
        List<TrackingRecord> records = new ArrayList<>();
        if (key == null || !REFERRERS.contains(referrer)) {
            return records;
        }
        Cursor cursor = null;
        try {
            String selection = COL_EVENT_TYPE + "=? AND " + referrer + "=? AND " + COL_MONTH + "=? AND "
                    + COL_DAY + "=?";
            List<String> args = new ArrayList<>(Arrays.asList(TrackingRecord.TYPE_IMPRESSION, key,
                    String.valueOf(month), String.valueOf(day)));
            // Any negative hour, not only -1, leaves out the hour filter.
            if (hour >= 0) {
                selection += " AND " + COL_HOUR + "=?";
                args.add(String.valueOf(hour));
            }
            cursor = readableDatabase().query(TABLE_NAME, null, selection,
                    args.toArray(new String[0]), null, null, null);
            // If reading fails partway, the rows collected so far are still returned.
            while (cursor.moveToNext()) {
                records.add(readImpression(cursor));
            }
        } catch (Throwable e) {
            Logger.logError(TAG, "loadImpressions error: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return records;
    }

    /**
     * The cursor must sit on a row that has all the listed columns; a missing column throws
     * IllegalArgumentException. Event type is fixed to impression, and req_num is not read.
     */
    public final TrackingRecord readImpression(Cursor cursor) {
        return new TrackingRecord(TrackingRecord.TYPE_IMPRESSION,
                cursor.getString(cursor.getColumnIndexOrThrow(COL_APP)),
                cursor.getString(cursor.getColumnIndexOrThrow(COL_NETWORK_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(COL_FORMAT)),
                cursor.getString(cursor.getColumnIndexOrThrow(COL_NETWORK_FORMAT)),
                cursor.getString(cursor.getColumnIndexOrThrow(COL_PLACEMENT_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(COL_SOURCE_ID)),
                cursor.getInt(cursor.getColumnIndexOrThrow(COL_MONTH)),
                cursor.getInt(cursor.getColumnIndexOrThrow(COL_DAY)),
                cursor.getInt(cursor.getColumnIndexOrThrow(COL_HOUR)),
                cursor.getLong(cursor.getColumnIndexOrThrow(COL_TIME_STAMP)));
    }
}
