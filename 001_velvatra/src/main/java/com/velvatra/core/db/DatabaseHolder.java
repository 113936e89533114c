/*
 * Wraps one SQLiteOpenHelper that is created in the constructor from the subclass's database name
 * and version. The helper's create, upgrade and downgrade callbacks are passed on to the
 * subclass's abstract schema methods. Opening fails differently by mode: readableDatabase lets
 * exceptions propagate, while writableDatabase returns null.
 */
package com.velvatra.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class DatabaseHolder {
    public DatabaseHolder(Context context) {
        // getDatabaseName and getVersion run here, before a subclass's own fields are initialized,
        // so they must not rely on instance state.
        helper = new OpenHelper(context, getDatabaseName(), getVersion());
    }

    public SQLiteDatabase readableDatabase() {
        return helper.getReadableDatabase();
    }

    synchronized public SQLiteDatabase writableDatabase() {
        try {
            return helper.getWritableDatabase();
        } catch (Exception ignored) {
            // Callers such as AdMetricsDao treat null as "database unavailable" and check for it
            // before writing.
            return null;
        }
    }

    abstract public String getDatabaseName();

    abstract public int getVersion();

    abstract public void onCreateSchema(SQLiteDatabase db);

    abstract public void onUpgradeSchema(SQLiteDatabase db, int oldVersion, int newVersion);

    abstract public void onDowngradeSchema(SQLiteDatabase db, int oldVersion, int newVersion);

    public class OpenHelper extends SQLiteOpenHelper {
        public OpenHelper(Context context, String databaseName, int version) {
            super(context, databaseName, null, version);
            // Holds the outer holder so each lifecycle callback can reach the subclass's schema
            // methods.
            owner = DatabaseHolder.this;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            owner.onCreateSchema(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            owner.onUpgradeSchema(db, oldVersion, newVersion);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            owner.onDowngradeSchema(db, oldVersion, newVersion);
        }

        public final DatabaseHolder owner;
    }

    public OpenHelper helper;
}
