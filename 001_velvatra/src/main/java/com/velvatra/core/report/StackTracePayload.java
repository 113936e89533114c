package com.velvatra.core.report;

import com.velvatra.core.load.SdkManager;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.velvatra.core.http.ReportParams;
import com.velvatra.core.device.MemoryInfo;
import com.velvatra.core.util.Base64Codec;
import com.velvatra.core.util.DeviceInfo;
import com.velvatra.core.util.Md5Util;

/**
 * Payload for Stack trace.
 */
public class StackTracePayload extends Payload {

    public final String tag = getClass().getSimpleName();
    public List<String> stacks;
    public int stackCount;
    public long sdkTime;

    /**
     * Creates a payload for the given stack traces.
     */
    public StackTracePayload(List<String> stacks, long sdkTime) {
        this.stacks = stacks;
        // Read once here, so later changes to the list do not update the count; a null list throws
        // at this line.
        this.stackCount = stacks.size();
        this.sdkTime = sdkTime;
    }

    public int getStackCount() {
        return stackCount;
    }

    @Override
    public int getType() {
        return TYPE_STACK;
    }

    @Override
    public int getLevel() {
        return PRIORITY_HIGH;
    }

    @Override
    public byte[] getBody() {
        return gzip(buildPayload());
    }

    @Override
    public boolean isGzip() {
        return true;
    }

    @Override
    public void onResult(String taskInfo, String suc, String errCode, int sendType) {
    }

    @Override
    public int getFormat() {
        return 4;
    }

    /**
     * Returns JSON with common, data, api_ver and sign. An exception while building stops later
     * fields from being added and returns whatever was put so far.
     */
    public final String buildPayload() {
        JSONObject dParam = ReportParams.buildDeviceParams(getFormat());
        JSONObject uParam = ReportParams.buildUserParams(getFormat());
        if (dParam != null) {
            try {
                dParam.put("app_id", SdkManager.getInstance().getAppId());
                dParam.put("nw_ver", DeviceInfo.getNetworkVersion().toString());

                // Device and user parameters are merged into one object; a key present in both
                // ends up with the user value, since put overwrites.
                Iterator<String> iterator = uParam.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    dParam.put(key, uParam.opt(key));
                }

                Map<String, Object> customMap = SdkManager.getInstance().getCustomMap();
                // Has its own catch, so a failure here keeps the fields already added and still
                // lets the rpid, rate and message fields below be written. Null values are skipped,
                // the rest are stored as strings, and an empty map adds no "custom" key.
                try {
                    if (customMap != null && customMap.size() > 0) {
                        JSONObject custom = new JSONObject();
                        Set<String> keySet = customMap.keySet();
                        for (String key : keySet) {
                            Object value = customMap.get(key);
                            if (value != null) {
                                custom.put(key, value.toString());
                            }
                        }
                        dParam.put("custom", custom);
                    }
                } catch (Throwable t) {
                    // ignore
                }

                String tk_da_type = "tcp_tk_da_type";
                // The strategy's rpid and rate, as the socket tasks send them. The message comes
                // from setError and stays null until it is called; org.json drops a key that is put
                // with a null value.
                dParam.put(tk_da_type, this.rpid);

                dParam.put("tcp_rate", this.rate);
                dParam.put("sample_rate", this.message);

            } catch (Exception e) {
                // ignore
            }
        }

        JSONObject params = new JSONObject();
        String common = Base64Codec.encodeBase64String(dParam.toString());
        String data = "";
        String apiVer = "1.0";

        try {
            JSONArray array = new JSONArray();
            // A null or empty list still produces data, the Base64 of "[]".
            if (stacks != null && !stacks.isEmpty()) {
                for (String stackDetail : stacks) {
                    {
                        // One entry per stack; every entry repeats the same sdkTime, and the cpu,
                        // mem and stack parts are stored as JSON strings, not nested objects.
                        JSONObject temp = new JSONObject();
                        JSONObject stackJa = new JSONObject();
                        System.currentTimeMillis();

                        JSONObject cpuJa = new JSONObject();
                        cpuJa.put("cpu_info_s", DeviceInfo.getCpuInfo());
                        cpuJa.put("cpu_core_c", MemoryInfo.getInstance().getCpuCoreCount());

                        JSONObject memJa = new JSONObject();
                        memJa.put("mem_t_s", MemoryInfo.getInstance().getTotalMemory());

                        stackJa.put("stack_s", stackDetail);

                        temp.put("sdk_time", this.sdkTime);
                        temp.put("sdk_start_time", SdkManager.getInstance().getSdkStartTime());
                        temp.put("cpu_d", cpuJa.toString());
                        temp.put("mem_d", memJa.toString());
                        temp.put("stack_d", stackJa.toString());
                        array.put(temp);
                    }
                }
            }

            data = Base64Codec.encodeBase64String(array.toString());
            String key = SdkManager.getInstance().getAppKey();
            // Sign is md5 of the app key followed by "api_ver=1.0&common=<common>&data=<data>".
            // The receiver must rebuild this exact string, so the field order and both Base64
            // values must stay unchanged.
            String value = "api_ver" + "=" + apiVer + "&" +
                    "common" + "=" + common + "&" +
                    "data" + "=" + data;
            // signature over the app key followed by the query-style parameter string
            String sign = Md5Util.md5(key + value);
            params.put("common", common);
            params.put("data", data);
            params.put("api_ver", apiVer);
            params.put("sign", sign);
        } catch (Exception e) {
            // nothing to do
        }

        return params.toString();
    }
}
