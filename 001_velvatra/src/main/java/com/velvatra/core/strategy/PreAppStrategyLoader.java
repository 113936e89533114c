/*
 * Loads a bundled strategy for one app id from the APK's assets. readStrategyJson builds the asset
 * path from the directory field and the app id, base64-decodes the file, checks its sdk_ver and
 * app_id fields, and returns the inner "data" object. loadStrategy turns that object into a
 * RemoteConfig. setDirectory must be called first, because an empty directory makes every lookup
 * return null. Every failure path ends in a null result rather than a thrown exception.
 */
package com.velvatra.core.strategy;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import com.velvatra.core.api.VELVATRA;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.util.Base64Codec;
import com.velvatra.core.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class PreAppStrategyLoader {
    public static final String TAG = "velvatra_PreAppStrategy";

    public String directory;

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    /**
     * Synchronized on the loader instance, so concurrent callers read and parse one at a time. Any
     * failure in reading or in RemoteConfig.fromJson gives null, and every config returned has
     * autoSync forced to true.
     */
    public synchronized RemoteConfig loadStrategy(String appId) {
        JSONObject jo = readStrategyJson(appId);
        if (null == jo) {
            return null;
        }
        try{
            RemoteConfig remoteConfig = RemoteConfig.fromJson(jo);
            remoteConfig.autoSync = true;
            return remoteConfig;
        } catch (Throwable ignore) {
            return null;
        }
    }

    /*
     * Reads the encoded strategy file for the app from assets and returns its "data"
     * object when the sdk version and app id checks pass.
     */
    public final JSONObject readStrategyJson(String appId) {
        Context context = SdkManager.getInstance().getContext();
        if (null == context || TextUtils.isEmpty(appId) || TextUtils.isEmpty(directory)) {
            return null;
        }
        AssetManager assetManager = context.getResources().getAssets();
        try {
            // For example, directory "strategy" and app id "a1" give the asset path
            // "strategy/a1.json".
            String fileName = directory + File.separator + appId + ".json";
            Logger.logDebugFormat(TAG, "getPreAppStrategyStr() >>> fileName: %s", fileName);
            InputStream inputStream;
            try {
                inputStream = assetManager.open(fileName);
            } catch (IOException e) {
                // A missing asset is the normal no-strategy case, so it returns null without
                // logging.
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder builder = new StringBuilder();
            String nextLine;
            // Lines are joined with no separator, so line breaks in the file are dropped before
            // base64 decoding.
            while ((nextLine = reader.readLine()) != null) {
                builder.append(nextLine);
            }
            String content = Base64Codec.decodeBase64String(builder.toString());
            JSONObject contentObject = new JSONObject(content);
            if ((!contentObject.isNull("sdk_ver"))
                    &&(!TextUtils.isEmpty(contentObject.getString("sdk_ver")))) {
                // Versions are compared as integers after removing the dots. With sdk_ver "1.2.4"
                // (124) and a current SDK of "1.2.3" (123), 123 < 124, so the strategy is
                // rejected; an absent or empty sdk_ver skips the check.
                int contentVersion = Integer.parseInt(contentObject.getString("sdk_ver").replace(".", ""));
                int currentVersion = Integer.parseInt(VELVATRA.getSDKVersionName().replace(".",""));
                if (currentVersion < contentVersion) {
                    Log.e(TAG,String.format("The sdk version(%s) must be greater than or equal to the version(%s) in the app strategy.",currentVersion,contentVersion));
                    return null;
                }
            }

            // A missing or empty app_id passes, and only a non-empty id that differs from the
            // requested one rejects the file.
            if ((!contentObject.isNull("app_id"))
                    &&(!TextUtils.isEmpty(contentObject.getString("app_id")))
                    &&(!appId.equals(contentObject.getString("app_id")))){
                return null;
            }

            // A file that passes both checks but has no "data" object still yields null.
            if (!contentObject.isNull("data")) {
                return contentObject.getJSONObject("data");
            }
        }catch (Exception e) {
            Log.e(TAG,"Get pre app strategy failed: "+e.getMessage());
        }
        return null;
    }

}
