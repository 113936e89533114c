/*
 * Each subclass gets one SQLiteOpenHelper, and the helper's create, upgrade and downgrade
 * callbacks are routed to abstract methods that the subclass supplies along with its file name and
 * version. The constructor calls getDatabaseName and getVersion before any subclass field
 * initializers run, so those methods must not depend on subclass instance fields. Callers obtain
 * database handles through getReadableDatabase2 or getWritableDatabase2.
 */
package com.velvatra.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 数据库操作的入口。所有操作都要经过它。
 */
public abstract class DatabaseManager {

    public OpenHelper helper;

    public DatabaseManager(Context context) {
        helper = new OpenHelper(context, getDatabaseName(), getVersion());
    }

    public abstract String getDatabaseName();

    public abstract int getVersion();

    public abstract void createTables(SQLiteDatabase db);

    public abstract void upgradeTables(SQLiteDatabase db, int oldVersion, int version);

    public abstract void downgradeTables(SQLiteDatabase db, int oldVersion, int version);

    /**
     * Unlike the writable variant, this method is not synchronized, and any failure to open the
     * file propagates to the caller.
     */
    public SQLiteDatabase getReadableDatabase2() {
        return helper.getReadableDatabase();
    }

    /**
     * A failure to open the file is only logged, and the method then returns null instead of
     * throwing, so every caller must check the result for null.
     */
    public synchronized SQLiteDatabase getWritableDatabase2() {
        SQLiteDatabase database = null;
        try {
            database = helper.getWritableDatabase();
        } catch (Exception e) {
            Log.e("DatabaseManager", "Failed to open writable database " + getDatabaseName(), e);
        }
        return database;
    }

    /**
     * 内部帮助类
     */
    public class OpenHelper extends SQLiteOpenHelper {

        public final DatabaseManager owner;

        /**
         * 构造一个OpenHelper
         *
         * @param context         上下文
         * @param databaseName    数据库名称
         * @param databaseVersion 数据库版本号
         */
        public OpenHelper(Context context, String databaseName, int databaseVersion) {
            super(context, databaseName, null, databaseVersion);
            // The helper keeps the enclosing manager so that its three callbacks below can
            // dispatch to the subclass's table methods.
            owner = DatabaseManager.this;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            owner.createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            owner.upgradeTables(db, oldVersion, newVersion);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            owner.downgradeTables(db, oldVersion, newVersion);
        }
    }

}
