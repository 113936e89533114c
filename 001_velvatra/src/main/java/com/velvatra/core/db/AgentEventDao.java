/*
 * Ties the EventTableDao queue of pending uploads to the agent_request_info table, so that queried
 * rows are read back into fresh TimedRecord objects.
 */
package com.velvatra.core.db;

import com.velvatra.core.request.TimedRecord;

/**
 * Agent events waiting for upload, in agent_request_info.
 */
public class AgentEventDao extends EventTableDao<TimedRecord> {
    public static final String TABLE_NAME = "agent_request_info";

    public static volatile AgentEventDao instance;

    /**
     * Builds one shared instance under double-checked locking. Only the first call's dbHolder is
     * used; later arguments are ignored.
     */
    public static AgentEventDao getInstance(DatabaseHolder dbHolder) {
        if (instance == null) {
            synchronized (AgentEventDao.class) {
                if (instance == null) {
                    instance = new AgentEventDao(dbHolder);
                }
            }
        }
        return instance;
    }

    public AgentEventDao(DatabaseHolder dbHolder) {
        super(dbHolder);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public TimedRecord newRecord() {
        return new TimedRecord();
    }
}
