/*
 * Carries a failure raised by an adapter: the SDK-side code and message, the network's own code
 * and message, an optional extra failure text and the raw error object. The shorter constructors
 * all chain to the six-argument one, which by default sets codes to -1, message strings to empty,
 * and loadFailInfo and originError to null. mediationId is set by no constructor and stays 0 until
 * setMediationId is called.
 */
package com.velvatra.core.load;

import com.velvatra.core.util.CommonUtils;

public class AdapterError {
    public final int errorCode; //adapter内部定义的错误码
    public final String errorMessage;
    public final int mediatedErrorCode; //广告源本身返回Error code对应的错误码
    public final String mediatedErrorMessage;
    public String loadFailInfo;
    public Object originError;  //广告源原始的报错对象
    public int mediationId; //广告源id
    public AdapterError(int errorCode) {
        this(errorCode, "");
    }

    /**
     * A message-only error gets -1 as its SDK code.
     */
    public AdapterError(String errorMessage) {
        this(-1, errorMessage);
    }

    /**
     * A network code of -1 with an empty network message stands for an error that has no
     * network-side detail.
     */
    public AdapterError(int errorCode, String errorMessage) {
        this(errorCode, errorMessage, -1, "", null, null);
    }

    public AdapterError(int errorCode, String errorMessage, int mediatedErrorCode, String mediatedErrorMessage) {
        this(errorCode, errorMessage, mediatedErrorCode, mediatedErrorMessage, null,null);
    }

    public AdapterError(int errorCode, String errorMessage, int mediatedErrorCode, String mediatedErrorMessage, String loadFailInfo,Object originError) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.mediatedErrorCode = mediatedErrorCode;
        this.mediatedErrorMessage = mediatedErrorMessage;
        this.loadFailInfo = loadFailInfo;
        this.originError = originError;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * getCode and getMessage return the same fields as getErrorCode and getErrorMessage.
     */
    public int getCode() {
        return errorCode;
    }

    public String getMessage() {
        return errorMessage;
    }

    public int getMediatedNetworkErrorCode() {
        return mediatedErrorCode;
    }

    public String getMediatedNetworkErrorMessage() {
        return mediatedErrorMessage;
    }

    public void setOriginError(Object originError) {
        this.originError = originError;
    }

    public Object getOriginError() {
        return originError;
    }

    public int getMediationId() {
        return mediationId;
    }

    public void setMediationId(int mediationId) {
        this.mediationId = mediationId;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("MCAdapterError{");
        sb.append("errorCode=").append(errorCode);
        sb.append(", errorMessage='").append(errorMessage).append('\'');
        sb.append(", mediatedNetworkErrorCode=").append(mediatedErrorCode);
        sb.append(", mediatedNetworkErrorMessage='").append(mediatedErrorMessage).append('\'');
        sb.append(", loadFailInfo='").append(loadFailInfo).append('\'');
        // The raw error is printed as its identity string followed by its own toString, or as null
        // when absent.
        sb.append(", originError=").append(originError != null ? CommonUtils.toIdentityString(originError)+", "+originError : null);
        sb.append('}');
        return sb.toString();
    }
}
