/*
 * Records where a playback report came from and whether playback ended and succeeded.
 */
package com.velvatra.core.tracking;

import org.json.JSONObject;

public class PlayStatus {
	public int from;
	public boolean status;
	public boolean playEnd;

	public static PlayStatus create(int f, boolean end, boolean success) {
		PlayStatus playStatus = new PlayStatus();
		playStatus.from = f;
		playStatus.playEnd = end;
		playStatus.status = success;
		return playStatus;
	}

	/**
	 * Booleans are encoded as 1 for true and 2 for false. Any put failure is swallowed, which
	 * leaves a partial object.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("from", from);
			json.put("is_playend", playEnd ? 1 : 2);
			json.put("status", status ? 1 : 2);
		} catch (Throwable throwable) {
		}
		return json;


	}
}
