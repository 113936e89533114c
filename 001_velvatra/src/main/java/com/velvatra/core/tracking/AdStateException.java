/*
 * Unchecked state error that carries an ErrorInfo and a text in public fields; super() sets no
 * message, so getMessage() returns null and readers must use msg.
 */
package com.velvatra.core.tracking;

public class AdStateException extends IllegalStateException {
    public ErrorInfo errorInfo;
    public String msg;

    public AdStateException(ErrorInfo errorInfo,String msg) {
        super();
        this.errorInfo = errorInfo;
        this.msg = msg;
    }
}
