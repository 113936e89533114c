/*
 * Uploads at most one ANR file per call. It first checks SDK initialisation, the event mode and a
 * per-day upload count stored in SharedPreferences. It then takes the first file from the ANR
 * handler's list, derives a report time and optional ANR text from the file name, and sends the
 * file over HTTP or a socket file task depending on the remote config. Only the first result
 * listener to fire acts, guarded by the finished flag. A success marks the file sent, counts it
 * toward the daily limit and releases the sender; a failure only releases the sender. Each outcome
 * is passed to an optional Callback through helpers that catch exceptions the callback throws.
 */
package com.velvatra.core.anr2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvatra.core.tracking.ErrorInfo;
import com.velvatra.core.http.HttpAnrSender;
import com.velvatra.core.http.ResultListener;
import com.velvatra.core.util.Logger;
import com.velvatra.core.report2.FileReportTask;
import com.velvatra.core.report2.ReportTask;
import com.velvatra.core.strategy.RemoteConfig;
import com.velvatra.core.strategy.AppStrategyManager;
import com.velvatra.core.cache2.AnrUrlHelper;
import com.velvatra.core.dispatch2.EventManager;
import com.velvatra.core.report.RequestDispatcher;
import com.velvatra.core.load.SdkManager;
import com.varbto.utils.anr.AnrHandler;
import com.varbto.utils.api.MediationUtilsManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class AnrReporter {
    private final String tag = AnrReporter.class.getSimpleName();
    /**
     * Filled in reportAnr. The listeners and getCurrentAnrFile read element 0 of this list, which
     * is the file that was uploaded.
     */
    private List<File> anrFiles;
    private Context context;
    private FileReportTask socketSender;
    private HttpAnrSender httpSender;
    private Callback callback;
    /**
     * compareAndSet lets only the first result callback on this instance proceed. The flag is only
     * ever set in this class and is never cleared.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);

    /**
     * onFreqLimitReached receives the milliseconds until the next local midnight. onUploadStart
     * receives the first file and the total number of listed files. The file passed to
     * onUploadSuccess and onUploadError may be null.
     */
    public interface Callback {
        void onNoFile();
        void onFreqLimitReached(long retryAfterMs);
        void onUploadStart(File anrFile, int totalCount);
        void onUploadSuccess(@Nullable File anrFile);
        void onUploadError(@Nullable File anrFile, @NonNull Throwable error);
    }

    public AnrReporter() {
        context = SdkManager.getInstance().getContext();
    }

    public void reportAnr() {
        reportAnr(null);
    }

    public void reportAnr(@Nullable Callback callback) {
        // Stored in a field because the listeners fire later and notify this callback.
        this.callback = callback;
        if (!SdkManager.getInstance().isInitialized()) {
            notifyNoFile(callback);
            return;
        }
        
        // Skip when the upload type (tkda_d_mode) is 2
        int uploadType = EventManager.getInstance().getEventConfig().getEventLimit();
        if (uploadType == 2) {
            notifyNoFile(callback);
            return;
        }

        // Check daily frequency limit
        if (!isUnderDailyLimit()) {
            Logger.debug(tag, "ANR report limit reached for today");
            notifyFreqLimitReached(callback, getMillisUntilTomorrow());
            return;
        }

        File anrFile = null;
        long anrTime = -1;
        long reportTime;
        String fileName;
        try {
            AnrHandler anrHandler = MediationUtilsManager.getInstance(context).getAnrHandler();
            if (anrHandler == null) {
                notifyNoFile(callback);
                return;
            }
            // The string "0" is passed as-is to select the list; its meaning lies in the handler.
            anrFiles = anrHandler.getAnrFileList("0");
            if (null == anrFiles || anrFiles.isEmpty()) {
                Logger.debug(tag, "anr file = null");
                notifyNoFile(callback);
                return;
            }

            Logger.debug(tag, "anr file size:" + anrFiles.size());
            // Only the first file is uploaded
            anrFile = anrFiles.get(0);
            if (null == anrFile) {
                notifyNoFile(callback);
                return;
            }
            notifyUploadStart(callback, anrFile, anrFiles.size());
            // reportTime is set to the current time first, so it still has a value if the file
            // name is not numeric.
            reportTime = System.currentTimeMillis();
            fileName = anrFile.getName();
        } catch (Throwable e) {
            Logger.error(tag, "start error", e);
            notifyUploadError(callback, anrFile, e);
            return;
        }

        // The file name holds the ANR time; fall back to the current time if it does not parse
        try {
            if (!TextUtils.isEmpty(fileName)) {
                reportTime = Long.parseLong(fileName);
                anrTime = reportTime;
            }
        } catch (Throwable ignored) {
        }

        String anrMsg = null;
        // ANR text is looked up only when the time was parsed from the name. An empty result
        // becomes null, so the senders see either real text or null.
        if (anrTime != -1) {
            try {
                anrMsg = MediationUtilsManager.getInstance(context).getAnrInfo(anrTime, 0);
                if (TextUtils.isEmpty(anrMsg)) {
                    anrMsg = null;
                }
            } catch (Throwable ignored) {
            }
        }

        try {
            RemoteConfig abConfig = AppStrategyManager.getInstance(context).getAppStrategyByAppId(SdkManager.getInstance().getAppId());
            if (abConfig != null) {
                // Any type other than 1 uploads over HTTP to the URL from AnrUrlHelper; type 1
                // uses a socket file task aimed at the address the dispatcher resolves.
                if (abConfig.getTcpTkDaType() != 1) {
                    httpSender = new HttpAnrSender(context, anrFile, reportTime, AnrUrlHelper.getInstance().getAnrUrl(), anrMsg);
                    httpSender.load(0, httpListener);
                } else {
                    socketSender = new FileReportTask(anrFile, reportTime, anrMsg);
                    socketSender.setTarget(1, RequestDispatcher.getInstance().resolveAddress());
                    socketSender.submit(socketListener);
                }
            } else {
                // Without a config the HTTP sender gets a null URL.
                httpSender = new HttpAnrSender(context, anrFile, reportTime, null, anrMsg);
                httpSender.load(0, httpListener);
            }
        } catch (Throwable e) {
            Logger.error(tag, "upload start error", e);
            notifyUploadError(callback, anrFile, e);
        }
    }

    /**
     * Returns the same element 0 that reportAnr uploaded, or null when the list is missing or
     * empty.
     */
    private File getCurrentAnrFile() {
        if (anrFiles != null && !anrFiles.isEmpty()) {
            return anrFiles.get(0);
        }
        return null;
    }

    private static void deleteFiles(List<File> fileList) {
        try {
            for (File file : fileList) {
                //noinspection ConstantConditions
                if (file != null && file.exists()) {
                    if (!file.delete()) {
                        file.delete();
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private ReportTask.Callback socketListener = new ReportTask.Callback() {
        @Override
        public void onSuccess(Object o) {
            // Returns early if another result callback on this instance already ran.
            if (!finished.compareAndSet(false, true)) return;
            Logger.info(tag, "socket onSuccess:");
            try {
                // Mark file as sent
                if (anrFiles != null && !anrFiles.isEmpty() && anrFiles.get(0) != null) {
                    MediationUtilsManager.getInstance(context).markAnrFileSent(anrFiles.get(0).getName(), 0);
                }
            } catch (Throwable e) {
                Logger.error(tag, "markAnrFileSent error", e);
            }
            // recordReport runs only on the success paths, so failed or cancelled uploads never
            // count toward the daily limit.
            recordReport(); // Record frequency
            if (socketSender != null) {
                socketSender.release();
            }
            notifyUploadSuccess(callback, getCurrentAnrFile());
        }

        @Override
        public void onFailure(Throwable err) {
            if (!finished.compareAndSet(false, true)) return;
            Logger.info(tag, "socket onError:");
            // Don't record report on failure
            if (socketSender != null) {
                socketSender.release();
            }
            notifyUploadError(callback, getCurrentAnrFile(), err);
        }
    };

    private ResultListener httpListener = new ResultListener() {
        @Override
        public void onState(int reqCode) {
        }

        @Override
        public void onData(int reqCode, Object object) {
            if (!finished.compareAndSet(false, true)) return;
            Logger.info(tag, "http onData:");
            try {
                // Mark file as sent
                if (anrFiles != null && !anrFiles.isEmpty() && anrFiles.get(0) != null) {
                    // The file is marked sent by name with 0; an exception here is logged and does
                    // not stop the count, the release or the callback.
                    MediationUtilsManager.getInstance(context).markAnrFileSent(anrFiles.get(0).getName(), 0);
                }
            } catch (Throwable e) {
                Logger.error(tag, "markAnrFileSent error", e);
            }
            recordReport(); // Record frequency
            if (httpSender != null) {
                httpSender.release();
            }
            notifyUploadSuccess(callback, getCurrentAnrFile());
        }

        @Override
        public void onError(int reqCode, String msg, ErrorInfo errorCode) {
            if (!finished.compareAndSet(false, true)) return;
            Logger.info(tag, "http onError:");
            // Don't record report on failure
            if (httpSender != null) {
                httpSender.release();
            }
            // The message and error info are wrapped in a RuntimeException because the Callback
            // error method takes a Throwable.
            notifyUploadError(callback, getCurrentAnrFile(), new RuntimeException("http error, msg=" + msg + ", errorCode=" + errorCode));
        }

        // A cancel is handled like a failure: the sender is released, an error is reported, and
        // nothing is counted.
        @Override
        public void onCancel(int reqCode) {
            if (!finished.compareAndSet(false, true)) return;
            if (httpSender != null) {
                httpSender.release();
            }
            notifyUploadError(callback, getCurrentAnrFile(), new RuntimeException("http canceled, reqCode=" + reqCode));
        }
    };

    /**
     * Each notify helper skips a null callback and logs any exception the callback throws, so it
     * cannot escape into the upload flow.
     */
    private static void notifyNoFile(@Nullable Callback callback) {
        if (callback == null) return;
        try {
            callback.onNoFile();
        } catch (Throwable e) {
            Logger.error("ANRLoader", "onNoFile callback error", e);
        }
    }

    private static void notifyFreqLimitReached(@Nullable Callback callback, long retryAfterMs) {
        if (callback == null) return;
        try {
            callback.onFreqLimitReached(retryAfterMs);
        } catch (Throwable e) {
            Logger.error("ANRLoader", "onFreqLimitReached callback error", e);
        }
    }

    private static void notifyUploadStart(@Nullable Callback callback, File anrFile, int total) {
        if (callback == null) return;
        try {
            callback.onUploadStart(anrFile, total);
        } catch (Throwable e) {
            Logger.error("ANRLoader", "onUploadStart callback error", e);
        }
    }

    private static void notifyUploadSuccess(@Nullable Callback callback, @Nullable File anrFile) {
        if (callback == null) return;
        try {
            callback.onUploadSuccess(anrFile);
        } catch (Throwable e) {
            Logger.error("ANRLoader", "onUploadSuccess callback error", e);
        }
    }

    private static void notifyUploadError(@Nullable Callback callback, @Nullable File anrFile, @NonNull Throwable error) {
        if (callback == null) return;
        try {
            callback.onUploadError(anrFile, error);
        } catch (Throwable e) {
            Logger.error("ANRLoader", "onUploadError callback error", e);
        }
    }

    // Frequency limit related
    private static final String PREFS_NAME = "ANRReportPrefs";
    private static final String KEY_LAST_REPORT_DATE = "last_anr_report_date";
    private static final String KEY_REPORT_COUNT = "anr_report_count";

    /**
     * Example: at 23:30 local time the result is 1,800,000 ms. Calendar handles month and year
     * rollover when a day is added, and a negative difference is clamped to 0.
     */
    private long getMillisUntilTomorrow() {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 0);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        
        long diff = tomorrow.getTimeInMillis() - System.currentTimeMillis();
        return diff > 0 ? diff : 0;
    }

    /**
     * Dates are compared as local yyyy-MM-dd strings. Example: stored date is yesterday with count
     * 5 and max 3, so the count resets to 0 and the call returns true. With today's date, count 3
     * and max 3, it returns false. A max of 0 or less means no limit.
     */
    private boolean isUnderDailyLimit() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String today = getTodayDate();
        String lastDate = prefs.getString(KEY_LAST_REPORT_DATE, "");
        int count = prefs.getInt(KEY_REPORT_COUNT, 0);
        int max = getDailyMax();

        Logger.debug(tag, "ANR report check - Date: " + today + ", LastDate: " + lastDate + ", Count: " + count + ", Max: " + max);

        if (!today.equals(lastDate)) {
            // New day, reset count
            saveReportDate(today);
            return true;
        }
        if (max <= 0) return true; // No limit
        return count < max;
    }

    /**
     * On a new day the stored count starts at 1; otherwise it grows by one. The write uses apply,
     * so it happens asynchronously.
     */
    private void recordReport() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String today = getTodayDate();
        String lastDate = prefs.getString(KEY_LAST_REPORT_DATE, "");
        int count = prefs.getInt(KEY_REPORT_COUNT, 0);

        if (!today.equals(lastDate)) {
            prefs.edit().putString(KEY_LAST_REPORT_DATE, today).putInt(KEY_REPORT_COUNT, 1).apply();
        } else {
            prefs.edit().putInt(KEY_REPORT_COUNT, count + 1).apply();
        }
        Logger.debug(tag, "ANR report recorded - New count: " + (count + 1));
    }

    /**
     * Stores the date and also resets the count to 0. It is called when isUnderDailyLimit sees a
     * new day.
     */
    private void saveReportDate(String date) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_LAST_REPORT_DATE, date).putInt(KEY_REPORT_COUNT, 0).apply();
    }

    private String getTodayDate() {
        // A new formatter is created on each call using the default locale, so "today" follows the
        // device's local date.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return sdf.format(new Date());
    }

    /**
     * The limit is the config's ANR frequency. With no config it is 0, which isUnderDailyLimit
     * treats as unlimited.
     */
    private int getDailyMax() {
        RemoteConfig abConfig = AppStrategyManager.getInstance(context).getAppStrategyByAppId(SdkManager.getInstance().getAppId());
        if (abConfig != null) {
            return abConfig.getAnrFreq();
        }
        return 0; // Default no limit
    }
}
