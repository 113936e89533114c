/*
 * Base class for data-access classes: it keeps a DatabaseManager and hands out that manager's
 * readable or writable database through methods synchronized on the accessor instance.
 */
package com.velvatra.core.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * 所有操作数据库的模块需要继承该类
 */
public class DatabaseAccessor<T> {

    public DatabaseManager manager;

    public DatabaseAccessor(DatabaseManager manager) {
        this.manager = manager;
    }

    public synchronized SQLiteDatabase getReadableDatabase() {
        return manager.getReadableDatabase2();
    }

    public synchronized SQLiteDatabase getWritableDatabase() {
        return manager.getWritableDatabase2();
    }
}
