package com.velvatra.core.adconfig;

/**
 * One ad show as stored in the ecpm_show_record table: placement, format, revenue per impression
 * with its precision, the network firm and the show time.
 */
public class ShowRecord {

	public final String placementId;
	public final String formatId;
	public final double revenue;
	public final String precision;
	public final int networkFirmId;
	public final long showTime;

	public ShowRecord(String placementId, String formatId, double revenue, String precision,
			int networkFirmId, long showTime) {
		this.placementId = placementId;
		this.formatId = formatId;
		this.revenue = revenue;
		this.precision = precision;
		this.networkFirmId = networkFirmId;
		this.showTime = showTime;
	}

	public String getPlacementId() {
		return placementId;
	}

	public String getFormatId() {
		return formatId;
	}

	public double getRevenue() {
		return revenue;
	}

	public String getPrecision() {
		return precision;
	}

	public int getNetworkFirmId() {
		return networkFirmId;
	}

	public long getShowTime() {
		return showTime;
	}
}
