/*
 * Base for reports that each serialize themselves to a JSONObject.
 */
package com.velvatra.core.tracking;

import org.json.JSONObject;

public abstract class ReportBase {

	public abstract JSONObject toJson();
}
