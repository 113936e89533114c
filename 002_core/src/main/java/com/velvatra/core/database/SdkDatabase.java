/*
 * Defines the velvatra_ecpm.db file at version 5 as a process-wide singleton built on the
 * application context. A fresh file gets every table at once through createAllTables, while an
 * older file is brought forward step by step in upgradeTables. Each upgrade step has its own try,
 * so a failing step does not stop the later ones. Any downgrade drops every table and rebuilds
 * them empty. The table definitions in the upgrade steps repeat those in createAllTables, so a
 * change to one needs the same change in the other.
 */
package com.velvatra.core.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.velvatra.core.util.Logger;

/**
 *  Basic information database
 */
public class SdkDatabase extends DatabaseManager {

    public static volatile SdkDatabase instance;

    /**
     * The singleton holds the application context rather than the caller's, so an Activity passed
     * in is not retained by it.
     */
    public static SdkDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (SdkDatabase.class) {
                if (instance == null) {
                    instance = new SdkDatabase(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public SdkDatabase(Context context) {
        super(context);
    }

    /**
     * Its own file: DatabaseHelper keeps velvatra.db at a higher version, and either helper opening
     * the other's file would downgrade or upgrade away the other's tables.
     */
    @Override
    public String getDatabaseName() {
        return "velvatra_ecpm.db";
    }

    @Override
    public int getVersion() {
        // Raising this number makes upgradeTables run with the file's old version, so any new
        // table needs a step there as well as a statement in createAllTables.
        return 5;
    }

    @Override
    public void createTables(SQLiteDatabase db) {
        createAllTables(db);
    }

    /**
     * 数据库版本升级时候的操作
     */
    @Override
    public void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step is keyed on oldVersion alone. A version-1 file runs all four steps in order,
        // while a version-4 file runs only the V5 step.
        if (oldVersion < newVersion) {
            try {
                //upgrade to V2,add agent request table
                if (oldVersion < 2) {
                    try {
                        db.execSQL("CREATE TABLE IF NOT EXISTS agent_request_info(id TEXT, req_content TEXT, is_read INTEGER DEFAULT 0,create_time INTEGER DEFAULT 0)");
                        // This catch silently drops a SQLException. Any other exception reaches
                        // the outer catch, and every later step is skipped.
                        db.execSQL("CREATE TABLE IF NOT EXISTS track_request_info(id TEXT, req_content TEXT, is_read INTEGER DEFAULT 0,is_ofl INTEGER DEFAULT 0,create_time INTEGER NOT NULL)");
                    } catch (SQLException e) {
                    }
                }

                //upgrade to V3,add ad db
                if (oldVersion < 3) {
                    try {
                        db.execSQL("CREATE TABLE IF NOT EXISTS ad_frequency(_id INTEGER PRIMARY KEY AUTOINCREMENT ,event_type TEXT ,app TEXT ,network_id TEXT ,format TEXT ,network_format TEXT ,placement_id TEXT ,source_id TEXT ,extra TEXT ,month INTEGER ,day INTEGER ,hour INTEGER , req_num INTEGER , time_stamp INTEGER)");
                        // If ad_frequency already had rule_id, the first ALTER throws, and the
                        // catch logs the error and skips the remaining two ALTERs.
                        db.execSQL("ALTER TABLE ad_frequency ADD COLUMN rule_id INTEGER;");
                        db.execSQL("ALTER TABLE ad_frequency ADD COLUMN fail_count INTEGER;");
                        db.execSQL("ALTER TABLE ad_frequency ADD COLUMN next_req_timestamp INTEGER;");

                    } catch (Throwable e) {
                        Logger.error("velvatra", "execSQL AdFrequencyDao.FrequencyTable error. " + e.getMessage());
                    }
                }

                //upgrade to V4, add create_time column to agent request table
                if (oldVersion < 4) {
                    try {
                        // If the V2 step above created agent_request_info, the table already has
                        // create_time, so this ALTER throws and the error is only logged.
                        db.execSQL("ALTER TABLE agent_request_info ADD COLUMN create_time INTEGER DEFAULT 0");
                    } catch (Throwable e) {
                        Logger.error("velvatra", "execSQL AgentEventDao.ALTER_ADD_CREATE_TIME_SQL error. " + e.getMessage());
                    }
                }

                //upgrade to V5, add ecpm show record table
                if (oldVersion < 5) {
                    try {
                        db.execSQL(EcpmRecordDao.EcpmRecordColumns.CREATE_TABLE_SQL);
                        db.execSQL(EcpmRecordDao.EcpmRecordColumns.CREATE_INDEX_SQL);
                    } catch (Throwable e) {
                        Logger.error("velvatra", "execSQL EcpmRecordDao.EcpmTable error. " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 当版本降低的时候，删除所有表，并新建所有表
     */
    @Override
    public void downgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version decrease discards all data in the five tables instead of migrating it.
        recreateTables(db);
    }

    public final void createAllTables(SQLiteDatabase db) {
        try {
            // All statements share one try, so the first failure leaves every later table or
            // column uncreated.
            db.execSQL("CREATE TABLE IF NOT EXISTS request_info(id TEXT, req_type INTEGER, req_url TEXT, req_head TEXT, req_content TEXT, time INTEGER, extra TEXT )");
            db.execSQL("CREATE TABLE IF NOT EXISTS agent_request_info(id TEXT, req_content TEXT, is_read INTEGER DEFAULT 0,create_time INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE IF NOT EXISTS track_request_info(id TEXT, req_content TEXT, is_read INTEGER DEFAULT 0,is_ofl INTEGER DEFAULT 0,create_time INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS ad_frequency(_id INTEGER PRIMARY KEY AUTOINCREMENT ,event_type TEXT ,app TEXT ,network_id TEXT ,format TEXT ,network_format TEXT ,placement_id TEXT ,source_id TEXT ,extra TEXT ,month INTEGER ,day INTEGER ,hour INTEGER , req_num INTEGER , time_stamp INTEGER)");
            // On a new or just-dropped database these columns do not exist yet, so the three
            // ALTERs succeed.
            db.execSQL("ALTER TABLE ad_frequency ADD COLUMN rule_id INTEGER;");
            db.execSQL("ALTER TABLE ad_frequency ADD COLUMN fail_count INTEGER;");
            db.execSQL("ALTER TABLE ad_frequency ADD COLUMN next_req_timestamp INTEGER;");
            db.execSQL(EcpmRecordDao.EcpmRecordColumns.CREATE_TABLE_SQL);
            db.execSQL(EcpmRecordDao.EcpmRecordColumns.CREATE_INDEX_SQL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void dropAllTables(SQLiteDatabase db) {
        try {
            // These names match the tables created in createAllTables, including the
            // ecpm_show_record table from EcpmRecordColumns.
            db.execSQL("DROP TABLE IF EXISTS 'request_info'");
            db.execSQL("DROP TABLE IF EXISTS 'agent_request_info'");
            db.execSQL("DROP TABLE IF EXISTS 'track_request_info'");
            db.execSQL("DROP TABLE IF EXISTS 'ad_frequency'");
            db.execSQL("DROP TABLE IF EXISTS 'ecpm_show_record'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void recreateTables(SQLiteDatabase db) {
        // Dropping first is required because the CREATE statements use IF NOT EXISTS, and the
        // ALTERs would fail on columns that already exist.
        dropAllTables(db);
        createAllTables(db);
    }

}
