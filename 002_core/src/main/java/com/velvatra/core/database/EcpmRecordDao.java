/*
 * Stores one row per ad show in ecpm_show_record and answers aggregate questions about those rows:
 * the row count per placement, and the average revenue times 1000, taken either over the latest N
 * rows or since a given time. A single process-wide instance is built lazily from the first
 * manager passed in. Each read and each write holds this instance's monitor, so the inserts and
 * queries in this class never interleave. Failures are printed and turned into an empty map or -1
 * instead of being thrown.
 */
package com.velvatra.core.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.velvatra.core.adconfig.ShowRecord;

import java.util.HashMap;
import java.util.Map;

public class EcpmRecordDao extends DatabaseAccessor<ShowRecord> {

    public static volatile EcpmRecordDao instance;

    public EcpmRecordDao(DatabaseManager manager) {
        super(manager);
    }

    /**
     * This uses double-checked locking on the volatile field, and any later call returns the
     * existing instance and ignores its manager argument.
     */
    public static EcpmRecordDao getInstance(DatabaseManager manager) {
        if (instance == null) {
            synchronized (EcpmRecordDao.class) {
                if (instance == null) {
                    instance = new EcpmRecordDao(manager);
                }
            }
        }

        return instance;
    }

    public void saveShowRecord(ShowRecord record, boolean isTiming) {
        if (record == null) {
            return;
        }

        synchronized (this) {
            SQLiteDatabase database = null;
            try {
                database = getWritableDatabase();
                // A null database means the file could not be opened, and nothing is written in
                // that case.
                if (database == null) {
                    return;
                }
                // The insert and the optional trim share one transaction, so both persist or
                // neither does.
                database.beginTransaction();
            } catch (Throwable e) {
                e.printStackTrace();
                return;
            }

            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put(EcpmRecordColumns.COLUMN_PLACEMENT_ID, record.getPlacementId());
                contentValues.put(EcpmRecordColumns.COLUMN_FORMAT_ID, record.getFormatId());
                contentValues.put(EcpmRecordColumns.COLUMN_REVENUE, record.getRevenue());
                contentValues.put(EcpmRecordColumns.COLUMN_PRECISION, record.getPrecision());
                contentValues.put(EcpmRecordColumns.COLUMN_NETWORK_FIRM_ID, record.getNetworkFirmId());
                contentValues.put(EcpmRecordColumns.COLUMN_SHOW_TIME, record.getShowTime());
                long rowId = database.insert(EcpmRecordColumns.TABLE_NAME, null, contentValues);
                // An insert failure yields -1, and returning here skips setTransactionSuccessful,
                // so endTransaction in the finally block rolls the transaction back.
                if (rowId == -1) {
                    return;
                }
                // Each timed insert deletes the row with the smallest _id for the same placement,
                // so that placement's row count stays the same. If the new row is the only one for
                // the placement, the new row itself is the one deleted.
                if (isTiming) {
                    // drop the oldest record of this placement
                    database.delete(EcpmRecordColumns.TABLE_NAME,
                            EcpmRecordColumns._ID + " = (SELECT MIN(" + EcpmRecordColumns._ID + ") "
                                    + "FROM " + EcpmRecordColumns.TABLE_NAME + " "
                                    + "WHERE " + EcpmRecordColumns.COLUMN_PLACEMENT_ID + " = ?)",
                            new String[]{record.getPlacementId()});
                }

                database.setTransactionSuccessful();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                try {
                    database.endTransaction();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @SuppressLint("Range")
    public Map<String, Integer> getRecordCountByPlacement() {
        Map<String, Integer> counts = new HashMap<>();
        synchronized (this) {
            Cursor cursor = null;
            try {
                cursor = getReadableDatabase().rawQuery(
                        "SELECT " + EcpmRecordColumns.COLUMN_PLACEMENT_ID + ", COUNT(*) "
                                + "FROM " + EcpmRecordColumns.TABLE_NAME + " "
                                + "GROUP BY " + EcpmRecordColumns.COLUMN_PLACEMENT_ID,
                        null);
                while (cursor.moveToNext()) {
                    String placementId = cursor.getString(0);
                    int count = cursor.getInt(1);
                    if (!TextUtils.isEmpty(placementId)) {
                        counts.put(placementId, count);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable ignore) {
                    }
                }
            }
        }
        return counts;
    }

    /**
     * 获取上一次展示出的广告源ecpm的均值
     *
     * @param columnName  过滤列名
     * @param placementId 广告源id
     * @param number      数量
     * @return 结果
     */
    public double getAverageEcpmByCount(String columnName, String placementId, int number) {
        // A non-positive count returns -1, the same value used when there are no rows or the query
        // fails.
        if (number <= 0) {
            return -1;
        }
        // An empty or null columnName leaves the subquery unfiltered, so all placements are
        // averaged and placementId is ignored.
        String whereOuter = buildPlacementWhereClause(columnName);
        // The latest rows are chosen by descending _id, which is insertion order, not by
        // show_time.
        String subQuery =
                "SELECT " + EcpmRecordColumns.COLUMN_REVENUE + " FROM "
                        + EcpmRecordColumns.TABLE_NAME
                        + (TextUtils.isEmpty(whereOuter) ? "" : " WHERE " + whereOuter)
                        + " ORDER BY " + EcpmRecordColumns._ID + " DESC LIMIT ?";

        // For example, latest revenues of 0.002 and 0.004 average to 0.003, and 0.003 times 1000
        // gives 3.0.
        String sql = "SELECT AVG(" + EcpmRecordColumns.COLUMN_REVENUE + ")*1000 "
                + "FROM (" + subQuery + ")";

        String[] args = TextUtils.isEmpty(whereOuter)
                ? new String[]{String.valueOf(number)}
                : new String[]{placementId, String.valueOf(number)};
        return queryRevenueValue(sql, args);
    }

    /**
     * 获取某个时间之后的均值
     *
     * @param columnName  过滤列名
     * @param placementId 广告源id
     * @param time        时间
     * @return 结果
     */
    public double getAverageEcpmSince(String columnName, String placementId, long time) {
        // The time condition is joined with AND only when a column filter exists; for example,
        // placement_id gives "placement_id = ? AND show_time >= ?".
        String whereOuter = buildPlacementWhereClause(columnName);
        StringBuilder where = new StringBuilder(whereOuter);
        if (TextUtils.isEmpty(where)) {
            where.append(EcpmRecordColumns.COLUMN_SHOW_TIME).append(" >= ?");
        } else {
            where.append(" AND ").append(EcpmRecordColumns.COLUMN_SHOW_TIME).append(" >= ?");
        }
        String sql = "SELECT AVG(" + EcpmRecordColumns.COLUMN_REVENUE + ")*1000 "
                + "FROM " + EcpmRecordColumns.TABLE_NAME + " "
                + "WHERE " + where;
        // Arguments bind in placeholder order, and the comparison is inclusive, so a row shown
        // exactly at time is counted.
        String[] args = TextUtils.isEmpty(whereOuter)
                ? new String[]{String.valueOf(time)}
                : new String[]{placementId, String.valueOf(time)};
        return queryRevenueValue(sql, args);
    }

    /**
     * The column name goes into the SQL text as given, so it must be a column of the table; only
     * the value is bound through the placeholder.
     */
    public final String buildPlacementWhereClause(String columnName) {
        if (TextUtils.isEmpty(columnName)) {
            return "";
        }
        return columnName + " = ?";
    }

    /**
     * AVG yields NULL when no row matches, and that case, like any error, returns -1; the finally
     * block still closes the cursor after the early return.
     */
    public final double queryRevenueValue(String sql, String[] args) {
        synchronized (this) {
            Cursor cursor = null;
            try {
                cursor = getReadableDatabase().rawQuery(sql, args);
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getDouble(0);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable ignore) {
                    }
                }
            }
            return -1;
        }
    }

    public static class EcpmRecordColumns implements BaseColumns {
        public static final String TABLE_NAME = "ecpm_show_record";

        public static final String COLUMN_PLACEMENT_ID = "placement_id";
        public static final String COLUMN_FORMAT_ID = "format_id";
        public static final String COLUMN_REVENUE = "revenue";
        public static final String COLUMN_PRECISION = "precision";
        public static final String COLUMN_NETWORK_FIRM_ID = "network_firm_id";
        public static final String COLUMN_SHOW_TIME = "show_time";

        /**
         * AUTOINCREMENT makes _id only grow and never reuse deleted values, and the MIN(_id) trim
         * and the ORDER BY _id DESC query rely on this.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT ,"
                + COLUMN_PLACEMENT_ID + " TEXT NOT NULL ,"
                + COLUMN_FORMAT_ID + " TEXT NOT NULL ,"
                + COLUMN_REVENUE + " REAL NOT NULL ,"
                + COLUMN_PRECISION + " TEXT ,"
                + COLUMN_NETWORK_FIRM_ID + " INTEGER ,"
                + COLUMN_SHOW_TIME + " INTEGER NOT NULL"
                + ")";

        /**
         * The (placement_id, _id) index serves the per-placement MIN(_id) lookup and the latest-N
         * query for a placement.
         */
        public static final String CREATE_INDEX_SQL = "CREATE INDEX IF NOT EXISTS idx_ecpm_record_pl "
                + "ON " + TABLE_NAME + "(" + COLUMN_PLACEMENT_ID + ", " + _ID + ")";
    }
}
