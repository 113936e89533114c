package com.velvatra.core.api;

import java.util.List;

/**
 * Boolean fields can be null as well as true or false. personalizedState defaults to 0, which
 * equals VELVATRA.PERSONALIZED.
 */
public class PrivacyInfo {
    public Boolean hasUserConsent;
    public Boolean doNotSell;
    public int personalizedState;
    public List<String> deniedDeviceInfoList;
    public MCDevPrivacyConfig devPrivacyConfig;
    public Boolean isAgeRestrictedUser;

    @Override
    public String toString() {
        return "PrivacyInfo{" +
                "hasUserConsent=" + hasUserConsent +
                ", doNotSell=" + doNotSell +
                ", personalizedState=" + personalizedState +
                ", deniedDeviceInfoList=" + deniedDeviceInfoList +
                ", devPrivacyConfig=" + devPrivacyConfig +
                ", isAgeRestrictedUser=" + isAgeRestrictedUser +
                '}';
    }
}
