package com.velvatra.core.metrics;

/**
 * Receives the summary Json of a finished monitoring window.
 */
public interface SummarySink
{
	/**
	 * @param summary summary Json; "{}" means there is nothing to send
	 * @return whether the summary was handed on
	 */
	boolean reportSummary(String summary);
}
