/*
 * Holds the negative integer error codes shared by the HTTP layer: network, timeout, connection,
 * server, parse, auth, rate-limit and cancel codes in the -1000 range, then parameter and unknown
 * codes near -9999, local, storage and disabled codes from -10000, and a fatal code of -99999.
 */
package com.velvatra.core.http;

public class ErrorCodes {

    public static final int CODE_NETWORK_ERROR      = -1000;
    public static final int CODE_TIMEOUT            = -1001;
    public static final int CODE_CONNECT_FAILED     = -1002;
    public static final int CODE_SERVER_ERROR       = -1003;
    public static final int CODE_PARSE_ERROR        = -1004;
    public static final int CODE_AUTH_ERROR         = -1005;
    public static final int CODE_RATE_LIMITED       = -1006;
    public static final int CODE_CANCELLED          = -1007;
    public static final int CODE_INVALID_PARAM      = -9998;
    public static final int CODE_UNKNOWN            = -9999;
    public static final int CODE_LOCAL_ERROR        = -10000;
    public static final int CODE_STORAGE_ERROR      = -10001;
    public static final int CODE_SDK_DISABLED       = -10002;
    public static final int CODE_FATAL              = -99999;

}
