/*
 * Stores agent event reports in a local table and triggers their upload, gated by the agent switch
 * in EventManager. dispatch stamps the report with the current time, then checks the ANR-rule map
 * to decide whether to drop it, saves it as JSON, and flushes at once when the agent-rule map
 * lists its format code. Unlike the ad-request dispatcher, the rule key comes from each report's
 * own adKey field rather than from dispatcher state. sentImmediately stays true after the first
 * immediate send until reset clears it.
 */
package com.velvatra.core.dispatch;

import android.text.TextUtils;

import com.velvatra.core.db.AgentEventDao;
import com.velvatra.core.db.DatabaseHelper;
import com.velvatra.core.event.AgentEventUploader;
import com.velvatra.core.dispatch2.EventManager;
import com.velvatra.core.request.TimedRecord;
import com.velvatra.core.tracking.EventReport;
import com.velvatra.core.util.Logger;

import java.util.List;
import java.util.Map;

/**
 * The dispatcher to store and send the sdk agent event reports.
 */
public class RequestDispatcher extends BaseDispatcher<EventReport> {

    /**
     * Tag passed to Logger for this dispatcher's messages.
     */
    public final String logTag = RequestDispatcher.class.getSimpleName();

    // Whether to send immediately
    public boolean sentImmediately = false;

    @Override
    public void dispatch(EventReport eventRequest) {

        // For agent service
        if (this.isDisabled()) { return; }

        // The timestamp is set to epoch milliseconds as a string before filtering and serialising,
        // so the stored JSON carries the dispatch time and overwrites any earlier value.
        eventRequest.timestamp = String.valueOf(System.currentTimeMillis());
        if (!this.isFilterNoSend(eventRequest)) {
            // The report is saved before the immediate check, so the flush that follows can
            // include it.
            this.saveRequest(eventRequest);

            if (this.needSendImmediately(eventRequest)) {
                sentImmediately = true;
                this.flush();
            }
        }
    }

    public void flush() {

        // For agent service
        if (this.isDisabled()) { return; }

        // A new uploader is created on each flush and receives the current value of the flag.
        new AgentEventUploader().uploadAgentEvents(sentImmediately);
    }

    public void saveRequest(EventReport eventRequest) {

        // For agent service
        if (this.isDisabled()) { return; }

        // Serialisation and insert failures are swallowed, so a failing report is lost without
        // reaching the caller.
        try {
            TimedRecord timedRecord = new TimedRecord();
            String eventJson = eventRequest.toJson().toString();
            timedRecord.content = eventJson;
            Logger.logInfo(logTag, "save request:" + timedRecord.describe());
            // An empty JSON string is logged but not inserted.
            if (TextUtils.isEmpty(timedRecord.content)) { return; }
            AgentEventDao.getInstance(DatabaseHelper.getInstance(context)).insert(timedRecord);
        } catch (Throwable ignore){}
    }

    public boolean isDisabled() {
        // This switch is checked in dispatch, flush and saveRequest, so each entry point respects
        // it independently.
        return EventManager.getInstance().isAgentClosed();
    }

    public boolean needSendImmediately(EventReport eventRequest) {
        // The agent rules map an adKey to the format codes that trigger an immediate upload.
        Map<String, List<Integer>> sendImmediatelyMap = EventManager.getInstance().getEventConfig().getAgentRules();

        String adKey = eventRequest.adKey;
        String eventFormat = eventRequest.format;

        if(eventFormat!=null && !eventFormat.isEmpty()){
            Integer formatCode;
            try {
                // A non-numeric format ends the check with false instead of reaching the map
                // lookup.
                formatCode = Integer.valueOf(eventFormat);
            } catch (NumberFormatException e) {
                return false;
            }
            if (!sendImmediatelyMap.containsKey(adKey)) {
                return false;
            }
            List<Integer> codes = sendImmediatelyMap.get(adKey);
            Logger.logInfo(logTag, "needSendImmediately:" + codes.contains(formatCode));

            // For adKey "banner" and format "5", rules {"banner": [5]} give true, and {"banner":
            // [4]} give false.
            return codes.contains(formatCode);
        }
        // This line is reached only when the format is null or empty.
        Logger.logInfo(logTag, "needSendImmediately: " + false);

        return false;
    }

    @Override
    public boolean isFilterNoSend(EventReport eventRequest) {
        // The ANR rules list the format codes, per adKey, whose reports are dropped before they
        // are saved.
        Map<String, List<Integer>> filterNoSendMap = EventManager.getInstance().getEventConfig().getAnrRules();
        String adKey  = eventRequest.adKey;
        String eventFormat = eventRequest.format;
        if(eventFormat != null && !eventFormat.isEmpty()){
            try {
                Integer formatCode = Integer.valueOf(eventFormat);
                if (!filterNoSendMap.containsKey(adKey)) {
                    return false;
                }
                List<Integer> codes = filterNoSendMap.get(adKey);
                Logger.logInfo(logTag, "isFilterNoSend: " + codes.contains(formatCode));

                // True means dispatch skips both saving and sending this report.
                return codes.contains(formatCode);
            } catch (Throwable ignore){}
        }
        Logger.logInfo(logTag, "isFilterNoSend: " + false);
        return false;
    }

    /**
     * Reset the members to their initial state.
     */
    public void reset() {

        // There is no placement here, so only the flag needs clearing.
        this.sentImmediately = false;
    }

}
