package com.velvatra.core.tracking;

/**
 * An SDK error: its own code, the code of the platform (server, HTTP status or network) that
 * caused it, and a free text. Made by ErrorFactory; values are never null.
 */
public class ErrorInfo {

    private final String errorCode;
    private final String platformCode;
    private final String errorMsg;

    ErrorInfo(String errorCode, String platformCode, String errorMsg) {
        this.errorCode = errorCode;
        this.platformCode = platformCode;
        this.errorMsg = errorMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /** The free text only. */
    public String getErrorMsg() {
        return errorMsg;
    }

    /** The whole error in one line: code, platform code and text. */
    public String getErrorMessage() {
        return "code:" + errorCode + ", platformCode:" + platformCode + ", msg:" + errorMsg;
    }

    @Override
    public String toString() {
        return getErrorMessage();
    }
}
