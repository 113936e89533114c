/*
 * Hands a summary JSON string to a pluggable sink under the configured app key. A missing key,
 * empty or "{}" input, or any error thrown by the sink all give false instead of sending.
 */
package com.velvatra.core.metrics;

/**
 * 通过 Agent 上报 ANR Summary Json
 */
public final class AnrSummaryReporter implements SummarySink
{
	/**
	 * Agent 发送接口
	 */
	public interface AgentSink
	{
		/**
		 * 发送上报数据
		 *
		 * @param eventType 事件类型
		 * @param jsonValue json类型的值
		 */
		boolean send(String eventType, String jsonValue);
	}

	public static final String TAG = "AnrSummaryReporter";
	public static final String DEFAULT_APP_KEY = "2004750";

	public final AgentSink agentSink;
	public final String appKey;

	public AnrSummaryReporter()
	{
		this(new DefaultAgentSink(), DEFAULT_APP_KEY);
	}

	public AnrSummaryReporter(AgentSink agentSink, String appKey)
	{
		if (agentSink == null){
			throw new IllegalArgumentException("agentSink is required");
		}
		this.agentSink = agentSink;
		this.appKey = appKey;
	}

	@Override
	public boolean reportSummary(String summary)
	{
		// A null or empty key stops the send; the no-argument constructor supplies
		// DEFAULT_APP_KEY.
		if (appKey == null || appKey.length() == 0){
			return false;
		}
		// "{}" is what StatsJsonBuilder returns for a null, default or failed report, so that
		// output is never sent.
		if (summary == null || summary.length() == 0 || "{}".equals(summary)){
			return false;
		}
		// The app key goes in as the sink's eventType argument, and any Throwable, Errors
		// included, becomes false.
		try{
			return agentSink.send(appKey, summary);
		}catch(Throwable t){
			return false;
		}
	}
}
