/*
 * Keeps per-key next-allowed request times in memory and answers whether a request should be
 * blocked. `saveReqNextTime` stores a value, and `shouldIntercept` looks it up by key, while
 * `shouldInterceptTime` checks a value passed in directly. A stored 0 never blocks and -1 always
 * blocks. Any other value is a time in seconds that blocks until the current time reaches it.
 */
package com.velvatra.core.throttle;

import android.content.Context;
import android.text.TextUtils;

import com.velvatra.core.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class RequestThrottle {
    /**
     * timeKey -> next request time
     */
    public Map<String, Long> nextReqTimes = new HashMap<>(2);

    public RequestThrottle() {
    }

    /**
     * 判断是否需要拦截请求
     */
    public boolean shouldIntercept(Context context, String timeKey) {
        // A null context, an empty key or a key with no saved entry means no throttling.
        if (context == null || TextUtils.isEmpty(timeKey)) {
            return false;
        }
        if (null == nextReqTimes) {
            return false;
        }
        Long reqNextTime = nextReqTimes.get(timeKey);
        if (null == reqNextTime) {
            return false;
        }
        Logger.logDebugFormat(RequestThrottle.class.getSimpleName(), "intercept() >>> timeKey: %s, reqNextTime: %s", timeKey, reqNextTime);
        if (reqNextTime == 0) {
            return false;
        }
        if (reqNextTime == -1) {
            return true;
        }

        // 本地当前时间
        long currentTimeMillis = System.currentTimeMillis();
        Logger.logDebugFormat(RequestThrottle.class.getSimpleName(), "intercept() >>> currentTimeMillis: %s, reqNextTime: %s", currentTimeMillis, reqNextTime);
        // Milliseconds are truncated to seconds before comparing. For example, 1000500 ms is 1000
        // s, so a stored 1010 blocks and a stored 1000 does not.
        if (currentTimeMillis / 1000 - reqNextTime < 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Applies the same 0, -1 and seconds rules as `shouldIntercept` without the map lookup or the
     * context and key checks.
     */
    public boolean shouldInterceptTime(long reqNextTime) {
        Logger.logDebugFormat(RequestThrottle.class.getSimpleName(), "intercept() >>> timeKey: %s, reqNextTime: %s", reqNextTime, reqNextTime);
        if (reqNextTime == 0) {
            return false;
        }
        if (reqNextTime == -1) {
            return true;
        }
        // 本地当前时间
        long currentTimeMillis = System.currentTimeMillis();
        Logger.logDebugFormat(RequestThrottle.class.getSimpleName(), "intercept() >>> currentTimeMillis: %s, reqNextTime: %s", currentTimeMillis, reqNextTime);
        if (currentTimeMillis / 1000 - reqNextTime < 0) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * 保存下次请求时间
     */
    public void saveReqNextTime(Context context, String timeKey, long reqNextTime) {
        // Replaces any earlier value for the key without validating it, so a negative value other
        // than -1 never blocks.
        Logger.logDebugFormat(RequestThrottle.class.getSimpleName(), "saveReqNextTime() >>> timeKey: %s, reqNextTime: %s", timeKey, reqNextTime);
        if (null != nextReqTimes) {
            nextReqTimes.put(timeKey, reqNextTime);
        }
    }
}
