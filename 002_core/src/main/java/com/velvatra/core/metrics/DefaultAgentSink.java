/*
 * Default sink that forwards the app key and summary to EventReporter.sendSimpleEvent and returns
 * its result.
 */
package com.velvatra.core.metrics;

import com.velvatra.core.report.EventReporter;

/**
 * 默认的 Agent Sink，通过 EventReporter 上报数据
 */
public class DefaultAgentSink
		implements AnrSummaryReporter.AgentSink
{
	@Override
	public boolean send(String appKey, String summary)
	{
		return EventReporter.sendSimpleEvent(appKey, summary);
	}
}
