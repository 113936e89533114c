/*
 * Defines the JSON key names for the common request parameters and builds the parameter objects
 * sent with requests. buildDeviceParams gathers app, device, channel, consent and remote-config
 * values, and buildUserParams gathers identifiers, install source, custom-map values and memory
 * figures, calling fillMsType and fillDeviceSet along the way. Both read their state from the
 * SdkManager singleton and catch any Throwable raised while filling, returning the object as far
 * as it got. fillMsType keeps its result in a static field that later calls reuse.
 * buildDefaultParams and mapToJson turn the caller-supplied custom map into string values.
 */
package com.velvatra.core.http;

import android.content.Context;
import android.text.TextUtils;

import com.velvatra.core.api.MCDevPrivacyConfig;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.core.defaults.CompositeHandler;
import com.velvatra.core.defaults.ConsentManager;
import com.velvatra.core.defaults.DefaultConfig;
import com.velvatra.core.device.MemoryInfo;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.mediation.MediationUtilsFacade;
import com.velvatra.core.strategy.AppStrategyManager;
import com.velvatra.core.strategy.RemoteConfig;
import com.velvatra.core.strategy.TcpConfig;
import com.velvatra.core.util.AdPriceCalculator;
import com.velvatra.core.util.DeviceInfo;
import com.velvatra.core.util.VpnDetector;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keys and builders for the common request parameters.
 */
public class ReportParams {

    public static final String PLATFORM = "platform";

    /**
     * Os version name
     */
    public static final String OS_VERSION_NAME = "os_vn";

    /**
     * Os version code
     */
    public static final String OS_VERSION_CODE = "os_vc";

    public static final String PACKAGE_NAME = "package_name";

    /**
     * App version name
     */
    public static final String APP_VERSION_NAME = "app_vn";

    /**
     * App version code
     */
    public static final String APP_VERSION_CODE = "app_vc";

    public static final String BRAND = "brand";

    public static final String MODEL = "model";

    public static final String SCREEN = "screen";

    public static final String NETWORK_TYPE = "network_type";

    public static final String MNC = "mnc";

    public static final String MCC = "mcc";

    public static final String LANGUAGE = "language";

    public static final String TIMEZONE = "timezone";

    /**
     * Sdk version
     */
    public static final String SDK_VERSION = "sdk_ver";

    public static final String GP_VERSION = "gp_ver";

    public static final String NW_VERSION = "nw_ver";

    /**
     * User agent
     */
    public static final String USER_AGENT = "ua";

    /**
     * Orientation
     */
    public static final String ORIENTATION = "orient";

    public static final String SYSTEM = "system";

    public static final String OAID = "oaid";

    public static final String ANDROID_ID = "android_id";

    public static final String GAID = "gaid";

    public static final String CHANNEL = "channel";

    public static final String SUB_CHANNEL = "sub_channel";

    public static final String UPID = "upid";

    public static final String PS_ID = "ps_id";

    public static final String IT_SRC = "it_src";

    public static final String LAT = "lat";

    public static final String LON = "lon";

    public static final String INST_WX = "inst_wx";

    public static final String MINI_SDK = "mini_sdk";

    public static final String MS_TYPE = "ms_type";

    public static final String DEVICE_SET = "device_set";

    public static final String GDPR_CS = "gdpr_cs";

    public static final String APP_AB_IDS = "app_ab_ids";

    public static final String APP_SLICE_IDS = "app_slice_ids";

    public static final String M_A_C = "m_a_c";

    /**
     * Send channel from switch
     */
    public static final String SEND_CHANNEL_FROM_SW = "send_channel_from_sw";

    public static final String DOMAIN = "domain";

    public static final String CHANNEL_FROM = "channel_from";

    public static final String FIRST_INIT_TIME = "first_init_time";
    public static final String DAYS_FROM_FIRST_INIT = "days_from_first_init";

