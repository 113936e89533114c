/*
 * Base for DAOs. It keeps the shared DatabaseHolder and hands database requests on to it, with
 * each call synchronized on the DAO instance.
 */
package com.velvatra.core.db;

import android.database.sqlite.SQLiteDatabase;

public class BaseDao<T> {

    public BaseDao(DatabaseHolder dbHolder) {
        this.dbHolder = dbHolder;
    }

    synchronized public SQLiteDatabase readableDatabase() {
        return dbHolder.readableDatabase();
    }

    synchronized public SQLiteDatabase writableDatabase() {
        return dbHolder.writableDatabase();
    }

    public DatabaseHolder dbHolder;
}
