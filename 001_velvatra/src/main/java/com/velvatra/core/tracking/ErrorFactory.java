package com.velvatra.core.tracking;

public class ErrorFactory {

    /** Never returns null; a null argument is kept as "". */
    public static ErrorInfo create(String errorCode, String platformCode, String errorMsg) {
        return new ErrorInfo(errorCode == null ? "" : errorCode,
                platformCode == null ? "" : platformCode,
                errorMsg == null ? "" : errorMsg);
    }
}
