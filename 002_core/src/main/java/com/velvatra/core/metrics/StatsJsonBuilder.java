/*
 * Turns a MetricsReport into one of two JSON strings. toFullJson writes probe, denominator, tasks,
 * resource, callback and quality sections, while toSummaryJson writes callback, history and
 * quality. Both return "{}" for a null or default report, or when a JSONException is thrown. Each
 * section writer adds its object under a fixed key of the root JSONObject it is given. Static
 * helpers skip null, empty or non-finite values, and the compact flag plus the two config checks
 * decide which task-pool and callback fields appear.
 */
package com.velvatra.core.metrics;

import java.util.List;
import java.util.Map;

import com.velvatra.core.anr.AnrMonitorConfig;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 将 MetricsReport 构建为两种不同格式的 Json 数据
 */
public final class StatsJsonBuilder
{
	/**
	 * Null config counts as full task detail. This reads taskMetricLevel, while isFull reads
	 * businessContextLevel and treats null as not full.
	 */
	public static boolean isFullOrNull(AnrMonitorConfig config)
	{
		return config == null || "full".equals(config.taskMetricLevel);
	}

	public static boolean isFull(AnrMonitorConfig config)
	{
		return config != null && "full".equals(config.businessContextLevel);
	}

	public static boolean isBlank(String value)
	{
		// Only null and zero length count as blank, so a whitespace-only string is still written.
		return value == null || value.length() == 0;
	}

	public static void putIfNotBlank(JSONObject object, String name, String value) throws JSONException
	{
		if (!isBlank(value)){
			object.put(name, value);
		}
	}

	public static void putLongIfPresent(JSONObject object, String name, Long value) throws JSONException
	{
		if (value != null){
			object.put(name, value.longValue());
		}
	}

	public static void putBooleanIfPresent(JSONObject object, String name, Boolean value) throws JSONException
	{
		if (value != null){
			object.put(name, value.booleanValue());
		}
	}

	public static void putDoubleIfFinite(JSONObject object, String name, Double value) throws JSONException
	{
		// NaN and infinities are dropped here because org.json's put with a double throws
		// JSONException on them, which would turn the whole report into "{}".
		if (value != null && !value.isNaN() && !value.isInfinite()){
			object.put(name, value.doubleValue());
		}
	}

	/**
	 * 将完整的 MetricsReport 转换为 JSON 格式
	 */
	public String toFullJson(MetricsReport report)
	{
		if (report == null){
			return "{}";
		}
		try{
			if (report.defaultInstance){
				return "{}";
			}

			JSONObject root = new JSONObject();
			putIfNotBlank(root, "session_id", report.label);
			// The value is sumSq minus sum and is written only when both are set; for example, sum
			// 1000 and sumSq 4500 gives 3500.
			putLongIfPresent(root, "active_duration_ms",
					report.sum == null || report.sumSq == null ? null : Long.valueOf(report.sumSq - report.sum));

			putProbe(root, report.interval);
			putDenominator(root, report.window);
			// Full output uses the non-compact pool fields. by_type below appears only when
			// businessContextLevel is full.
			putTasks(root, report.probes, report.source, false);
			putResource(root, report.subsystems);
			putCallbackDetail(root, report.quota, isFull(report.source));
			putQuality(root, report.timing, false);

			// Falls back to "{}" if toString yields null, so callers always get a JSON string.
			String value;
			if ((value = root.toString()) == null){
				value = "{}";
			}
			return value;
		}catch(JSONException t){
			return "{}";
		}
	}

	/**
	 * 将 MetricsReport 转换为 Summary JSON
	 */
	public String toSummaryJson(MetricsReport report)
	{
		if (report == null){
			return "{}";
		}
		try{
			if (report.defaultInstance){
				return "{}";
			}

			JSONObject root = new JSONObject();
			putIfNotBlank(root, "session_id", report.label);

			// Summary output keeps only the callback maximum, the history section (latest business
			// event, probe severity and compact pools) and the in-flight quality counters.
			putCallbackSummary(root, report.quota);
			putHistory(root, report.aggregate, report.probes, report.source);
			putQuality(root, report.timing, true);

			String value;
			if ((value = root.toString()) == null){
				value = "{}";
			}
			return value;
		}catch(JSONException t){
			return "{}";
		}
	}

