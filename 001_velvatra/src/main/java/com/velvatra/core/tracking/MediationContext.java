/*
 * Holds the inputs for one mediation call behind plain getters and setters: the config, the
 * strategy callback, extras, string params, the tracking response and an int type. The setters
 * store the given references as they are. Maps passed in therefore stay shared with the caller,
 * and later changes to them show through here.
 */
package com.velvatra.core.tracking;

import com.velvatra.core.api.MCMediationConfig;
import com.velvatra.core.strategy.StrategyConfig;

import java.util.Map;

public class MediationContext {

	public MCMediationConfig config;
	public StrategyConfig callback;
	public Map<String, Object> extras;
	public Map<String, String> params;
	public AdTrackingInfo response;
	public int type;

	public MCMediationConfig getConfig() {
		return config;
	}

	public void setConfig(MCMediationConfig config) {
		this.config = config;
	}

	public StrategyConfig getCallback() {
		return callback;
	}

	public void setCallback(StrategyConfig callback) {
		this.callback = callback;
	}

	public Map<String, Object> getExtras() {
		return extras;
	}

	public void setExtras(Map<String, Object> extras) {
		this.extras = extras;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public AdTrackingInfo getResponse() {
		return response;
	}

	public void setResponse(AdTrackingInfo response) {
		this.response = response;
	}
}
