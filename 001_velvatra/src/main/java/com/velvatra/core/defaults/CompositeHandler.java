/*
 * Presents an optional IExHandler and an optional IOdHandler as one object implementing both
 * interfaces. Each call is routed to the handler that owns that concern, and every forward is
 * guarded so either handler may be null, with an empty string or false returned as the default.
 * Device setup reaches both, the unique id tries one then the other, and request and test-device
 * data go only to the od side.
 */
package com.velvatra.core.defaults;

import android.content.Context;
import android.text.TextUtils;

import com.velvatra.core.api.IExHandler;
import com.velvatra.core.api.IOdHandler;
import com.velvatra.core.callback.DoneCallback;

import org.json.JSONObject;

public class CompositeHandler implements IExHandler, IOdHandler {
    public final IExHandler exHandler;
    public final IOdHandler odHandler;

    public CompositeHandler(IExHandler exHandler, IOdHandler odHandler) {
        this.exHandler = exHandler;
        this.odHandler = odHandler;
    }

    @Override
    public void initDeviceInfo(Context context) {
        // The od handler is initialised first, then the ex handler.
        if (odHandler != null) {
            odHandler.initDeviceInfo(context);
        }
        if (exHandler != null) {
            exHandler.initDeviceInfo(context);
        }
    }

    @Override
    public String getUniqueId(Context context) {
        // Starts empty so a null ex handler falls straight through to the od fallback.
        String uniqueCode = "";
        if (exHandler != null) {
            uniqueCode = exHandler.getUniqueId(context);
        }
        // isEmpty also treats null as empty, so an ex handler returning null or "" hands the
        // lookup to the od handler; with both absent the result stays "".
        if (TextUtils.isEmpty(uniqueCode) && odHandler != null) {
            uniqueCode = odHandler.getUniqueId(context);
        }
        return uniqueCode;
    }

    @Override
    public void fillRequestData(JSONObject json) {
    }

    @Override
    public void fillRequestData(JSONObject json, int requestType) {
        if (odHandler != null) {
            odHandler.fillRequestData(json, requestType);
        }
    }

    @Override
    public void fillRequestDeviceData(JSONObject json, int requestType) {
    }

    @Override
    public void fillTestDeviceData(JSONObject json) {
        if (odHandler != null) {
            odHandler.fillTestDeviceData(json);
        }
    }

    @Override
    public String getAid(Context context) {
        if (exHandler != null) {
            // Comes only from the ex handler, with no od fallback unlike getUniqueId.
            return exHandler.getAid(context);
        }
        return "";
    }

    @Override
    public void startPlugin(Context context) {
        if (exHandler != null) {
            exHandler.startPlugin(context);
        }
    }

    @Override
    public void startRefreshes(long interval) {
        if (exHandler != null) {
            exHandler.startRefreshes(interval);
        }
    }

    @Override
    public void addPlLoadStateListener(DoneCallback doneCallback) {
        if (exHandler != null) {
            exHandler.addPlLoadStateListener(doneCallback);
        }
    }

    @Override
    public boolean isContainsPlStr(String tag) {
        if (exHandler != null) {
            return this.exHandler.isContainsPlStr(tag);
        }
        return false;
    }

    @Override
    public String getCustomData() {
        if (exHandler != null) {
            return exHandler.getCustomData();
        }
        return "";
    }
}
