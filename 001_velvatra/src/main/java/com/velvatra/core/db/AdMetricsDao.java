/*
 * Keeps per-dimension ad metrics in a single SQLite table, one row per dimension_key, behind a
 * lazily created shared instance. insertOrUpdate writes a row by trying an UPDATE first and
 * falling back to INSERT, queryAll reads every row back into a map of ContentValues, and deleteAll
 * empties the table. Columns supplies the table name, the column names, the CREATE statement and
 * ALTER statements for four columns added later, and queryAll copes with those four being absent.
 * The three data methods are synchronized on the instance, and every failure is swallowed and
 * reported as -1, an empty or partial map, or nothing.
 */
package com.velvatra.core.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.velvatra.core.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class AdMetricsDao extends BaseDao<Object> {
    public static final String TAG = "b";

    /**
     * Uses double-checked locking, so only the first caller's DatabaseHolder is used; later calls
     * get the existing instance and their argument is ignored.
     */
    public static AdMetricsDao getInstance(DatabaseHolder dbHolder) {
        if (instance == null) {
            synchronized (AdMetricsDao.class) {
                if (instance == null) {
                    instance = new AdMetricsDao(dbHolder);
                }
            }
        }
        return instance;
    }

    /**
     * Volatile so that a thread passing the unsynchronized null check sees a fully constructed
     * instance.
     */
    public static volatile AdMetricsDao instance;

    public AdMetricsDao(DatabaseHolder dbHolder) {
        super(dbHolder);
    }

    /**
     * Updates the row of the given dimension_key, inserting it when no row exists.
     *
     * @param dimensionKey key of the dimension
     * @param values       metric values to store
     * @return rows updated, the new row id on insert, or -1 on failure
     */
    public synchronized long insertOrUpdate(String dimensionKey, ContentValues values) {
        // Returns -1 when the key is null or the writable database could not be opened, since
        // DatabaseHolder returns null instead of throwing in that case.
        int result = -1;
        if (writableDatabase() == null || dimensionKey == null) {
            return result;
        }
        try {
            // Writes the key and a current timestamp into the caller's ContentValues object, so
            // those entries are still there when the call returns.
            values.put(Columns.COL_DIMENSION_KEY, dimensionKey);
            values.put(Columns.COL_UPDATED_AT, System.currentTimeMillis());

            // Because dimension_key is the primary key, this matches at most one row, so the
            // result is 0 or 1.
            result = writableDatabase().update(Columns.TABLE_NAME,
                    values,
                    Columns.COL_DIMENSION_KEY + "=?",
                    new String[]{dimensionKey});

            // Zero rows updated means the key is new. The insert then returns the new row id, or
            // -1 if it fails. A result of 1 can therefore mean either one updated row or a row id
            // of 1.
            if (result == 0) {
                long id = writableDatabase().insert(Columns.TABLE_NAME, null, values);
                Logger.logInfo(TAG, "[v4210] insertOrUpdate: INSERT key=" + dimensionKey + ", id=" + id);
                return id;
            } else {
                Logger.logInfo(TAG, "[v4210] insertOrUpdate: UPDATE key=" + dimensionKey + ", rows=" + result);
            }
        } catch (Throwable e) {
            // Any exception, including a null values argument, ends up here as -1.
            return -1;
        }
        return result;
    }

    /**
     * Loads every row of the metrics table.
     *
     * @return Map, key=dimension_key, value=ContentValues with the row's metrics
     */
    public synchronized Map<String, ContentValues> queryAll() {
        Cursor cursor = null;
        // Always returns a map and never null: it is empty when the table has no rows or the query
        // fails, and partly filled if an exception is thrown after some rows were read.
        Map<String, ContentValues> result = new HashMap<>();
        try {
            // A null projection selects every column. The table may have been created before the
            // optional columns existed, which is why their indexes are checked below.
            cursor = readableDatabase().query(Columns.TABLE_NAME, null, null, null, null, null, null);
            Logger.logInfo(TAG, "[v4210] queryAll: cursor=" + (cursor != null ? "ok" : "null"));
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // These core columns are part of CREATE_TABLE_SQL, so their indexes are used
                    // without checking for -1.
                    String dimKey = cursor.getString(cursor.getColumnIndex(Columns.COL_DIMENSION_KEY));
                    ContentValues values = new ContentValues();
                    // Every metric, including the counts, is read as a double, so callers get
                    // Double values back.
                    values.put(Columns.COL_IMP_CNT_TOTAL, cursor.getDouble(cursor.getColumnIndex(Columns.COL_IMP_CNT_TOTAL)));
                    values.put(Columns.COL_REV_TOTAL, cursor.getDouble(cursor.getColumnIndex(Columns.COL_REV_TOTAL)));
                    values.put(Columns.COL_ECPM_TOTAL, cursor.getDouble(cursor.getColumnIndex(Columns.COL_ECPM_TOTAL)));
                    values.put(Columns.COL_SESSION_CNT_TOTAL, cursor.getDouble(cursor.getColumnIndex(Columns.COL_SESSION_CNT_TOTAL)));
                    values.put(Columns.COL_ORDER_CNT_TOTAL, cursor.getDouble(cursor.getColumnIndex(Columns.COL_ORDER_CNT_TOTAL)));
                    values.put(Columns.COL_ORDER_AMT_TOTAL, cursor.getDouble(cursor.getColumnIndex(Columns.COL_ORDER_AMT_TOTAL)));
                    values.put(Columns.COL_IMP_CNT_CUR, cursor.getDouble(cursor.getColumnIndex(Columns.COL_IMP_CNT_CUR)));
                    values.put(Columns.COL_REV_CUR, cursor.getDouble(cursor.getColumnIndex(Columns.COL_REV_CUR)));
                    values.put(Columns.COL_ECPM_CUR, cursor.getDouble(cursor.getColumnIndex(Columns.COL_ECPM_CUR)));
                    values.put(Columns.COL_SESSION_CNT_CUR, cursor.getDouble(cursor.getColumnIndex(Columns.COL_SESSION_CNT_CUR)));
                    values.put(Columns.COL_ORDER_CNT_CUR, cursor.getDouble(cursor.getColumnIndex(Columns.COL_ORDER_CNT_CUR)));
                    values.put(Columns.COL_ORDER_AMT_CUR, cursor.getDouble(cursor.getColumnIndex(Columns.COL_ORDER_AMT_CUR)));

                    // Columns added by later schema upgrades may be missing
                    int firstImpEcpmIdx = cursor.getColumnIndex(Columns.COL_FIRST_IMP_ECPM);
                    // getColumnIndex returns -1 for a column the table lacks. In that case the key
                    // is left out of the entry instead of being filled with 0, so callers must
                    // handle a missing key.
                    if (firstImpEcpmIdx >= 0) {
                        values.put(Columns.COL_FIRST_IMP_ECPM, cursor.getDouble(firstImpEcpmIdx));
                    }
                    int isFirstImpReportedIdx = cursor.getColumnIndex(Columns.COL_IS_FIRST_IMP_REPORTED);
                    if (isFirstImpReportedIdx >= 0) {
                        // This is an integer flag column, so it is read with getInt, unlike the
                        // REAL metrics.
                        values.put(Columns.COL_IS_FIRST_IMP_REPORTED, cursor.getInt(isFirstImpReportedIdx));
                    }
                    int lastSessionImpIdx = cursor.getColumnIndex(Columns.COL_LAST_SESSION_IMP_CNT);
                    if (lastSessionImpIdx >= 0) {
                        values.put(Columns.COL_LAST_SESSION_IMP_CNT, cursor.getDouble(lastSessionImpIdx));
                    }
                    int lastSessionRevIdx = cursor.getColumnIndex(Columns.COL_LAST_SESSION_REV);
                    if (lastSessionRevIdx >= 0) {
                        values.put(Columns.COL_LAST_SESSION_REV, cursor.getDouble(lastSessionRevIdx));
                    }
                    // The timestamp is stored as INTEGER milliseconds from insertOrUpdate and is
                    // read back as a long.
                    values.put(Columns.COL_UPDATED_AT, cursor.getLong(cursor.getColumnIndex(Columns.COL_UPDATED_AT)));

                    result.put(dimKey, values);
                }
            }
        } catch (Throwable e) {
        } finally {
            // The cursor is closed on both the normal path and the failure path.
            if (cursor != null) {
                cursor.close();
            }
        }
        Logger.logInfo(TAG, "[v4210] queryAll: loaded " + result.size() + " dimension(s)");
        return result;
    }

    /**
     * Single source for the table's column names and DDL, shared by the DAO's queries and schema
     * setup.
     */
    public static class Columns {
        public static final String TABLE_NAME = "ad_metrics";

        public static final String COL_DIMENSION_KEY = "dimension_key";

        public static final String COL_IMP_CNT_TOTAL = "imp_cnt_total";
        public static final String COL_REV_TOTAL = "rev_total";
        public static final String COL_ECPM_TOTAL = "ecpm_total";
        public static final String COL_SESSION_CNT_TOTAL = "session_cnt_total";
        public static final String COL_ORDER_CNT_TOTAL = "order_cnt_total";
        public static final String COL_ORDER_AMT_TOTAL = "order_amt_total";
        public static final String COL_IMP_CNT_CUR = "imp_cnt_cur";
        public static final String COL_REV_CUR = "rev_cur";
        public static final String COL_ECPM_CUR = "ecpm_cur";
        public static final String COL_SESSION_CNT_CUR = "session_cnt_cur";
        public static final String COL_ORDER_CNT_CUR = "order_cnt_cur";
        public static final String COL_ORDER_AMT_CUR = "order_amt_cur";

        public static final String COL_FIRST_IMP_ECPM = "first_imp_ecpm";
        public static final String COL_IS_FIRST_IMP_REPORTED = "is_first_imp_reported";
        public static final String COL_LAST_SESSION_IMP_CNT = "last_session_imp_cnt";
        public static final String COL_LAST_SESSION_REV = "last_session_rev";

        public static final String COL_UPDATED_AT = "updated_at";

        /**
         * Every metric defaults to 0. The TEXT primary key on dimension_key is what allows only
         * one row per key, which the update-then-insert logic in insertOrUpdate depends on.
         */
        public static final String CREATE_TABLE_SQL =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
                        + COL_DIMENSION_KEY + " TEXT PRIMARY KEY, "
                        + COL_IMP_CNT_TOTAL + " REAL DEFAULT 0, "
                        + COL_REV_TOTAL + " REAL DEFAULT 0, "
                        + COL_ECPM_TOTAL + " REAL DEFAULT 0, "
                        + COL_SESSION_CNT_TOTAL + " REAL DEFAULT 0, "
                        + COL_ORDER_CNT_TOTAL + " REAL DEFAULT 0, "
                        + COL_ORDER_AMT_TOTAL + " REAL DEFAULT 0, "
                        + COL_IMP_CNT_CUR + " REAL DEFAULT 0, "
                        + COL_REV_CUR + " REAL DEFAULT 0, "
                        + COL_ECPM_CUR + " REAL DEFAULT 0, "
                        + COL_SESSION_CNT_CUR + " REAL DEFAULT 0, "
                        + COL_ORDER_CNT_CUR + " REAL DEFAULT 0, "
                        + COL_ORDER_AMT_CUR + " REAL DEFAULT 0, "
                        + COL_FIRST_IMP_ECPM + " REAL DEFAULT 0, "
                        + COL_IS_FIRST_IMP_REPORTED + " INTEGER DEFAULT 0, "
                        + COL_LAST_SESSION_IMP_CNT + " REAL DEFAULT 0, "
                        + COL_LAST_SESSION_REV + " REAL DEFAULT 0, "
                        + COL_UPDATED_AT + " INTEGER DEFAULT 0"
                        + ")";

        /**
         * Each ALTER adds one later column with the same type and default as in CREATE_TABLE_SQL,
         * so an upgraded table ends up with the same shape as a newly created one.
         */
        public static final String ALTER_ADD_FIRST_IMP_ECPM =
                "ALTER TABLE " + TABLE_NAME
                + " ADD COLUMN " + COL_FIRST_IMP_ECPM + " REAL DEFAULT 0";
        public static final String ALTER_ADD_IS_FIRST_IMP_REPORTED =
                "ALTER TABLE " + TABLE_NAME
                + " ADD COLUMN " + COL_IS_FIRST_IMP_REPORTED + " INTEGER DEFAULT 0";
        public static final String ALTER_ADD_LAST_SESSION_IMP_CNT =
                "ALTER TABLE " + TABLE_NAME
                + " ADD COLUMN " + COL_LAST_SESSION_IMP_CNT + " REAL DEFAULT 0";
        public static final String ALTER_ADD_LAST_SESSION_REV =
                "ALTER TABLE " + TABLE_NAME
                + " ADD COLUMN " + COL_LAST_SESSION_REV + " REAL DEFAULT 0";
    }

    /**
     * delete all metrics rows。
     */
    public synchronized void deleteAll() {
        // Returns quietly if the database cannot be opened and swallows any error; a null where
        // clause deletes every row.
        try {
            if (writableDatabase() == null) {
                return;
            }
            writableDatabase().delete(AdMetricsDao.Columns.TABLE_NAME, null, null);
        } catch (Throwable e) {
        }
    }
}
