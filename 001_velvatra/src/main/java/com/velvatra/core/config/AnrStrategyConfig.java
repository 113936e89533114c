/*
 * Holds one st block of dynamic ANR settings. fromJson fills every field from its JSON key with a
 * per-key default, and toJsonString writes the same keys back out. The defaults fit
 * AnrDynaResolver's checks: switches and modes default to 2, which the resolver accepts, and
 * timeouts default to 5000 ms, inside its accepted range. parallel_req_num, banner_refresh_t and
 * auto_req_sw default to 0, which the resolver treats as a request for the caller's default.
 * Getters and setters do no validation, so out-of-range values are only filtered when read through
 * the resolver.
 */
package com.velvatra.core.config;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ANR动态策略配置 (st)
 */
public class AnrStrategyConfig {

    public static final String NAME = "AnrDynaStrategyConfig";

    // =========================================================================
    // max_crf_sw
    // =========================================================================
    public int maxCrfSw;

    // =========================================================================
    // max_banner_ar_sw
    // =========================================================================
    public int maxBannerArSw;

    // =========================================================================
    // autoload_sw: AutoLoad开关
    // =========================================================================
    public int autoloadSw;

    // =========================================================================
    // cs_w_mode: CS写入模式
    // =========================================================================
    public int csWriteMode;

    // =========================================================================
    // cs_w_t: CS写入超时时间(ms)
    // =========================================================================
    public long csWriteTimeout;

    // =========================================================================
    // cs_l_mode: CS读取模式
    // =========================================================================
    public int csLoadMode;

    // =========================================================================
    // cs_l_t: CS读取超时时间(ms)
    // =========================================================================
    public int csLoadTimeout;

    // =========================================================================
    // parallel_req_num: 并行请求次数
    // =========================================================================
    public int parallelReqNum;

    // =========================================================================
    // banner_refresh_t: Banner刷新时间(ms)
    // =========================================================================
    public long bannerRefreshTime;

    // =========================================================================
    // auto_req_sw: 自动请求广告开关
    // =========================================================================
    public int autoReqSw;

    // =========================================================================
    // dis_req_firms: 禁止请求的广告商id数组
    // =========================================================================
    public int[] disabledReqFirms;

    // =========================================================================
    // fromJson
    // =========================================================================
    public static AnrStrategyConfig fromJson(JSONObject st) {
        // A null block gives null rather than a config filled with defaults.
        if (st == null) return null;

        AnrStrategyConfig c = new AnrStrategyConfig();
        // optInt also returns the default for a string that is not a number, so such a value
        // counts as a missing key; a numeric string such as "1" is parsed as 1.
        c.maxCrfSw = st.optInt("max_crf_sw", 2);
        c.maxBannerArSw = st.optInt("max_banner_ar_sw", 2);
        c.autoloadSw = st.optInt("autoload_sw", 2);
        c.csWriteMode = st.optInt("cs_w_mode", 2);
        // Timeouts and the refresh time are read as long, except cs_l_t, which is an int to match
        // its getter.
        c.csWriteTimeout = st.optLong("cs_w_t", 5000L);
        c.csLoadMode = st.optInt("cs_l_mode", 2);
        c.csLoadTimeout = st.optInt("cs_l_t", 5000);
        // For the resolver, 0 here means unset, not a real value of zero.
        c.parallelReqNum = st.optInt("parallel_req_num", 0);
        c.bannerRefreshTime = st.optLong("banner_refresh_t", 0L);
        c.autoReqSw = st.optInt("auto_req_sw", 0);

        // Parse dis_req_firms array
        JSONArray firms = st.optJSONArray("dis_req_firms");
        // An empty array stays null, the same as a missing key, so callers only need a null check.
        if (firms != null && firms.length() > 0) {
            c.disabledReqFirms = new int[firms.length()];
            for (int i = 0; i < firms.length(); i++) {
                // An entry that is not a number becomes 0, so [3, "x"] gives {3, 0}.
                c.disabledReqFirms[i] = firms.optInt(i);
            }
        }
        return c;
    }

    // =========================================================================
    // Getters and Setters
    // =========================================================================
    public int getMaxCrfSw() { return maxCrfSw; }
    /**
     * Setters store values without range checks; AnrDynaResolver filters them when they are read.
     */
    public void setMaxCrfSw(int maxCrfSw) { this.maxCrfSw = maxCrfSw; }

    public int getMaxBannerArSw() { return maxBannerArSw; }
    public void setMaxBannerArSw(int maxBannerArSw) { this.maxBannerArSw = maxBannerArSw; }

    public int getAutoloadSw() { return autoloadSw; }
    public void setAutoloadSw(int autoloadSw) { this.autoloadSw = autoloadSw; }

    public int getCsWriteMode() { return csWriteMode; }
    public void setCsWriteMode(int csWriteMode) { this.csWriteMode = csWriteMode; }

    public long getCsWriteTimeout() { return csWriteTimeout; }
    public void setCsWriteTimeout(long csWriteTimeout) { this.csWriteTimeout = csWriteTimeout; }

    public int getCsLoadMode() { return csLoadMode; }
    public void setCsLoadMode(int csLoadMode) { this.csLoadMode = csLoadMode; }

    public int getCsLoadTimeout() { return csLoadTimeout; }
    public void setCsLoadTimeout(int csLoadTimeout) { this.csLoadTimeout = csLoadTimeout; }

    public int getParallelReqNum() { return parallelReqNum; }
    public void setParallelReqNum(int parallelReqNum) { this.parallelReqNum = parallelReqNum; }

    public long getBannerRefreshTime() { return bannerRefreshTime; }
    public void setBannerRefreshTime(long bannerRefreshTime) { this.bannerRefreshTime = bannerRefreshTime; }

    public int getAutoReqSw() { return autoReqSw; }
    public void setAutoReqSw(int autoReqSw) { this.autoReqSw = autoReqSw; }

    public int[] getDisabledReqFirms() { return disabledReqFirms; }
    /**
     * Keeps the caller's array reference rather than a copy.
     */
    public void setDisabledReqFirms(int[] disabledReqFirms) { this.disabledReqFirms = disabledReqFirms; }

    // =========================================================================
    // toJsonString
    // =========================================================================
    public String toJsonString() {
        try {
            JSONObject json = new JSONObject();
            // Every scalar field is written, defaults included, so the output always carries all
            // ten scalar keys.
            json.put("max_crf_sw", maxCrfSw);
            json.put("max_banner_ar_sw", maxBannerArSw);
            json.put("autoload_sw", autoloadSw);
            json.put("cs_w_mode", csWriteMode);
            json.put("cs_w_t", csWriteTimeout);
            json.put("cs_l_mode", csLoadMode);
            json.put("cs_l_t", csLoadTimeout);
            json.put("parallel_req_num", parallelReqNum);
            json.put("banner_refresh_t", bannerRefreshTime);
            json.put("auto_req_sw", autoReqSw);

            // Null and empty arrays are both left out, and fromJson turns a missing key back into
            // null, so a round trip keeps the two equal.
            if (disabledReqFirms != null && disabledReqFirms.length > 0) {
                JSONArray firmsArray = new JSONArray();
                for (int firm : disabledReqFirms) {
                    firmsArray.put(firm);
                }
                json.put("dis_req_firms", firmsArray);
            }

            return json.toString();
        } catch (Exception e) {
            // A JSONException gives an empty string rather than partial JSON.
            return "";
        }
    }
}
