/*
 * Keeps one process-wide SQLite helper and defines the schema of five tables: request_info,
 * agent_request_info, track_request_info, ad_frequency and ad_metrics. getInstance builds the
 * helper lazily from the application context. The overridden hooks supply the file name, version 6
 * and the create, upgrade and downgrade paths. The create hook runs createTables, the upgrade hook
 * replays versioned steps keyed on the old version, and the downgrade hook drops and recreates
 * every table, discarding stored rows.
 */
package com.velvatra.core.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import com.velvatra.core.util.Logger;

public class DatabaseHelper extends DatabaseHolder {
    /**
     * Written only inside the synchronized block in getInstance; volatile makes the fully built
     * helper visible to threads that read it in the unlocked first check.
     */
    public static volatile DatabaseHelper instance;

    public DatabaseHelper(Context context) {
        super(context);
    }

    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (DatabaseHelper.class) {
                if (instance == null) {
                    // The application context is kept rather than the caller's, so an Activity
                    // passed in is not held for the life of the singleton.
                    instance = new DatabaseHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    @Override
    public String getDatabaseName() {
        return "velvatra.db";
    }

    @Override
    public int getVersion() {
        // Steps in onUpgradeSchema are keyed to this number. A schema change needs three things
        // together: a higher value here, a matching oldVersion < N block there, and the same DDL
        // in createTables.
        return 6;
    }

    @Override
    public void onCreateSchema(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgradeSchema(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each prefix is joined with the exception message to form the log line of the step that
        // failed.
        final String alterAdMetricsCreate = "execSQL AdMetricsDao.Table.TABLE_CREATE_SQL error. ";
        final String alterAgentEventCreateTime = "execSQL AgentEventDao.ALTER_ADD_CREATE_TIME_SQL error. ";
        final String alterAdFrequency = "execSQL AdFrequencyDao.FrequencyTable error. ";
        final String alterAdMetricsFirstImpEcpm = "execSQL ALTER_ADD_FIRST_IMP_ECPM error. ";
        final String alterAdMetricsIsFirstImpReported = "execSQL ALTER_ADD_IS_FIRST_IMP_REPORTED error. ";
        final String alterAdMetricsLastSessionImpCnt = "execSQL ALTER_ADD_LAST_SESSION_IMP_CNT error. ";
        final String alterAdMetricsLastSessionRev = "execSQL ALTER_ADD_LAST_SESSION_REV error. ";

        // Equal or lower versions do nothing here. The guards add up rather than exclude each
        // other: from version 3, the blocks for 4, 5 and 6 all run in order, so every step must
        // tolerate the table state left by the earlier ones.
        if (oldVersion < newVersion) {
            try {
                if (oldVersion < 2){
                    // Only SQLException is caught, and it is not logged; any other exception
                    // escapes to the outer catch, which then skips every later step.
                    try {
                        db.execSQL("CREATE TABLE IF NOT EXISTS agent_request_info(id TEXT, req_content TEXT, is_read INTEGER DEFAULT 0,create_time INTEGER DEFAULT 0)");
                        db.execSQL("CREATE TABLE IF NOT EXISTS track_request_info(id TEXT, req_content TEXT, is_read INTEGER DEFAULT 0,is_ofl INTEGER DEFAULT 0,create_time INTEGER NOT NULL)");
                    } catch (SQLException e) {
                        // SQL errors here are ignored silently
                    }
                }
                if(oldVersion < 3){
                    try {
                        db.execSQL("CREATE TABLE IF NOT EXISTS ad_frequency(_id INTEGER PRIMARY KEY AUTOINCREMENT ,event_type TEXT ,app TEXT ,network_id TEXT ,format TEXT ,network_format TEXT ,placement_id TEXT ,source_id TEXT ,extra TEXT ,month INTEGER ,day INTEGER ,hour INTEGER , req_num INTEGER , time_stamp INTEGER)");
                        // These three ALTERs share one try, so if rule_id already exists, the
                        // duplicate-column error also skips fail_count and next_req_timestamp.
                        db.execSQL("ALTER TABLE ad_frequency ADD COLUMN rule_id INTEGER;");
                        db.execSQL("ALTER TABLE ad_frequency ADD COLUMN fail_count INTEGER;");
                        db.execSQL("ALTER TABLE ad_frequency ADD COLUMN next_req_timestamp INTEGER;");
                    } catch (Throwable e) {
                        Logger.logError("velvatra", alterAdFrequency + e.getMessage());
                    }
                }
                if (oldVersion < 4) {
                    try {
                        // When upgrading from version 1, step 2 has just created
                        // agent_request_info with create_time, so this ALTER fails as a duplicate
                        // column and is only logged.
                        db.execSQL("ALTER TABLE agent_request_info ADD COLUMN create_time INTEGER DEFAULT 0");
                    } catch (Throwable e) {
                        Logger.logError("velvatra", alterAgentEventCreateTime + e.getMessage());
                    }
                }
                if (oldVersion < 5) {
                    try {
                        // The table is created already holding the four columns that step 6 adds.
                        db.execSQL("CREATE TABLE IF NOT EXISTS ad_metrics(dimension_key TEXT PRIMARY KEY, imp_cnt_total REAL DEFAULT 0, rev_total REAL DEFAULT 0, ecpm_total REAL DEFAULT 0, session_cnt_total REAL DEFAULT 0, order_cnt_total REAL DEFAULT 0, order_amt_total REAL DEFAULT 0, imp_cnt_cur REAL DEFAULT 0, rev_cur REAL DEFAULT 0, ecpm_cur REAL DEFAULT 0, session_cnt_cur REAL DEFAULT 0, order_cnt_cur REAL DEFAULT 0, order_amt_cur REAL DEFAULT 0, first_imp_ecpm REAL DEFAULT 0, is_first_imp_reported INTEGER DEFAULT 0, last_session_imp_cnt REAL DEFAULT 0, last_session_rev REAL DEFAULT 0, updated_at INTEGER DEFAULT 0)");
                    } catch (Throwable e) {
                        Logger.logError("velvatra", alterAdMetricsCreate + e.getMessage());
                    }
                }
                if (oldVersion < 6) {
                    // Each column gets its own try, so one failure does not block the next. From
                    // version 4 or lower, step 5's table already has all four columns, so each
                    // ALTER fails and is logged while the table stays usable.
                    try {
                        db.execSQL("ALTER TABLE ad_metrics ADD COLUMN first_imp_ecpm REAL DEFAULT 0");
                    } catch (Throwable e) {
                        Logger.logError("velvatra", alterAdMetricsFirstImpEcpm + e.getMessage());
                    }
                    try {
                        db.execSQL("ALTER TABLE ad_metrics ADD COLUMN is_first_imp_reported INTEGER DEFAULT 0");
                    } catch (Throwable e) {
                        Logger.logError("velvatra", alterAdMetricsIsFirstImpReported + e.getMessage());
                    }
                    try {
                        db.execSQL("ALTER TABLE ad_metrics ADD COLUMN last_session_imp_cnt REAL DEFAULT 0");
                    } catch (Throwable e) {
                        Logger.logError("velvatra", alterAdMetricsLastSessionImpCnt + e.getMessage());
                    }
                    try {
                        db.execSQL("ALTER TABLE ad_metrics ADD COLUMN last_session_rev REAL DEFAULT 0");
                    } catch (Throwable e) {
                        Logger.logError("velvatra", alterAdMetricsLastSessionRev + e.getMessage());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDowngradeSchema(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any downgrade discards every row, whatever the two versions are; they are not compared.
        rebuildTables(db);
    }

    public final void createTables(SQLiteDatabase db) {
        // All statements share one try, so the first that throws stops the rest, and ad_metrics,
        // created last, is then missing. The ALTERs assume ad_frequency lacks those columns, as it
        // does when it has just been created above.
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS request_info(id TEXT, req_type INTEGER, req_url TEXT, req_head TEXT, req_content TEXT, time INTEGER, extra TEXT )");
            db.execSQL("CREATE TABLE IF NOT EXISTS agent_request_info(id TEXT, req_content TEXT, is_read INTEGER DEFAULT 0,create_time INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE IF NOT EXISTS track_request_info(id TEXT, req_content TEXT, is_read INTEGER DEFAULT 0,is_ofl INTEGER DEFAULT 0,create_time INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS ad_frequency(_id INTEGER PRIMARY KEY AUTOINCREMENT ,event_type TEXT ,app TEXT ,network_id TEXT ,format TEXT ,network_format TEXT ,placement_id TEXT ,source_id TEXT ,extra TEXT ,month INTEGER ,day INTEGER ,hour INTEGER , req_num INTEGER , time_stamp INTEGER)");
            db.execSQL("ALTER TABLE ad_frequency ADD COLUMN rule_id INTEGER;");
            db.execSQL("ALTER TABLE ad_frequency ADD COLUMN fail_count INTEGER;");
            db.execSQL("ALTER TABLE ad_frequency ADD COLUMN next_req_timestamp INTEGER;");
            db.execSQL("CREATE TABLE IF NOT EXISTS ad_metrics(dimension_key TEXT PRIMARY KEY, imp_cnt_total REAL DEFAULT 0, rev_total REAL DEFAULT 0, ecpm_total REAL DEFAULT 0, session_cnt_total REAL DEFAULT 0, order_cnt_total REAL DEFAULT 0, order_amt_total REAL DEFAULT 0, imp_cnt_cur REAL DEFAULT 0, rev_cur REAL DEFAULT 0, ecpm_cur REAL DEFAULT 0, session_cnt_cur REAL DEFAULT 0, order_cnt_cur REAL DEFAULT 0, order_amt_cur REAL DEFAULT 0, first_imp_ecpm REAL DEFAULT 0, is_first_imp_reported INTEGER DEFAULT 0, last_session_imp_cnt REAL DEFAULT 0, last_session_rev REAL DEFAULT 0, updated_at INTEGER DEFAULT 0)");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void dropTables(SQLiteDatabase db) {
        try {
            // A failing drop skips the drops after it.
            db.execSQL("DROP TABLE IF EXISTS 'request_info'");
            db.execSQL("DROP TABLE IF EXISTS 'agent_request_info'");
            db.execSQL("DROP TABLE IF EXISTS 'track_request_info'");
            db.execSQL("DROP TABLE IF EXISTS 'ad_frequency'");
            db.execSQL("DROP TABLE IF EXISTS 'ad_metrics'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void rebuildTables(SQLiteDatabase db) {
        // Dropping first lets the IF NOT EXISTS creates rebuild each table with the current
        // columns instead of keeping the old shapes.
        dropTables(db);
        createTables(db);
    }
}
