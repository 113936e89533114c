/*
 * Singleton that reuses a bounded set of dispatcher objects. submitRequest borrows a
 * RequestDispatcher to dispatch an EventReport. submitEvent borrows a ReportDispatcher, sets its
 * placement and dispatches an AdRequestInfo. Each method returns its dispatcher in a finally
 * block, so a dispatch that throws does not lose it from the pool. flushAll starts fresh uploads
 * of track and agent events and does not touch the pools.
 */
package com.velvatra.core.pool;

import com.velvatra.core.dispatch.ReportDispatcher;
import com.velvatra.core.dispatch.RequestDispatcher;
import com.velvatra.core.event.AgentEventUploader;
import com.velvatra.core.event.TrackEventUploader;
import com.velvatra.core.pool2.ObjectPool;
import com.velvatra.core.tracking.EventReport;
import com.velvatra.core.adconfig.AdRequestInfo;

/**
 * 提供request相关请求的对象池
 */
public class PoolManager {
    /**
     * Capacity passed to each of the two ObjectPool instances.
     */
    public static final int POOL_SIZE = 5;
    public static volatile PoolManager instance;

    public static PoolManager getInstance() {
        if (instance == null) {
            synchronized (PoolManager.class) {
                if (instance == null) {
                    instance = new PoolManager();
                }
            }
        }
        return instance;
    }

    public final ObjectPool<RequestDispatcher> requestPool = new ObjectPool<>(POOL_SIZE, new ObjectPool.ObjectFactory<RequestDispatcher>() {
        @Override
        public RequestDispatcher create() {
            return new RequestDispatcher();
        }
    });

    public final ObjectPool<ReportDispatcher> eventPool = new ObjectPool<>(POOL_SIZE, new ObjectPool.ObjectFactory<ReportDispatcher>() {
        @Override
        public ReportDispatcher create() {
            return new ReportDispatcher();
        }
    });


    public void submitRequest(EventReport event) {
        RequestDispatcher requestDispatcher = null;
        try {
            // Acquire happens inside the try block, and release runs only for a non-null
            // dispatcher, so a failed acquire never releases null.
            requestDispatcher = requestPool.acquire();
            requestDispatcher.dispatch(event);
        } finally {
            if (requestDispatcher != null) {
                requestPool.release(requestDispatcher);
            }
        }
    }


    public void submitEvent(int placementId, AdRequestInfo params) {
        ReportDispatcher eventDispatcher = null;
        try {
            eventDispatcher = eventPool.acquire();
            // Pooled dispatchers are reused, so the placement is set on every borrow rather than
            // relying on a value left by an earlier caller.
            eventDispatcher.setPlacement(placementId);
            eventDispatcher.dispatch(params);
        } finally {
            if (eventDispatcher != null) {
                eventPool.release(eventDispatcher);
            }
        }
    }

    /**
     * Uploads both event kinds with isTimeout false.
     */
    public void flushAll() {
        trimRequestPool(false);
        trimEventPool(false);
    }

    public void trimRequestPool(boolean isTimeout) {
        // A new uploader is created on each call; the request pool itself is not changed here.
        new TrackEventUploader().uploadTrackEvents(isTimeout);
    }

    public void trimEventPool(boolean isTimeout) {
        // Likewise creates a new AgentEventUploader on each call and leaves the event pool as it
        // is.
        new AgentEventUploader().uploadAgentEvents(isTimeout);
    }

}
