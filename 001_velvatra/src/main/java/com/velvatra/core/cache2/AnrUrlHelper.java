/*
 * Resolves the reporting endpoints for the current app. It looks up the app's RemoteConfig through
 * AppStrategyManager with the SDK's context and app id, and falls back to a DefaultConfig value
 * when the strategy or its field is missing. Each getter repeats the lookup on every call, so a
 * changed strategy is used from the next call on. getTargetUrl joins the stats address's scheme
 * and authority with the default target path. getAnrUrl appends a fixed path to the tk-h domain.
 */
package com.velvatra.core.cache2;

import android.text.TextUtils;

import com.velvatra.core.defaults.DefaultConfig;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.strategy.AppStrategyManager;
import com.velvatra.core.strategy.RemoteConfig;

import java.net.URL;

public class AnrUrlHelper {
    /**
     * volatile so the double-checked getInstance cannot publish a partly built instance.
     */
    public static volatile AnrUrlHelper sInstance;

    public static AnrUrlHelper getInstance() {
        if (sInstance == null) {
            synchronized (AnrUrlHelper.class) {
                if (sInstance == null) {
                    sInstance = new AnrUrlHelper();
                }
            }
        }
        return sInstance;
    }

    /**
     * Base url: the stats address from the app strategy, or the default value.
     */
    public String getBaseUrl() {
        String domain = DefaultConfig.Defaults.baseUrl;
        RemoteConfig config = AppStrategyManager.getInstance(SdkManager.getInstance().getContext()).getAppStrategyByAppId(SdkManager.getInstance().getAppId());
        // A missing strategy and an empty stats address both keep the default.
        if (config != null && !TextUtils.isEmpty(config.getStatsAddress())) {
            domain = config.getStatsAddress();
        }
        return domain;
    }

    /**
     * Target url: protocol and authority of the stats address joined with the default target path.
     */
    public String getTargetUrl() {
        String domain = DefaultConfig.Defaults.targetUrl;
        RemoteConfig config = AppStrategyManager.getInstance(SdkManager.getInstance().getContext()).getAppStrategyByAppId(SdkManager.getInstance().getAppId());
        if (config != null) {
            // buildUrl returns null for an empty or unparsable stats address, and the default
            // target url is kept in that case.
            String url = buildUrl(config.getStatsAddress(), domain);
            if (!TextUtils.isEmpty(url)) {
                domain = url;
            }
        }
        return domain;
    }

    /**
     * Region from the app strategy, empty when there is no strategy.
     */
    public String getRegion() {
        String region = "";
        RemoteConfig config = AppStrategyManager.getInstance(SdkManager.getInstance().getContext()).getAppStrategyByAppId(SdkManager.getInstance().getAppId());
        if (config != null) {
            // Returns the strategy's value as it is, without the emptiness check the other getters
            // apply.
            region = config.getRegion();
        }
        return region;
    }

    /**
     * ANR report url: the strategy's tk-h domain with the ANR path appended, or the default value.
     */
    public String getAnrUrl() {
        String domain = DefaultConfig.Defaults.anrUrl;
        RemoteConfig config = AppStrategyManager.getInstance(SdkManager.getInstance().getContext()).getAppStrategyByAppId(SdkManager.getInstance().getAppId());
        if (config != null) {
            String tkHDomain = config.getTkHDomain();
            if (!TextUtils.isEmpty(tkHDomain)) {
                // Returns at once, so the default ANR url is used only when there is no strategy
                // or the tk-h domain is empty.
                return appendAnrPath(tkHDomain);
            }
        }
        return domain;
    }

    /**
     * Tertiary url: the DA address from the app strategy, or the default value.
     */
    public String getTertiaryUrl() {
        String domain = DefaultConfig.Defaults.tertiaryUrl;
        RemoteConfig strategyAppIdInfo = AppStrategyManager.getInstance(SdkManager.getInstance().getContext()).getAppStrategyByAppId(SdkManager.getInstance().getAppId());
        if (strategyAppIdInfo != null) {
            String daAddress = strategyAppIdInfo.getDaAddress();
            if (!TextUtils.isEmpty(daAddress)) {
                domain = daAddress;
            }
        }
        return domain;
    }

    /**
     * Secondary url: the TK address from the app strategy, or the default value.
     */
    public String getSecondaryUrl() {
        String domain = DefaultConfig.Defaults.secondaryUrl;
        RemoteConfig strategyAppIdInfo = AppStrategyManager.getInstance(SdkManager.getInstance().getContext()).getAppStrategyByAppId(SdkManager.getInstance().getAppId());
        if (strategyAppIdInfo != null) {
            // orDefault applies the same empty-value fallback that getTertiaryUrl writes out
            // inline.
            domain = orDefault(strategyAppIdInfo.getTkAddress(), domain);
        }
        return domain;
    }

    public final String buildUrl(String baseUrl, String targetUrl) {
        if (TextUtils.isEmpty(baseUrl)){
            return null;
        }
        try {
            // Both strings must parse as URLs. A malformed or null targetUrl throws, ends in the
            // catch below and gives null.
            URL configBaseUrl = new URL(baseUrl);
            URL configTargetUrl = new URL(targetUrl);
            // Authority is the host plus any port and user info, so a base that has a scheme but
            // no host is rejected here.
            String authority = configBaseUrl.getAuthority();

            if (TextUtils.isEmpty(authority)) {
                return null;
            }
            String protocol = configBaseUrl.getProtocol();
            // Only the target's path is kept; its scheme, host, query and fragment are dropped, as
            // is everything after the authority in the base. Example: a base with scheme https,
            // host h and path /p, and a target with path /t, give scheme https, host h and path
            // /t.
            return protocol + "://" + authority + configTargetUrl.getPath();
        } catch (Throwable t) {
            return null;
        }

    }

    public final String appendAnrPath(String anrUrl) {
        // Any value starting with http, including https, is taken to have a scheme already;
        // anything else, such as a bare host, gets https added in front.
        if (anrUrl.startsWith("http")) {
            return anrUrl.concat("/v2/open/mmed_anr");
        }
        return "https://" + anrUrl + "/v2/open/mmed_anr";
    }

    public final String orDefault(String value, String defaultValue) {
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    public final String passThrough(String endpoint, String defaultValue) {
        return endpoint;
    }

    public final boolean isDebugMode() {
        return false;
    }
}
