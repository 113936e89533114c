/*
 * Defines mediation error codes and ready-made error instances built on AdapterError. AdapterError
 * carries an SDK code and message, plus an optional network code, network message, load-fail text
 * and source error object. The constructors chain from fewest to most arguments, so every instance
 * ends in the six-argument super call.
 */
package com.velvatra.core.api;

import com.velvatra.core.load.AdapterError;

/**
 * The class that describes mediation adapter load/runtime errors.
 */

public class MCAdapterError extends AdapterError {

    /**
     * Each static instance pairs a code with a message only, so its network code is 0 and its
     * network message is empty through the two-argument constructor.
     */
    public static final int ERROR_CODE_AD_LOAD_FAILED = -5001;
    public final static MCAdapterError AD_LOAD_FAILED = new MCAdapterError(ERROR_CODE_AD_LOAD_FAILED, "Mediation Load Failed");
    public static final int ERROR_CODE_UNSPECIFIED = -5200;
    public final static MCAdapterError UNSPECIFIED = new MCAdapterError(ERROR_CODE_UNSPECIFIED, "Unspecified Error");
    public static final int ERROR_CODE_INVALID_CONFIGURATION = -5202;
    public final static MCAdapterError INVALID_CONFIGURATION = new MCAdapterError(ERROR_CODE_INVALID_CONFIGURATION, "Invalid Configuration");
    public static final int ERROR_CODE_NOT_INITIALIZED = -5204;
    public static final MCAdapterError NOT_INITIALIZED = new MCAdapterError(ERROR_CODE_NOT_INITIALIZED, "Not Initialized");
    public static final int ERROR_CODE_AD_NOT_READY = -5205;
    public static final MCAdapterError AD_NOT_READY = new MCAdapterError(ERROR_CODE_AD_NOT_READY, "Ad Not Ready");
    public static final int ERROR_CODE_INTERNAL_ERROR = -5209;
    public static final MCAdapterError INTERNAL_ERROR = new MCAdapterError(ERROR_CODE_INTERNAL_ERROR, "Internal Error");
    public static final int ERROR_CODE_MISSING_ACTIVITY = -5601;
    public final static MCAdapterError MISSING_ACTIVITY = new MCAdapterError(ERROR_CODE_MISSING_ACTIVITY, "Missing Activity");
    /**
     * -4205 lies outside the -5xxx range used by every other code in this class.
     */
    public static final int ERROR_CODE_AD_DISPLAY_FAILED = -4205;
    public final static MCAdapterError AD_DISPLAY_FAILED = new MCAdapterError(ERROR_CODE_AD_DISPLAY_FAILED, "Ad Display Failed");

    /**
     * No static instance is defined for these codes, so an error with one of them has to be built
     * through a constructor.
     */
    public static final int ERROR_CODE_AD_GLOBAL_FILTER = -5101;
    public static final int ERROR_CODE_AD_PLACEMENT_FILTER = -5102;
    public static final int ERROR_CODE_AD_SHOW_START = -5103;
    public static final int ERROR_CODE_MEDIATION_FAILED = -5104;
    public static final int ERROR_CODE_CNAT_LOAD_BY_ANR = -5105;
    public static final int ERROR_CODE_ANR_FILTER = -5106;

    public MCAdapterError(int errorCode, String errorMessage) {
        // Fills the network fields with defaults. For example, new MCAdapterError(-5001,
        // "Mediation Load Failed") ends with network code 0 and an empty network message.
        this(errorCode, errorMessage, 0, "");
    }

    public MCAdapterError(int sdkErrorCode, String sdkErrorMessage, int mediatedNetworkErrorCode, String mediatedNetworkErrorMessage) {
        // Leaves the load-fail info and the source error null.
        this(sdkErrorCode, sdkErrorMessage, mediatedNetworkErrorCode, mediatedNetworkErrorMessage, null, null);
    }

    public MCAdapterError(int sdkErrorCode, String sdkErrorMessage, int mediatedNetworkErrorCode, String mediatedNetworkErrorMessage, String loadFailInfo, Object originError) {
        // Every constructor reaches AdapterError through this call, with the argument order passed
        // on unchanged.
        super(sdkErrorCode, sdkErrorMessage, mediatedNetworkErrorCode, mediatedNetworkErrorMessage, loadFailInfo, originError);
    }
}
