/*
 * A plain MCError carrying a code, a message and an optional map of adapter errors keyed by
 * string. The two-argument constructor leaves the map null, and getAdapterErrorMap and toString
 * pass that null through unchanged.
 */
package com.velvatra.core.load;

import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCError;

import java.util.Map;

public class SdkError implements MCError {

    public final int code;
    public final String message;
    /**
     * Null unless the three-argument constructor is used; the map passed in is stored as given.
     */
    public Map<String, MCAdapterError> adapterErrorMap;

    public SdkError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public SdkError(int code, String message, Map<String, MCAdapterError> adapterErrorMap) {
        this.code = code;
        this.message = message;
        this.adapterErrorMap = adapterErrorMap;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Map<String, MCAdapterError> getAdapterErrorMap() {
        return adapterErrorMap;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MCError{");
        sb.append("errorCode=").append(code);
        sb.append(", errorMessage='").append(message).append('\'');
        // Prints null when no adapter map was supplied.
        sb.append(", adapterErrorMap=").append(adapterErrorMap);
        sb.append('}');
        return sb.toString();
    }
}
