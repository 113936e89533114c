/*
 * Holds two developer-supplied identifier strings, devGaid and devOaid, set and read through final
 * accessors.
 */
package com.velvatra.core.api;

public class MCDevPrivacyConfig {

    public String devGaid;
    public String devOaid;

    public final void setDevGaid(String gaid) {
        devGaid = gaid;
    }

    public final void setDevOaid(String oaid) {
        devOaid = oaid;
    }

    public final String getDevGaid() {
        return devGaid;
    }

    public final String getDevOaid() {
        return devOaid;
    }

    @Override
    public String toString() {
        // A null value prints as the text null inside the quotes.
        return "MCDevPrivacyConfig{" +
                "devGaid='" + devGaid + '\'' +
                ", devOaid='" + devOaid + '\'' +
                '}';
    }
}
