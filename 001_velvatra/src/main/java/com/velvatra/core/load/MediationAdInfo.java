/*
 * Builds and holds the revenue and placement details reported for one mediated ad. The main
 * constructor copies identifiers from the adapter's tracking info, the load info and the chosen ad
 * info, then runs computePrice followed by refreshRevenue, so the raw revenue field is settled
 * before the display and USD figures are derived from it. computePrice rewrites revenue only for
 * mediation id 4, taking the first positive source among server price, SDK API price, a micros
 * value in the extra map, an estimate and the unit's eCPM. For mediation id 1 with no positive
 * revenue, reflection over the ad info object tries to recover a figure, which refreshRevenue uses
 * in that case. setSdkApiPrice, and setServerPrice for a positive price, re-run the same two steps
 * through refresh.
 */
package com.velvatra.core.load;

import android.text.TextUtils;

import com.velvatra.core.api.IAdInfo;
import com.velvatra.core.api.MCAdConst;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCLoadInfo;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.api.MCNativeAd;
import com.velvatra.core.defaults.DefaultConfig;
import com.velvatra.core.tracking.AdTrackingInfo;
import com.velvatra.core.adconfig.AdUnitConfig;
import com.velvatra.core.util.FirmNames;
import com.velvatra.core.util.PriceConverter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MediationAdInfo implements MCAdInfo {
    /**
     * The ad info the fields were copied from. It may be null in the full constructor, in which
     * case the fields read from it keep their defaults and neither computePrice nor refreshRevenue
     * runs.
     */
    public IAdInfo adInfo;

    public MCMediationAdapter adapter;

    /**
     * -1 marks an id not taken from load info. computePrice and getStrategyPrice compare it
     * against 4, and the constructor compares it against 1.
     */
    public int mediationId = -1;
    public String mediationPlacementId = "";

    public String networkPlacementId = "";
    public int networkFirmId = -1;
    public String networkFirmName = "";

    public String mediationName = "";

    //network trans id
    public String networkTransId = "";

    public int biddingType = -1;
    public String mediationEncEcpmInfo = "";
    public int mediationSecretId = 0;
    public String revenuePrecision = "";
    public String currency = "";
    public String country = "";
    public String showId;
    public MCAdFormat format = null;
    public String scenarioId = "";
    public String placementId;

    public Map<String, Object> mediationExtraMap;
    //origin revenue string
    public String originJsonString = "";

    public MCNativeAd nativeAd;

    //revenue after parse
    public double parsedRevenue = 0;

    //SDK -API 回调的价格
    public double sdkApiPrice;

    //预估价格
    public double estimatePrice;

    //服务端价格
    public double serverPrice;

    //revenue before convert
    public double revenue;

    //display currency
    public String displayCurrency;

    //display revenue
    public double displayRevenue;

    //usd price
    public double usdRevenue;

    //请求信息
    public MCLoadInfo loadInfo;

    /**
     * Stays LOADED unless computePrice picks a source, which it does only for mediation id 4.
     */
    public MCAdConst.MCAdNetworkPriceType networkPriceType = MCAdConst.MCAdNetworkPriceType.LOADED;

    public Map<String, Object> loadExtraParameter;

    /** An info with only the format and placement, for a callback that has no filled ad. */
    public MediationAdInfo(MCAdFormat adFormat, String placementId) {
        // Every other field keeps its declared default here, so the revenue getters return 0 and
        // most numeric ids return -1.
        this.format = adFormat;
        this.placementId = placementId;
    }

    public MediationAdInfo(MCMediationAdapter adapter, MCLoadInfo loadInfo, IAdInfo adInfo, MCAdFormat format) {
        this(adapter, loadInfo, adInfo, format, null);
    }

    public MediationAdInfo(MCMediationAdapter adapter, MCLoadInfo loadInfo, IAdInfo usedAdInfo, MCAdFormat adFormat, MCNativeAd nativeAd) {
        this.adapter = adapter;

        //基本信息
        AdTrackingInfo info =  adapter.getTrackingInfo();
        // The adapter must be non-null because its tracking info is read first. The show id and
        // placement id come from there even when usedAdInfo is null.
        this.showId = info.getShowId();

        try {
            // Copies the tracking extra map into a new HashMap. If the copy throws, for example on
            // a null map, loadExtraParameter stays null and toString skips load_extra.
            loadExtraParameter = new HashMap<>(info.getExtraMap());
        }catch (Throwable e) {

        }
        //placement id
        placementId = info.getPlId();

        this.loadInfo = loadInfo;
        if (loadInfo != null) {
            //mediationId
            this.mediationId = loadInfo.getMediationId();
        }
        this.adInfo = usedAdInfo;
        if (usedAdInfo != null) {
            //维度信息
            // 网络广告位
            this.mediationPlacementId = usedAdInfo.getMediationPlacementId();
            // 渠道广告位
            this.networkPlacementId = usedAdInfo.getNetworkPlacementId();
            // 网络渠道id
            this.networkFirmId = usedAdInfo.getNetworkFirmId();

            // A positive firm id is looked up in FirmNames first. The name from the ad info is
            // used only when that lookup gives an empty result or the id is not positive.
            if(networkFirmId > 0) {
                networkFirmName = FirmNames.getFirmName(networkFirmId);
            }

            if (TextUtils.isEmpty(networkFirmName)) {
                // 网络渠道名
                this.networkFirmName = usedAdInfo.getNetworkFirmName();
            }
            this.mediationName = usedAdInfo.getMediationName();

            this.networkTransId = usedAdInfo.getNetworkTransId();

            this.biddingType = usedAdInfo.getBiddingType();

            this.mediationEncEcpmInfo = usedAdInfo.getMediationEncEcpmInfo();

            this.mediationSecretId = usedAdInfo.getMediationSecretId();

            this.revenue = usedAdInfo.getRevenue();
            // 收益精度
            this.revenuePrecision = usedAdInfo.getRevenuePrecision();

            this.currency = usedAdInfo.getCurrency();

            // An empty currency defaults by region: CNY when SdkManager reports a China region,
            // otherwise USD. refreshRevenue treats any currency other than USD as CNY.
            if (TextUtils.isEmpty(this.currency)) {
                if (SdkManager.getInstance().isChinaRegion()) {
                    this.currency = MCAdConst.CURRENCY.CNY.name();
                }else {
                    this.currency = MCAdConst.CURRENCY.USD.name();
                }
            }

            this.country = usedAdInfo.getCountry();

            // 广告格式
            this.format = usedAdInfo.getFormat();
            // Falls back to the constructor's format argument when the ad info reports none.
            if (this.format == null) {
                this.format = adFormat;
            }
            // 场景id
            this.scenarioId = usedAdInfo.getScenarioId();
            // 输出广告信息渠道的详细信息，随具体渠道而变化
            this.mediationExtraMap = usedAdInfo.getMediationExtraMap();
            this.originJsonString = usedAdInfo.getOriginJsonString();

            Object subObj;
            // revenue 为 0 时，尝试通过反射从广告对象中解析收益
            if (revenue <= 0 && this.mediationId == 1) {
                // Reflection runs only when revenue is not positive and the mediation id is 1. The
                // matching field's value is handed to parseJsonRevenue, and if nothing matches,
                // parsedRevenue stays 0.
                subObj = findMatchingFieldValue(usedAdInfo);

                if (subObj != null) {
                    parsedRevenue = parseJsonRevenue(subObj);
                }
            }

            // Order matters: computePrice may overwrite revenue, and refreshRevenue must see the
            // final value. For other ids computePrice changes nothing, and its returned
            // displayRevenue, still 0 here, is ignored.
            computePrice();
            refreshRevenue();
        }

        this.nativeAd = nativeAd;
    }

    /**
     * Derives displayCurrency, usdRevenue and displayRevenue from revenue, parsedRevenue, currency
     * and the converter's USD rate. It never changes revenue itself.
     */
    public final void refreshRevenue() {
        double usdRate = PriceConverter.getUsdRate();
        // An exact rate of 1 selects USD for display; any other rate selects CNY.
        if (usdRate == 1) {
            displayCurrency = MCAdConst.CURRENCY.USD.name();
        }else {
            displayCurrency = MCAdConst.CURRENCY.CNY.name();
        }

        usdRevenue = revenue > 0 ? revenue : parsedRevenue;

        // A non-USD currency is converted from CNY to USD. The display then shows the raw revenue
        // in CNY mode, or the converted amount in USD mode.
        if (!MCAdConst.CURRENCY.USD.name().equalsIgnoreCase(currency)) {
            usdRevenue = PriceConverter.convertPrice(usdRevenue, MCAdConst.CURRENCY.CNY, MCAdConst.CURRENCY.USD);

            if (displayCurrency.equalsIgnoreCase(MCAdConst.CURRENCY.CNY.name())) {
                displayRevenue = revenue;
            }else {
                displayRevenue = usdRevenue;
            }
        }else {
            if (displayCurrency.equalsIgnoreCase(MCAdConst.CURRENCY.CNY.name())) {
                // Example: currency USD, revenue 0.002 and a rate of 7 give display currency CNY
                // and displayRevenue 0.002 × 7 = 0.014, while usdRevenue stays 0.002.
                displayRevenue = usdRevenue * usdRate;
            }else {
                displayRevenue = usdRevenue;
            }
        }

        // A zero revenue zeroes the display even when parsedRevenue gave usdRevenue a value, so
        // getRevenue and getEcpm report 0 in that case.
        if (revenue == 0) {
            displayRevenue = 0;
        }
    }

    /**
     * 返回类型名包含目标类型的第一个字段的值
     */
    public final Object findMatchingFieldValue(Object parentObj) {
        // 获取该对象全部field
        Field[] fieldArray = parentObj.getClass().getDeclaredFields();
        // Only fields declared on the object's own runtime class are scanned, and the first one
        // whose generic type string contains the configured type name wins. Any reflection failure
        // ends the scan and null is returned.
        try {
            for (Field fields : fieldArray) {
                // 获取每个field
                final Field field = fields;
                // 将可访问标志设置为 true,允许访问所有对象的私有字段
                field.setAccessible(true);
                //字段类型名包含目标类型时，返回该字段的值
                if (field.getGenericType().toString().contains(DefaultConfig.ConfigKeys.adFieldType)) {
                    return field.get(parentObj);
                }
            }
        }catch (Throwable e) {

        }
        return null;
    }

    /**
     * Reads a revenue figure through a chain of reflection. It first finds a field whose type
     * string contains the configured holder type, then a named field on that value's class or a
     * superclass. It then calls, with the argument 1, each public method returning JSONObject
     * until one yields a non-empty revenue key. Returns 0 when no step succeeds.
     */
    public final double parseJsonRevenue(Object obj) {
        double revenue = 0;
        Field[] fieldArry = obj.getClass().getDeclaredFields();
        try {
            Object subObj = null;
            for (Field f : fieldArry) {
                f.setAccessible(true);
                Object fObj = f.get(obj);
                //字段对象类型的fullName包含目标字段，进入遍历
                if (f.getGenericType().toString().contains(DefaultConfig.ConfigKeys.holderFieldType)) {
                    Class clazz = fObj.getClass();
                    Field field = null;
                    // Walks up the class chain until the named field is found. The loop stops on
                    // reaching Object, so Object itself is never searched.
                    while (true) {
                        if (field != null) {
                            break;
                        }
                        try {
                            field = clazz.getDeclaredField(DefaultConfig.ConfigKeys.holderFieldName);
                        }catch (Throwable e) {

                        }
                        if (field == null) {
                            clazz = clazz.getSuperclass();
                        }
                        if (Object.class.equals(clazz)) {
                            break;
                        }
                    }

                    field.setAccessible(true);

                    subObj = field.get(fObj);

                    // getMethods includes inherited public methods and gives no fixed order, so
                    // when several methods return JSONObject, the first one that succeeds decides
                    // the result.
                    Method[] methodArray = subObj.getClass().getMethods();
                    JSONObject jsonItem = null;
                    for (Method method : methodArray) {
                        method.setAccessible(true);
                        //数据内容是 JSONObject
                        if (JSONObject.class.equals(method.getReturnType())) {
                            try {
                                // A method that does not accept one int, throws, or returns null
                                // lands in the catch, and the scan moves on to the next method.
                                jsonItem = (JSONObject) method.invoke(subObj, 1);
                                //方法已经找到，跳出
                                String value = jsonItem.optString(DefaultConfig.ConfigKeys.revenueKey);
                                if (!TextUtils.isEmpty(value)) {
                                    // The string is divided by 1000, so a value of "2.4" yields
                                    // 0.0024.
                                    revenue = Double.parseDouble(value) / 1000;
                                    return revenue;
                                }
                            } catch (Throwable e) {
                                continue;
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {

        }
        return revenue;
    }

    /**
     * Re-runs both steps in the constructor's order. The price setters call it after storing a new
     * input.
     */
    public final void refresh() {
        computePrice();
        refreshRevenue();
    }

    /**
     * For mediation id 4, returns the chosen per-impression revenue and records its source in
     * networkPriceType. For other ids it returns the current displayRevenue and changes nothing.
     */
    public final double computePrice() {
        if (mediationId == 4) {
            // Sources are tried in a fixed priority, each divided by 1000. A server price of 2.5
            // gives revenue 0.0025 with type SERVER, even if an SDK API price is set.
            if (serverPrice > 0) {
                networkPriceType = MCAdConst.MCAdNetworkPriceType.SERVER;
                revenue = serverPrice / 1000;
                return revenue;
            }

            if (sdkApiPrice > 0) {
                networkPriceType = MCAdConst.MCAdNetworkPriceType.SDK_API;
                revenue = sdkApiPrice / 1000;
                return revenue;
            }

            try {
                Map<String, Object> extraMap = getMediationExtraMap();
                if (extraMap != null) {
                    Object value = extraMap.get("value_micros");
                    if (value != null) {
                        // The map value must be a Double; any other type throws inside this try,
                        // and the method falls through to the estimate. Micros are divided by 1000
                        // twice, so 1500000 gives 1.5.
                        double ilrdValue = (Double) value;
                        if (ilrdValue > 0) {
                            networkPriceType = MCAdConst.MCAdNetworkPriceType.REAL_ILRD;
                            revenue = ilrdValue / 1000 / 1000;
                            return revenue;
                        }
                    }
                }
            }catch (Throwable e) {

            }

            // Without load info or a unit config, the method returns 0 and leaves revenue and
            // networkPriceType as they were.
            if (loadInfo == null) {
                return 0;
            }

            AdUnitConfig unitInfo = loadInfo.getMediationUnitInfo();
            if (unitInfo == null) {
                return 0;
            }

            try {
                // The estimate is fetched only when the unit's switch is 1, and it overwrites any
                // value given to setEstimatePrice. A failing lookup is swallowed, and the strategy
                // eCPM is used instead.
                if (1 == unitInfo.getEstPriceSw()) {
                    estimatePrice = EstimatedPriceManager.getInstance().getEstimatedPrice(loadInfo.getPlacementId());

                    if (estimatePrice > 0) {
                        //优先取预估价格
                        networkPriceType = MCAdConst.MCAdNetworkPriceType.ESTIMATE;
                        revenue = estimatePrice / 1000;
                        return revenue;
                    }
                }
            }catch (Throwable e) {

            }

            //兜底取策略价格
            networkPriceType = MCAdConst.MCAdNetworkPriceType.STRATEGY;
            // Last resort: the unit's eCPM per thousand, so an eCPM of 3 gives revenue 0.003 with
            // type STRATEGY.
            revenue = unitInfo.getEcpm() / 1000.0;
            return revenue;
        }
        return displayRevenue;
    }

    public double getUsdRevenue() {
        return usdRevenue;
    }

    @Override
    public int getNetworkFirmId() {
        return this.networkFirmId;
    }

    @Override
    public int getMediationId() {
        return this.mediationId;
    }

    @Override
    public String getMediationPlacementId() {
        return this.mediationPlacementId;
    }

    @Override
    public String getScenarioId() {
        return scenarioId;
    }

    @Override
    public String getNetworkPlacementId() {
        return this.networkPlacementId;
    }

    @Override
    public MCAdFormat getFormat() {
        return this.format;
    }

    @Override
    public double getRevenue() {
        // Reports displayRevenue, not the raw revenue field, so its currency is displayCurrency
        // rather than currency.
        return this.displayRevenue;
    }

    @Override
    public String getRevenuePrecision() {
        return this.revenuePrecision;
    }

    @Override
    public String getCountry() {
        return this.country;
    }

    @Override
    public String getNetworkFirmName() {
        return this.networkFirmName;
    }

    @Override
    public String getCurrency() {
        return this.currency;
    }

    @Override
    public double getEcpm() {
        // The eCPM is the display revenue per thousand, so 0.014 gives 14.
        return getRevenue() * 1000;
    }

    @Override
    public String getMediationEncEcpmInfo() {
        return this.mediationEncEcpmInfo;
    }

    @Override
    public int getMediationSecretId() {
        return this.mediationSecretId;
    }

    @Override
    public String getMediationName() {
        return this.mediationName;
    }

    @Override
    public int getBiddingType() {
        return this.biddingType;
    }

    @Override
    public String getNetworkTransId() {
        return this.networkTransId;
    }

    @Override
    public Map<String, Object> getMediationExtraMap() {
        return this.mediationExtraMap;
    }

    @Override
    public String getOriginJsonString() {
        return originJsonString;
    }

    @Override
    public double getEstimatePrice() {
        return estimatePrice;
    }


    @Override
    public double getStrategyPrice() {
        // Unlike computePrice, returns the unit eCPM undivided. It does so only for mediation id 4
        // with load info present; every other case gives 0.
        if (loadInfo == null) {
            return 0;
        }

        if (mediationId == 4) {
            try {
                AdUnitConfig info = loadInfo.getMediationUnitInfo();
                return info == null ? 0 : info.getEcpm();
            }catch (Throwable e) {

            }
            return 0;
        }

        return 0;
    }

    @Override
    public int getNetworkPriceType() {
        return networkPriceType.getValue();
    }

    @Override
    public String getShowId() {
        return this.showId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    @Override
    public MCNativeAd getNativeAd() {
        return this.nativeAd;
    }

    @Override
    public Map<String, Object> getLoadExtraParameter() {
        return loadExtraParameter;
    }

    @Override
    public String toString() {
        // A failure while adding the core fields returns an empty string, while a failure adding
        // load_extra is ignored and the rest still prints. Optional keys such as network_name,
        // country and scenario_id are left out when empty.
        JSONObject json = new JSONObject();
        try {
            json.put("mediation_id", mediationId);
            json.put("mediation_placement_id", mediationPlacementId);

            if (!TextUtils.isEmpty(networkPlacementId)) {
                json.put("network_placement_id", networkPlacementId);
            }

            if (!TextUtils.isEmpty(networkFirmName)) {
                json.put("network_name", networkFirmName);
            }

            json.put("network_firm_id", networkFirmId);
            json.put("network_trans_id", networkTransId);
            json.put("mediation_e_c", mediationEncEcpmInfo);
            json.put("mediation_s_id", mediationSecretId);
            json.put("bidding_type", biddingType);
            json.put("ecpm", getEcpm());
            json.put("est_price", getEstimatePrice());
            json.put("strategy_price", getStrategyPrice());
            json.put("network_price_type", getNetworkPriceType());

            json.put("show_id", getShowId());
            // Both ecpm and revenue come from displayRevenue, and the currency key carries
            // displayCurrency, not the ad's own currency.
            json.put("revenue", displayRevenue);
            json.put("revenue_precision", revenuePrecision);

            if (!TextUtils.isEmpty(country)) {
                json.put("country", country);
            }

            if (!TextUtils.isEmpty(displayCurrency)) {
                json.put("currency", displayCurrency);
            }

            MCAdFormat adFormat = this.format;
            if (adFormat != null) {
                json.put("ad_format", adFormat.getLabel());
            }
            if (!TextUtils.isEmpty(scenarioId)) {
                json.put("scenario_id", scenarioId);
            }

            if (mediationExtraMap != null && mediationExtraMap.size() > 0) {
                json.put("extra_map", new JSONObject(mediationExtraMap));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return "";
        }

        try {
            if (loadExtraParameter != null && !loadExtraParameter.isEmpty()) {
                json.put("load_extra", new JSONObject(loadExtraParameter));
            }
        }catch (Throwable e) {

        }

        try {
            if (!TextUtils.isEmpty(originJsonString)) {
                json.put("origin_irld", originJsonString);
            }

            return json.toString();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Always recomputes, so a new SDK API price takes effect at once unless a positive server
     * price already ranks above it.
     */
    public void setSdkApiPrice(double sdkApiPrice) {
        this.sdkApiPrice = sdkApiPrice;
        refresh();
    }

    public double getSdkApiPrice() {
        return sdkApiPrice;
    }

    /**
     * Stores the value without recomputing. computePrice may later replace it when the unit's
     * estimate switch is on.
     */
    public void setEstimatePrice(double estimatePrice) {
        this.estimatePrice = estimatePrice;
    }

    public void setServerPrice(double serverPrice) {
        this.serverPrice = serverPrice;

        // Only a positive server price triggers refresh. Setting 0 leaves the earlier revenue and
        // price type in place until something else calls refresh.
        if (serverPrice > 0) {
            refresh();
        }
    }
}