    public static final String CS_CL = "cs_cl";

    public static final String IS_OFM = "is_ofm";

    public static final String APP_ID = "app_id";

    public static final String API_VER = "api_ver";

    public static final String CUSTOM = "custom";

    public static final String DATA = "data";

    public static final String TCP_TK_DA_TYPE = "tcp_tk_da_type";

    public static final String OFL = "ofl";

    public static final String TCP_RATE = "tcp_rate";

    public static final String SAMPLE_RATE = "sample_rate";

    public static final String P = "p";

    public static final String P2 = "p2";

    public static final String SIGN = "sign";

    public static final String COMMON = "common";

    /**
     * ms type values: 1, 2, 3
     */
    public static final int MS_TYPE_ONE = 1;
    /**
     * Set by fillMsType when a VPN is active but the price check is not supported.
     */
    public static final int MS_TYPE_TWO = 2;
    /**
     * Set by fillMsType when both the price check and the VPN check are true.
     */
    public static final int MS_TYPE_THREE = 3;


    public static final String AREA_TYPE = "area_type";
    public static final String SP_HTTP = "sp_http";
    public static final String OS_FW = "os_fw";
    public static final String IS_TEST = "is_test";
    public static final String USER_NUM = "user_num";
    public static final String CP_DEVICE_ID = "cp_device_id";
    public static final String CP_PL_ID = "cp_pl_id";

    /**
     * cached ms type, -1 until computed
     */
    public static int cachedMsType = -1;
    public static int cachedFlag = -1;

    public static final String AL_IT_APIL = "al_it_apil";

    public static final String WX_DATA = "wx_data";

    public static final String CACHED_A = "cached";
    public static final String CACHED_B = "cached";

    public static final String N_CACHE = "n_cache";

    public static final String GET_1ST_RL = "get_1st_rl";

    public static final String VALUE_D = "value_d";

    public static final String PL_TYPE = "pl_type";


    /**********************************amazon start **********************************/
    public static final String AMAZON_ID = "amazon_id";
    public static final String AMAZON_LAT = "amazon_lat";
    /**********************************amazon end**********************************/

    public static final String T_MEM = "t_mem";
    public static final String C_NUM = "c_num";
    public static final String T_STORE = "t_store";

    public static final String CPU = "cpu";
    public static final String ISROOT = "isroot";
    public static final String ISAGENT = "isagent";
    public static final String IS_SIM = "is_sim";
    public static final String IS_MUL = "is_mul";
    public static final String IS_VPN = "is_vpn";
    public static final String IS_CHARGE = "is_charge";
    public static final String BATTERY = "battery";
    public static final String HTTP_ABLE = "http_able";

    /******************* build data start ***********************/
    public static final String BLD_TYPE = "bld_type";

    public static final String BLD_TAGS = "bld_tags";

    public static final String BLD_USER = "bld_user";

    public static final String BLD_RADIO = "bld_radio";

    public static final String BLD_BOOTLOADER = "bld_bootloader";

    public static final String BLD_HARDWARE = "bld_hardware";

    public static final String BLD_HOST = "bld_host";

    public static final String BLD_CODENAME = "bld_codename";

    public static final String BLD_INCREMENTAL = "bld_incremental";

    public static final String BLD_SERIAL = "bld_serial";

    public static final String BLD_DISPLAY = "bld_display";

    public static final String BLD_VERSION_CODES = "bld_version_codes";

    public static final String BLD_BOARD = "bld_board";

    /******************* build data end ***********************/
    public static final String IS_S = "is_s";
    public static final String M_DATA = "m_data";
    public static final String SDK_EXT = "sdk_ext";
    public static final String PIL_S_FU = "pil_s_fu";
    public static final String AL_IT_APIL_T = "al_it_apil_t";
    public static final String DEMAND_IDS = "demand_ids";
    public static final String PL_ID = "pl_id";
    public static final String SESSION_ID = "session_id";
    public static final String DEBUG_KEY = "debug_key";
    public static final String WF = "wf";

