/*
 * Loads the image at a URI through ImageLoader, sized to the screen, and sets it on an ImageView
 * when the load succeeds.
 */
package com.velvatra.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.velvatra.core.image.ImageLoader;
import com.velvatra.core.image.ImageRequest;
import com.velvatra.core.load.SdkManager;

public class ImageUtils {


    public static final String TAG = "velvatra_image_util";

    public static void setImageFromUri(final ImageView imageView, final Uri uri) {
        // A null or empty URI, a null view, or no context from SdkManager ends the call without
        // loading.
        if (uri == null || TextUtils.isEmpty(uri.toString()) || imageView == null) {
            return;
        }
        Context context = SdkManager.getInstance().getContext();
        if (context == null) {
            return;
        }
        //屏幕尺寸
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final int screenW = metrics.widthPixels;
        final int screenH = metrics.heightPixels;

        final String url = uri.toString();
        ImageLoader.getInstance(context).load(new ImageRequest(2, url), screenW, screenH, new ImageLoader.ImageLoadListener() {
            @Override
            public void onSuccess(String requestedUrl, Bitmap response) {
                try {
                    // The bitmap is applied only when the callback's URL matches the requested
                    // one; a mismatch is logged at error level through logVelvatraPlain and the
                    // view is left unchanged.
                    if (TextUtils.equals(url, requestedUrl)) {

                        LogUtils.logIfEnabled(TAG, "set Image to [" + imageView + "], url: " + requestedUrl);
                        imageView.setImageBitmap(response);
                    } else {
                        LogUtils.logVelvatraPlain("failed to set Image to [" + imageView + "], url: " + requestedUrl);
                    }
                } catch (Throwable e) {
                    // Any Throwable while setting the bitmap is only logged, never rethrown.
                    Log.e(TAG, "setImageUri error, url: " + url, e);
                }
            }

            @Override
            public void onFail(String requestedUrl, String error) {
                // Load failures are only logged; the view keeps whatever it showed before.
                Log.e(TAG, "setImageUri fail:" + error);
            }
        });
    }
}
