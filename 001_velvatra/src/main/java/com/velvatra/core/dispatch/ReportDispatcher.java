/*
 * Stores ad-request tracking records in a local table and triggers their upload, all gated by the
 * track switch in EventManager. dispatch first asks the crash-rule map whether the record is
 * filtered out, then saves it as JSON, and if the track-rule map lists the record's format code
 * for the current placement, it sets sentImmediately and flushes. Both rule maps are keyed by the
 * placement as a decimal string and hold integer format codes. setPlacement must be called before
 * dispatch, because placement is both the rule key and an argument to buildRequestJson.
 */
package com.velvatra.core.dispatch;

import android.text.TextUtils;

import com.velvatra.core.db.DatabaseHelper;
import com.velvatra.core.db.TrackEventDao;
import com.velvatra.core.event.TrackEventUploader;
import com.velvatra.core.dispatch2.EventManager;
import com.velvatra.core.request.JsonRecord;
import com.velvatra.core.adconfig.AdRequestInfo;
import com.velvatra.core.util.Logger;

import java.util.List;
import java.util.Map;

/**
 * The dispatcher to send the sdk tracking info.
 */
public class ReportDispatcher extends BaseDispatcher<AdRequestInfo> {

    /**
     * Tag passed to Logger for every message from this dispatcher.
     */
    public final String logTag = ReportDispatcher.class.getSimpleName();

    /**
     * Used as the rule-map key and passed to buildRequestJson; it is 0 until setPlacement runs and
     * -1 after reset.
     */
    public int placement;

    // Whether to send immediately
    public boolean sentImmediately = false;

    @Override
    public void dispatch(AdRequestInfo trackingInfo) {

        // Skip when tracking is closed
        if (this.isDisabled()) { return; }

        // A filtered record is neither saved nor uploaded.
        if (!this.isFilterNoSend(trackingInfo)) {

            // The record is saved before the immediate check, so the flush below can include it.
            this.saveRequest(trackingInfo);

            // Check if need to send the event immediately.
            if (this.needSendImmediately(trackingInfo)) {
                // Once true, the flag stays true until reset, so every later flush also passes
                // true to the uploader.
                sentImmediately = true;
                this.flush();
            }
        }
    }

    @Override
    public void flush() {

        // Skip when tracking is closed
        if (this.isDisabled()) { return; }

        // A fresh uploader is created on each flush, and the flag is passed straight through.
        new TrackEventUploader().uploadTrackEvents(sentImmediately);
    }

    @Override
    public void saveRequest(AdRequestInfo trackingInfo) {

        // Skip when tracking is closed
        if (this.isDisabled()) { return; }

        // Any failure while building the JSON or inserting it is swallowed, so the record is
        // dropped and the caller gets no error.
        try {
            JsonRecord jsonRecord = new JsonRecord();
            String eventJson = trackingInfo.buildRequestJson(placement).toString();
            jsonRecord.content = eventJson;
            Logger.logInfo(logTag, "save request:" + jsonRecord.describe());
            // The log line runs first, but an empty JSON string is never inserted.
            if (TextUtils.isEmpty(jsonRecord.content)) { return; }
            TrackEventDao.getInstance(DatabaseHelper.getInstance(context)).insert(jsonRecord);
        } catch (Throwable ignore){}

    }

    @Override
    public boolean isDisabled() {
        // dispatch, flush and saveRequest each check this switch, so calling flush or saveRequest
        // directly still respects it.
        return EventManager.getInstance().isTrackClosed();
    }

    @Override
    public boolean needSendImmediately(AdRequestInfo trackingInfo) {
        Map<String, List<Integer>> sendImmediatelyMap = EventManager.getInstance().getEventConfig().getTrackRules();

        // Concatenation gives the decimal key: placement 3 gives "3", and -1 after reset gives
        // "-1".
        String adKey = placement + "";
        String eventFormat = trackingInfo.getFormat();

        if(eventFormat!= null && !eventFormat.isEmpty()){
            try {
                // For placement 3, format "2" and track rules {"3": [1, 2]}, this yields code 2,
                // which is in the list, so the method returns true. A non-numeric format throws
                // here, the exception is caught below, and the result is false.
                Integer formatCode = Integer.valueOf(eventFormat);
                if (!sendImmediatelyMap.containsKey(adKey)) {
                    return false;
                }
                List<Integer> codes = sendImmediatelyMap.get(adKey);
                Logger.logInfo(logTag, "needSendImmediately: " + codes.contains(formatCode));

                return codes.contains(formatCode);
            } catch (Throwable ignore){}
        }
        return false;
    }

    @Override
    public boolean isFilterNoSend(AdRequestInfo trackingInfo) {
        // Same lookup as needSendImmediately but against the crash rules; a hit means the record
        // is dropped.
        Map<String, List<Integer>> filterNoSendMap = EventManager.getInstance().getEventConfig().getCrashRules();
        String adKey  = placement+ "";
        String eventFormat = trackingInfo.getFormat();
        if(eventFormat != null && !eventFormat.isEmpty()){
            try {
                Integer formatCode = Integer.valueOf(eventFormat);
                if (!filterNoSendMap.containsKey(adKey)) {
                    return false;
                }
                List<Integer> codes = filterNoSendMap.get(adKey);
                Logger.logInfo(logTag, "isFilterNoSend: " + codes.contains(formatCode));

                return codes.contains(formatCode);
            } catch (Throwable ignore){}
        }
        return false;
    }

    /**
     * Reset the members to their initial state.
     */
    public void reset() {
        // -1 is the value placement holds until the next setPlacement.
        this.placement = -1;
        this.sentImmediately = false;
    }

    public void setPlacement(int placement) {
        this.placement = placement;
    }
}