    public static final String SDK_TIME = "sdk_time";

    public static final String SDK_START_TIME = "sdk_start_time";

    public static final String CPU_D = "cpu_d";
    public static final String MEM_D = "mem_d";
    public static final String STACK_D = "stack_d";

    public static final String STACK_S = "stack_s";
    /**
     * cpu info
     */
    public static final String CPU_INFO_S = "cpu_info_s";
    /**
     * cpu core count
     */
    public static final String CPU_CORE_C = "cpu_core_c";
    /**
     * Memory total size
     */
    public static final String MEM_T_S = "mem_t_s";

    public static final String ANR_NUM = "anr_num";

    /**
     * dynamic score
     */
    public static final String DYN_SCORE = "dyn_score";

    /**
     * static score
     */
    public static final String STATIC_SCORE = "static_score";

    /**
     * Build device params.(platform,os version code,os version name, package name, etc.)
     *
     * @param type the request type
     * @return Json object
     */
    public static JSONObject buildDeviceParams(int type) {
        // Runs before any DeviceInfo getter below and outside the try block, so an exception here
        // reaches the caller instead of being caught.
        DeviceInfo.init(SdkManager.getInstance().getContext());
        JSONObject params = new JSONObject();
        Context context = SdkManager.getInstance().getContext();
        // Any Throwable from a getter or put jumps to the catch at the end, so every later key is
        // skipped and the partly filled object is still returned.
        try {
            params.put(PLATFORM, 1);
            params.put(CHANNEL_FROM, -2);
            params.put(OS_VERSION_NAME, DeviceInfo.getOsVersionName());
            params.put(OS_VERSION_CODE, DeviceInfo.getOsVersionCode());
            params.put(PACKAGE_NAME, DeviceInfo.getPackageName(context));
            params.put(APP_VERSION_NAME, DeviceInfo.getAppVersionName(context));
            params.put(APP_VERSION_CODE, DeviceInfo.getAppVersionCode(context));
            params.put(BRAND, DeviceInfo.getBrand());
            params.put(MODEL, DeviceInfo.getModel());
            params.put(SCREEN, DeviceInfo.getScreen(context));
            params.put(NETWORK_TYPE, DeviceInfo.getNetworkType(context));
            params.put(MNC, DeviceInfo.getMnc(context));
            params.put(MCC, DeviceInfo.getMcc(context));
            params.put(LANGUAGE, DeviceInfo.getLanguage(context));
            params.put(TIMEZONE, DeviceInfo.getTimeZone());
            params.put(SDK_VERSION, VELVATRA.getSDKVersionName());
            params.put(GP_VERSION, DeviceInfo.getGpVersion(context));
            params.put(USER_AGENT, DeviceInfo.getUserAgent());
            params.put(ORIENTATION, DeviceInfo.getOrientation(context));
            params.put(SYSTEM, 1);

            // Channel and sub-channel are added only when non-empty, so an unset channel leaves
            // the key absent rather than empty.
            if (!TextUtils.isEmpty(SdkManager.getInstance().getChannel())) {
                params.put(CHANNEL, SdkManager.getInstance().getChannel());
            }
            if (!TextUtils.isEmpty(SdkManager.getInstance().getSubChannel())) {
                params.put(SUB_CHANNEL, SdkManager.getInstance().getSubChannel());
            }

            final ConsentManager consentManager = ConsentManager.getInstance(context);
            boolean isAuthorizedByTracking = consentManager.isTrackingAllowed();
            // UPID is written in both branches; without tracking consent it is an empty string, so
            // the key is still present.
            if (isAuthorizedByTracking) {
                String upid = SdkManager.getInstance().getUpid();
                params.put(UPID, upid);
            } else {
                String upid = "";
                params.put(UPID, upid);
            }

            // Remote config is looked up by the current app id; when none is stored, the AB,
            // slice, advanced-config, switch and domain keys are all left out.
            final RemoteConfig remoteConfig = AppStrategyManager.getInstance(context).getAppStrategyByAppId(SdkManager.getInstance().getAppId());
            if (null != remoteConfig) {
                //abtest and slice
                String appAbIds = TextUtils.isEmpty(remoteConfig.getAppAbIds()) ? "" : remoteConfig.getAppAbIds();
                // A null or empty AB id string, and likewise the slice ids below, is sent as an
                // empty string rather than dropped.
                params.put(APP_AB_IDS, appAbIds);

                String appSliceIds = !TextUtils.isEmpty(remoteConfig.getAppSliceIds()) ? remoteConfig.getAppSliceIds() : "";
                params.put(APP_SLICE_IDS, appSliceIds);

                JSONObject advancedConfigInRemoteMap = remoteConfig.getAdvancedConfig();
                if (null != advancedConfigInRemoteMap) {
                    // The advanced config is nested as a whole JSON object, not flattened, and
                    // only when the remote config has one.
                    params.put(M_A_C, advancedConfigInRemoteMap);
                }

                //send channel from when switch on.
                int sendChannelFromSwitch = remoteConfig.getSendChannelFromSwitch();
                // Only a positive switch value is sent; zero or a negative value leaves the key
                // out.
                if (sendChannelFromSwitch > 0) {
                    params.put(SEND_CHANNEL_FROM_SW, sendChannelFromSwitch);
                }

                TcpConfig tcpCfg = remoteConfig.getTcpCfg();

                String tcpAddr;
                // The assignment inside the condition reads the address once; the host part is
                // sent only when the address splits on ':' into more than one piece, e.g.
                // "host:443" gives DOMAIN "host", while "host" alone adds nothing.
                if (tcpCfg != null && !TextUtils.isEmpty(tcpAddr = tcpCfg.getTcpAddr())) {
                    String[] tmpArray = tcpAddr.split(":");
                    if (tmpArray.length > 1) {
                        params.put(DOMAIN, tmpArray[0]);
                    }
                }

            }

            // These five values are written on every call, whatever the remote config holds.
            params.put(FIRST_INIT_TIME, SdkManager.getInstance().getFirstInitTime());
            params.put(DAYS_FROM_FIRST_INIT, SdkManager.getInstance().getDaysFromFirstInit());
            params.put(ANR_NUM, SdkManager.getInstance().getAnrNum());
            params.put(DYN_SCORE, SdkManager.getInstance().getDynamicScore());
            params.put(STATIC_SCORE, SdkManager.getInstance().getStaticScore());

            StringBuilder gdpr = new StringBuilder();
            // Joins the GDPR flag and the consent status with no separator, e.g. flag 1 and status
            // 0 give "10"; the empty appends add nothing.
            gdpr.append(SdkManager.getInstance().getGdprFlag()).append("")
                    .append(ConsentManager.getInstance(context).getConsentStatus()).append("");
            params.put(GDPR_CS, gdpr.toString());

            //OS firmware
            String osFW = DeviceInfo.osFirmware;
            // The firmware value must parse as an int; an empty value leaves the key out, while a
            // non-numeric one throws NumberFormatException, the outer catch ends filling, and the
            // root, CPU, agent and performance keys are then missing.
            if (!TextUtils.isEmpty(osFW)) {
                params.put(OS_FW, Integer.parseInt(osFW));
            }

            //root check
            String isRoot = DeviceInfo.getRootFlag();
            // Same rule as firmware: empty skips the key, a non-numeric value ends the fill.
            if (!TextUtils.isEmpty(isRoot)) {
                params.put(ISROOT, Integer.parseInt(isRoot));
            }

            //cpu check
            params.put(CPU, DeviceInfo.getCpu());

            //isagent
            String isAgent = DeviceInfo.getAgentFlag(context);
            // Same integer rule again; this is the last parse before the performance data.
            if (!TextUtils.isEmpty(isAgent)) {
                params.put(ISAGENT, Integer.parseInt(isAgent));
            }

            // Performance entries are put last, so an entry whose key matches an earlier one
            // replaces that value.
            Map<String, Object> advData = MediationUtilsFacade.getInstance().getStaticPerformanceData(context);
            if (advData != null) {
                for (Map.Entry<String, Object> entry : advData.entrySet()) {
                    params.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (Throwable ignored) {

        }
        return params;
    }

    /**
     * Build user params.(device os etc.)
     *
     * @param type the request type
     * @return Json object
     */
    public static JSONObject buildUserParams(int type) {
        Context context = SdkManager.getInstance().getContext();
        JSONObject params = new JSONObject();
        // As in buildDeviceParams, a Throwable ends filling and the object is returned with what
        // was put so far.
        try {
            DefaultConfig.AreaInfo areaInfo = null;
            params.put(ANDROID_ID, DeviceInfo.getAndroidId(context));

            params.put(GAID, DeviceInfo.getGaid());

            CompositeHandler compositeHandlerReportParams = SdkManager.getInstance().getCompositeHandler();
            if (null != compositeHandlerReportParams) {
                // Runs after ANDROID_ID and GAID are put, so a handler writing those keys replaces
                // them, while keys put further down replace anything the handler wrote under the
                // same name.
                compositeHandlerReportParams.fillRequestData(params, type);
            }

            // is_cn_sdk is sent as the string "1" or "0", not as a number.
            if (SdkManager.getInstance().isCnSdk()) {
                //CN SDK
                params.put("is_cn_sdk", "1");
            } else {
                params.put("is_cn_sdk", "0");
            }

            String itSrc = DeviceInfo.getInstallSource(context);
            // A null or empty install source is sent as an empty string.
            params.put(IT_SRC, TextUtils.isEmpty(itSrc) ? "" : itSrc);

            params.put(AREA_TYPE, areaInfo != null ? areaInfo.areaType : "");

            // Both helpers declare throws Exception; an exception from either is caught by the
            // surrounding catch and skips every key after it.
            fillMsType(context, params);
            fillDeviceSet(params);

            // Add user number
            Map<String, Object> map = SdkManager.getInstance().getCustomMap();
            // Each custom-map lookup has its own try, so a null map or a user_number that is not a
            // long, e.g. "abc", skips only that key and filling continues.
            try {
                Object userNumberObj = map.get("user_number");
                if (userNumberObj != null) {
                    // The value is parsed from its string form, so an Integer 42 and the string
                    // "42" both become the long 42.
                    params.put(USER_NUM, Long.parseLong(userNumberObj.toString()));
                }
            } catch (Throwable ignored) {
            }

            try {
                Object deviceIdObj = map.get("user_device_id");
                if (deviceIdObj != null) {
                    params.put(CP_DEVICE_ID, deviceIdObj.toString());
                }
            } catch (Throwable ignored) {
            }

            //amazon parameters
            String amazonId = DeviceInfo.getAmazonId();
            // The Amazon id is sent only when non-empty.
            if (!TextUtils.isEmpty(amazonId)) {
                params.put(AMAZON_ID, amazonId);
            }

            int amazonLatValue = DeviceInfo.getAmazonLat();
            // Only a positive value is sent, so 0 is never written.
            if (amazonLatValue > 0) {
                params.put(AMAZON_LAT, amazonLatValue);
            }

            //mem information
            if (MemoryInfo.getInstance().getTotalMemory() > 0) {
                // Total memory, and below it the core count and total storage, are sent only when
                // positive; each getter is called twice, once for the test and once for the value.
                params.put(T_MEM, MemoryInfo.getInstance().getTotalMemory());
            }

            if (MemoryInfo.getInstance().getCpuCoreCount() > 0) {
                params.put(C_NUM, MemoryInfo.getInstance().getCpuCoreCount());
            }

            if (MemoryInfo.getInstance().getTotalStorage() > 0) {
                params.put(T_STORE, MemoryInfo.getInstance().getTotalStorage());
            }
        } catch (Throwable ignored) {

        }

        return params;
    }

    /**
     * Writes MS_TYPE as 1 when AdPriceCalculator reports support, 2 when a VPN is active, 3 when
     * both, and writes nothing when neither holds. The result goes into cachedMsType, so the
     * detection calls run only while that field is -1 and later calls copy the cached value.
     */
    public static void fillMsType(Context context, JSONObject params) throws Exception {

        // reuse the cached value
        if (cachedMsType != -1) {
            // A cached 0 means neither condition held, so the method returns without adding the
            // key.
            if (cachedMsType > 0) {
                params.put(MS_TYPE, cachedMsType);
            }

            return;
        }

        int flag = 0;
        boolean available = AdPriceCalculator.isSupported(context);
        if (available) {
            flag = MS_TYPE_ONE;
        }

        final VpnDetector vpnDetector = VpnDetector.getInstance();
        boolean isVpn = vpnDetector.isVpnActive(context);
        if (isVpn) {
            flag = MS_TYPE_TWO;
        }

        // Checked after the two single cases so that both being true replaces the 2 set for the
        // VPN: supported and VPN gives 1, then 2, then 3.
        if (available && isVpn) {
            flag = MS_TYPE_THREE;
        }

        if (flag > 0) {
            params.put(MS_TYPE, flag);
        }

        // Cached even when 0, so a device with neither condition skips both detection calls on
        // later invocations.
        cachedMsType = flag;
    }

    /**
     * Writes DEVICE_SET as a nested object holding the developer-set GAID and OAID under set_gaid
     * and set_oaid. It returns without writing when there is no privacy config or no params
     * object; otherwise the key is always written, as an empty object when both values are empty.
     */
    public static void fillDeviceSet(JSONObject params) throws Exception {
        final MCDevPrivacyConfig mcDevPrivacyConfig = SdkManager.getInstance().getDevPrivacyConfig();
        if (null == mcDevPrivacyConfig || null == params) {
            return;
        }

        String devGaid = mcDevPrivacyConfig.getDevGaid();
        String devOaid = mcDevPrivacyConfig.getDevOaid();

        JSONObject devicePrivacies = new JSONObject();

        if (!TextUtils.isEmpty(devGaid)) {
            devicePrivacies.put("set_gaid", devGaid);
        }

        if (!TextUtils.isEmpty(devOaid)) {
            devicePrivacies.put("set_oaid", devOaid);
        }

        params.put(DEVICE_SET, devicePrivacies);
    }

    /**
     * Build default params Json object.(parameters passed manually by user)
     *
     * @return the Json object
     */
    public static JSONObject buildDefaultParams() {
        // Returns null when SdkManager has no custom map, since mapToJson returns null for a null
        // map.
        return mapToJson(SdkManager.getInstance().getCustomMap());
    }

    /**
     * Copies each non-null value as its toString form, e.g. an Integer 5 becomes "5", and skips
     * null values; a null map yields null rather than an empty object.
     */
    public static JSONObject mapToJson(Map<String, Object> map) {
        JSONObject res = null;
        if (map == null) {
            return res;
        }

        res = new JSONObject();
        // The outer try covers a failure of the iteration itself, returning whatever was copied
        // before it.
        try {
            Iterator<String> iterator = map.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object obj = map.get(key);
                if (obj != null) {
                    // The per-entry try means a failing toString or put skips only that entry.
                    try {
                        res.put(key, obj.toString());
                    } catch (Throwable ignored) {
                    }
                }
            }

        } catch (Throwable ignored) {

        }
        return res;
    }
}
