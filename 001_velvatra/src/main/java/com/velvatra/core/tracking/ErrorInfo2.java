/*
 * Wraps either a mediation adapter or an error and picks a message for reporting.
 */
package com.velvatra.core.tracking;

import android.text.TextUtils;

import com.velvatra.core.api.MCMediationAdapter;

public class ErrorInfo2 {

	public MCMediationAdapter adapter;
	public Throwable error;

	public ErrorInfo2(MCMediationAdapter adapter) {
		this.adapter = adapter;
	}

	public ErrorInfo2(Throwable e) {
		error = e;
	}

	/**
	 * Falls back from the error's message to its cause's message and then to defaultMsg. A
	 * ClassNotFoundException or an absent error always yields defaultMsg.
	 */
	public String resolveMessage(String defaultMsg) {
		if (error != null && !(error instanceof ClassNotFoundException)) {
			String msg = error.getMessage();
			if (!TextUtils.isEmpty(msg)) {
				return msg;
			}
			// 扩展错误信息，如果存在
			msg = error.getCause() != null ? error.getCause().getMessage() : "";
			if (!TextUtils.isEmpty(msg)) {
				return msg;
			}
		}
		return defaultMsg;
	}

}