	public final void putDenominator(JSONObject root, MetricsReport.Window session) throws JSONException
	{
		if (session == null){
			return;
		}
		JSONObject denominator = new JSONObject();
		MetricsReport.Dimensions dimensions;
		// Peak in-flight counts come from the height, left and right fields of Dimensions; a null
		// bucket still writes an empty denominator object.
		if ((dimensions = session.bucket) != null){
			denominator.put("inflight_placement_load_peak", dimensions.height);
			denominator.put("inflight_bidding_peak", dimensions.left);
			denominator.put("inflight_ad_source_peak", dimensions.right);
		}
		root.put("denominator", denominator);
	}

	public final void putProbe(JSONObject root, MetricsReport.Interval countInfo) throws JSONException
	{
		if (countInfo == null){
			return;
		}
		JSONObject probe = new JSONObject();
		Long value;
		if ((value = countInfo.start) != null){
			probe.put("timeout_count", value.longValue());
		}
		if ((value = countInfo.end) != null){
			probe.put("severe_stall_count", value.longValue());
		}
		// Written only when the step is set and either start or the step itself is above zero; for
		// example, start 0 with step 0 omits it, while start 3 with step 0 writes 0.
		if ((value = countInfo.step) != null && (countInfo.start > 0 || value > 0)){
			probe.put("max_response_delay_ms", value.longValue());
		}
		root.put("probe", probe);
	}

	public final void putTasks(JSONObject root, List<MetricsSummary> summaries, AnrMonitorConfig config, boolean compact) throws JSONException
	{
		// Detail depends on taskMetricLevel, so a null config still gets full per-pool detail.
		boolean detailFull = isFullOrNull(config);
		JSONObject byPool = new JSONObject();
		if (summaries != null){
			for(MetricsSummary summary : summaries){
				// Null summaries and blank keys are skipped, and a repeated key replaces the
				// earlier pool, because JSONObject.put overwrites.
				if (summary != null && !isBlank(summary.key)){
					byPool.put(summary.key, taskPoolToJson(summary, detailFull, compact));
				}
			}
		}
		// tasks.by_pool is always written, and it is empty when summaries is null.
		JSONObject tasks = new JSONObject();
		tasks.put("by_pool", byPool);
		root.put("tasks", tasks);
	}

	public final JSONObject taskPoolToJson(MetricsSummary summary, boolean detailFull, boolean compact) throws JSONException
	{
		JSONObject pool = new JSONObject();
		pool.put("active_count", summary.openCount);
		pool.put("pool_size", summary.closeCount);
		// Compact and full output map different fields onto reject_count and fallback_count.
		// Compact uses maxPlacementLoads and maxSourceRequests plus queue_capacity, while full
		// uses uniqueFills and totalFills plus queue_length.
		if (compact){
			pool.put("queue_capacity", summary.lastState);
			pool.put("reject_count", summary.maxPlacementLoads);
			pool.put("fallback_count", summary.maxSourceRequests);
		}else{
			pool.put("queue_length", summary.sourceCount);
			pool.put("reject_count", summary.uniqueFills);
			pool.put("fallback_count", summary.totalFills);
		}
		pool.put("max_executable_backlog", summary.priceSamples);
		pool.put("expired_backlog", summary.priceSum);
		if (detailFull){
			// bytesUsed is the divisor for the average, so zero skips both run-duration fields
			// rather than dividing by zero; for example, evictionCount 900 over bytesUsed 3 gives
			// 300.0.
			if (summary.bytesUsed > 0){
				pool.put("max_run_duration_ms", summary.skipCount);
				pool.put("avg_run_duration_ms", (double) summary.evictionCount * 1.0D / (double) summary.bytesUsed);
			}
			// Current values (oldest_wait_ms and longest_running_ms) appear only in compact
			// output, while max_oldest_wait_ms appears only in full output.
			if (compact && summary.loadActive){
				pool.put("oldest_wait_ms", summary.lastLoadTime);
			}
			if (!compact && summary.loadSamples > 0){
				pool.put("max_oldest_wait_ms", summary.peakLoadTime);
			}
			if (compact && summary.hasDuration){
				pool.put("longest_running_ms", summary.lastDuration);
				if (summary.lastTag.length() > 0){
					pool.put("longest_running_worker_id", summary.lastTag);
				}
			}
			// Written when the duration is positive or a worker id was recorded, so a recorded id
			// with zero duration still produces 0 ms.
			if (summary.maxDuration > 0 || summary.maxTag.length() > 0){
				pool.put("max_longest_running_ms", summary.maxDuration);
				if (summary.maxTag.length() > 0){
					pool.put("max_longest_running_worker_id", summary.maxTag);
				}
			}
			// The backlog delta and growth duration are written whenever detail is full, even when
			// they are zero.
			pool.put("executable_backlog_net_delta", summary.loadSpan);
			pool.put("executable_backlog_growth_duration_ms", summary.maxStallMs);
		}
		return pool;
	}

