/*
 * Tracks one load that can involve a primary and a secondary ad request, handing each to the
 * AdManager singleton when it is loaded and cancelling them through the same manager. The atomic
 * flags let the loaders of the session coordinate across threads. State, priority, load time and
 * the tracking response are plain fields set by callers.
 */
package com.velvatra.core.tracking;

import com.velvatra.core.task.AdManager;
import com.velvatra.core.task.AdRequest;
import com.velvatra.core.strategy.StrategyConfig;

import java.util.concurrent.atomic.AtomicBoolean;

public class AdSession {
	public AdRequest primaryAd;
	public AdRequest secondaryAd;

	public AtomicBoolean ready = new AtomicBoolean(false);
	public AtomicBoolean stopped = new AtomicBoolean(false);
	/**
	 * Shared by the loaders of one session so that only one of them sends the settle report.
	 */
	public AtomicBoolean settled = new AtomicBoolean(false);
	public long loadTimeMillis;
	public int state;
	public AdTrackingInfo response;
	public int priority;

	public void setResponse(AdTrackingInfo response) {
		this.response = response;
	}

	public AdTrackingInfo getResponse() {
		return response;
	}

	/**
	 * The priority is stored here and also passed to the scheduler as its second argument.
	 */
	public void loadPrimaryAd(AdRequest request, int p) {
		primaryAd = request;
		priority = p;
		AdManager.getInstance().schedule(primaryAd, p, false);
	}

	/**
	 * Unlike the primary loader, this one passes the load time as the scheduler's second argument.
	 */
	public void loadSecondaryAd(AdRequest request, long time) {
		secondaryAd = request;
		loadTimeMillis = time;
		AdManager.getInstance().schedule(secondaryAd, time, false);
	}

	public void setState(int s) {
		state = s;
	}

	public boolean hasPrimary() {
		return primaryAd != null;
	}

	public boolean hasSecondary() {
		return secondaryAd != null;
	}

	/**
	 * Readiness comes from state matching StrategyConfig.LscbTypes.alternateValue, not from the
	 * ready flag.
	 */
	public boolean isReady() {
		return state == StrategyConfig.LscbTypes.alternateValue;
	}

	public int getPriority() {
		return priority;
	}

	public void markStopped() {
		stopped.set(true);
	}

	/**
	 * Cancels each request that was set but leaves the fields in place, so hasPrimary and
	 * hasSecondary still return true afterwards.
	 */
	public void destroyAll() {
		if (primaryAd != null) {
			AdManager.getInstance().cancel(primaryAd);
		}
		if (secondaryAd != null) {
			AdManager.getInstance().cancel(secondaryAd);
		}
	}

	public void destroySecondary() {
		if (secondaryAd != null) {
			AdManager.getInstance().cancel(secondaryAd);
		}
	}

	public void destroyPrimary() {
		if (primaryAd != null) {
			AdManager.getInstance().cancel(primaryAd);
		}
	}
}
