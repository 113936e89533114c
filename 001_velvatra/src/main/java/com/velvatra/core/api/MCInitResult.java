package com.velvatra.core.api;

import java.util.List;
import java.util.Map;

/**
 * class for mediation aggregation platform SDK initialization result information
 */
public class MCInitResult {

    public String errorMsg; //Initialization execution failure error message （Non-successful initialization）
    public List<Integer> successMediationIdList; //mediation id of successfully initialized SDK
    public Map<Integer, String> failedMediationIdMap; //The mediation id that failed to initialize the SDK and the error information corresponding to the initialization result

    /**
     * Failure form: only errorMsg is set; both collections stay null.
     */
    public static MCInitResult create(String msg) {
        MCInitResult initResult = new MCInitResult();
        initResult.errorMsg = msg;
        return initResult;
    }

    /**
     * Per-network form: errorMsg stays null. Callers can tell the two outcomes apart by which
     * fields are null. Both collections are kept by reference, not copied.
     */
    public static MCInitResult create(List<Integer> successMediationIdList, Map<Integer, String> failedMediationIdMap) {
        MCInitResult initResult = new MCInitResult();
        initResult.successMediationIdList = successMediationIdList;
        initResult.failedMediationIdMap = failedMediationIdMap;
        return initResult;
    }

    public List<Integer> getSuccessMediationIdList() {
        return successMediationIdList;
    }

    public Map<Integer, String> getFailedMediationIdMap() {
        return failedMediationIdMap;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
