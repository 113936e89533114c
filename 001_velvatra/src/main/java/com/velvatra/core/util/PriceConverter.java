/*
 * Converts ad prices between US dollars and Chinese yuan using exchange rates from the remote
 * configuration held by SdkManager, with built-in defaults when no configuration is loaded.
 * convertPrice reads the rates on each call, so a newly loaded configuration takes effect without
 * any reset.
 */
package com.velvatra.core.util;

import com.velvatra.core.api.MCAdConst;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.strategy.RemoteConfig;

public class PriceConverter {
    public static final String TAG = "j";

    /**
     * Falls back to 1.0 when no remote config is available; convertPrice does not read this value.
     */
    public static double getUsdRate(){
        double usdChangeToRmbRate = 1.0;
        RemoteConfig remoteConfig = SdkManager.getInstance().getRemoteConfig();
        if (remoteConfig != null){
            usdChangeToRmbRate = remoteConfig.getExchangeRate();
        }
        return usdChangeToRmbRate;
    }

    /**
     * Yuan per dollar; 6.3757 is used only when the remote config is absent.
     */
    public static double getRmbRate(){
        double usdChangeToRmbRate = 6.3757;
        RemoteConfig remoteConfig = SdkManager.getInstance().getRemoteConfig();
        if (remoteConfig != null){
            usdChangeToRmbRate = remoteConfig.getExchRateU2c();
        }
        return usdChangeToRmbRate;
    }

    /**
     * Reciprocal of getRmbRate: with the default 6.3757, one yuan is about 0.1568 dollars.
     */
    public static double getRmbToUsdRate(){
        return 1 / getRmbRate();
    }

    /**
     * Non-positive prices and a null target are returned unchanged. Only CNY to USD, and USD or
     * any other source to CNY, change the value; 2.0 USD to CNY at the default rate gives 12.7514.
     * A null curCurrency makes the switch throw, which is logged and leaves the original price.
     */
    public static double convertPrice(double originPrice , MCAdConst.CURRENCY curCurrency, MCAdConst.CURRENCY targetCurrency) {
        if (originPrice <= 0 || targetCurrency == null){
            return originPrice;
        }
        double rmbChangeToUsdRate = getRmbToUsdRate();
        double usdChangeToRmbRate = getRmbRate();
        double resultPrice = originPrice;
        try {
            switch (curCurrency){

                case CNY:
                    if (targetCurrency == MCAdConst.CURRENCY.USD){
                        resultPrice = originPrice * rmbChangeToUsdRate;
                    }
                    break;
                case USD:
                default:
                    if (targetCurrency == MCAdConst.CURRENCY.CNY){
                        resultPrice = originPrice * usdChangeToRmbRate;
                    }
                    break;
            }
        } catch (Throwable t) {
            Logger.logErrorFormat(TAG, "getPriceWithCurrency() >>> failed: %s", t.getMessage());
        }

        Logger.logDebugFormat(TAG, "getPriceWithCurrency() >>> rmbChangeToUsdRate: %s, usdChangeToRmbRate: %s", rmbChangeToUsdRate, usdChangeToRmbRate);
        Logger.logDebugFormat(TAG, "getPriceWithCurrency() >>> originPrice: %s, resultPrice: %s, curCurrency: %s, targetCurrency: %s", originPrice, resultPrice, curCurrency, targetCurrency);

        return resultPrice;
    }

}