	public final void putResource(JSONObject root, MetricsReport.SubsystemSettings summary) throws JSONException
	{
		if (summary == null){
			return;
		}
		JSONObject resource = new JSONObject();

		// Each sub-object is written, possibly empty, whenever its source is non-null; its value
		// also needs a positive sample count.
		if (summary.moments != null){
			JSONObject cpu = new JSONObject();
			MetricsReport.Moments priceInfo;
			if ((priceInfo = summary.moments).count > 0){
				putDoubleIfFinite(cpu, "max_percent", priceInfo.skew);
			}
			resource.put("cpu", cpu);
		}

		if (summary.statistics != null){
			JSONObject javaHeap = new JSONObject();
			MetricsReport.Statistics bidInfo;
			if ((bidInfo = summary.statistics).samples > 0){
				putDoubleIfFinite(javaHeap, "max_usage_percent", bidInfo.stdDev);
			}
			resource.put("java_heap", javaHeap);
		}

		if (summary.counters != null){
			JSONObject systemMemory = new JSONObject();
			MetricsReport.Counters fillInfo;
			if ((fillInfo = summary.counters).hits > 0){
				Long value;
				// Each of the four memory values is optional, and only the non-null ones are
				// written.
				if ((value = fillInfo.errors) != null){
					systemMemory.put("avg_avail_bytes", value.longValue());
				}
				if ((value = summary.counters.retries) != null){
					systemMemory.put("min_avail_bytes", value.longValue());
				}
				if ((value = summary.counters.drops) != null){
					systemMemory.put("low_memory_count", value.longValue());
				}
				if ((value = summary.counters.skips) != null){
					systemMemory.put("low_memory_duration_ms", value.longValue());
				}
			}
			resource.put("system_memory", systemMemory);
		}

		root.put("resource", resource);
	}

	public final void putCallbackDetail(JSONObject root, MetricsReport.Quota windowInfo, boolean includeByType) throws JSONException
	{
		if (windowInfo == null){
			return;
		}
		JSONObject callback = new JSONObject();
		callback.put("slow_threshold_ms", windowInfo.limit);
		putCallbackStats(callback, windowInfo.metric);

		// by_type needs a true includeByType and a non-empty metrics map. Entries with a blank key
		// or a null metric are skipped, and by_type is left out when none remain.
		if (includeByType && !windowInfo.metrics.isEmpty()){
			JSONObject byType = new JSONObject();
			for(Map.Entry<String, MetricsReport.Metric> entry : windowInfo.metrics.entrySet()){
				if (!isBlank(entry.getKey()) && entry.getValue() != null){
					JSONObject item = new JSONObject();
					putCallbackStats(item, entry.getValue());
					byType.put(entry.getKey(), item);
				}
			}
			if (byType.length() > 0){
				callback.put("by_type", byType);
			}
		}

		root.put("callback", callback);
	}

	public final void putCallbackSummary(JSONObject root, MetricsReport.Quota windowInfo) throws JSONException
	{
		// Unlike putCallbackDetail, a null quota still writes an empty callback object; only the
		// maximum duration is kept, and only when count is positive.
		JSONObject callback = new JSONObject();
		MetricsReport.Metric metric;
		if (windowInfo != null && (metric = windowInfo.metric) != null && metric.count > 0){
			putDoubleIfFinite(callback, "max_duration_ms", metric.deviation);
		}
		root.put("callback", callback);
	}

	public final void putCallbackStats(JSONObject root, MetricsReport.Metric metric) throws JSONException
	{
		if (metric == null){
			return;
		}
		root.put("count", metric.count);
		root.put("slow_count", metric.total);
		// Average and maximum are left out at zero count, while count and slow_count are still
		// written.
		if (metric.count > 0){
			putDoubleIfFinite(root, "avg_duration_ms", metric.mean);
			putDoubleIfFinite(root, "max_duration_ms", metric.deviation);
		}
	}

	public final void putQuality(JSONObject root, MetricsReport.Timing timingInfo, boolean includeInflight) throws JSONException
	{
		JSONObject quality = new JSONObject();
		// Full output writes only overwritten_event_count, clamped at zero, so a negative period
		// or null timing gives 0. Summary output writes the six in-flight current and peak counts,
		// or leaves quality empty when timing or its dimensions are null.
		if (!includeInflight){
			long overwritten;
			if (timingInfo == null){
				overwritten = 0L;
			}else{
				overwritten = Math.max(0L, timingInfo.period);
			}
			quality.put("overwritten_event_count", overwritten);
		}else if (timingInfo != null && timingInfo.dimensions != null){
			MetricsReport.Dimensions dimensions = timingInfo.dimensions;
			quality.put("inflight_placement_load", dimensions.width);
			quality.put("inflight_placement_load_peak", dimensions.height);
			quality.put("inflight_bidding", dimensions.depth);
			quality.put("inflight_bidding_peak", dimensions.left);
			quality.put("inflight_ad_source", dimensions.top);
			quality.put("inflight_ad_source_peak", dimensions.right);
		}
		root.put("quality", quality);
	}

	public final void putHistory(JSONObject root, MetricsReport.Aggregate aggregate, List<MetricsSummary> summaries, AnrMonitorConfig config) throws JSONException
	{
		JSONObject history = new JSONObject();

		JSONArray businessEvents = new JSONArray();
		List<BusinessEvent> events;
		if (aggregate != null && (events = aggregate.buckets) != null){
			BusinessEvent latest = null;
			for(BusinessEvent event : events){
				// Keeps the event with the largest endTime among those whose hasValue() is false;
				// with >=, a tie goes to the later one in the list, and at most one event is
				// emitted.
				if (event != null && !event.hasValue() && (latest == null || event.endTime >= latest.endTime)){
					latest = event;
				}
			}
			if (latest != null){
				businessEvents.put(eventToJson(latest));
			}
		}
		history.put("business_events", businessEvents);

		JSONObject probe = new JSONObject();
		List<BusinessEvent> event;
		if (aggregate != null && (event = aggregate.extra) != null && !event.isEmpty()){
			// Only the last extra entry decides severity. A null entry, or a critical that is not
			// TRUE, gives false, and a null or empty list leaves probe empty.
			BusinessEvent latest = event.get(event.size() - 1);
			probe.put("severe", latest != null && Boolean.TRUE.equals(latest.critical));
		}
		history.put("probe", probe);

		// The compact pool form is nested under history here, not under root.
		putTasks(history, summaries, config, true);
		root.put("history", history);
	}

	public final JSONObject eventToJson(BusinessEvent event) throws JSONException
	{
		JSONObject item = new JSONObject();
		putIfNotBlank(item, "event_type", event.name);
		item.put("time_ms", event.startTime);
		item.put("uptime_ms", event.endTime);
		putIfNotBlank(item, "placement_id", event.category);
		putIfNotBlank(item, "format", event.source);
		putIfNotBlank(item, "show_id", event.detail);

		Integer networkFirmId;
		// The integer code is written as a string, so 12 becomes "12".
		if ((networkFirmId = event.code) != null){
			putIfNotBlank(item, "network_firm_id", String.valueOf(networkFirmId));
		}

		Map<String, Object> extras;
		if ((extras = event.extras) != null && !extras.isEmpty()){
			for(Map.Entry<String, Object> entry : event.extras.entrySet()){
				Object value;
				if ((value = entry.getValue()) == null){
					continue;
				}
				// Only number, boolean and string extras are copied under their own keys, so a key
				// matching a fixed field such as time_ms replaces it; nulls and other types are
				// dropped.
				if (value instanceof Number || value instanceof Boolean || value instanceof String){
					item.put(entry.getKey(), value);
				}
			}
		}
		return item;
	}
}
