package com.velvatra.core.api;

/**
 * Ad formats. Constants are compared with == and used as map keys; the numeric format codes sent to
 * the server (native 0, reward 1, banner 2, inter 3, splash 4) are mapped in DefaultConfig.
 */
public enum MCAdFormat {
    BANNER("Banner", true, new VELVATRAUtil.Size(320, 50)),
    NATIVE("Native", false, VELVATRAUtil.Size.ZERO),
    REWARDED("Rewarded", false, VELVATRAUtil.Size.ZERO),
    INTERSTITIAL("Interstitial", false, VELVATRAUtil.Size.ZERO),
    APP_OPEN("AppOpen", false, VELVATRAUtil.Size.ZERO);

    public final String label;
    public final boolean adViewAd;
    public final VELVATRAUtil.Size size;

    MCAdFormat(String label, boolean adViewAd, VELVATRAUtil.Size size) {
        this.label = label;
        this.adViewAd = adViewAd;
        this.size = size;
    }

    public String getLabel() {
        return label;
    }

    /**
     * True for formats shown inside a view the app places (banner), which get a BannerAdLoadTask.
     */
    public boolean isAdViewAd() {
        return adViewAd;
    }

    /**
     * Default size in dp; ZERO for formats without a fixed size.
     */
    public VELVATRAUtil.Size getSize() {
        return size;
    }

    /**
     * Default time in ms to wait for a load when the placement strategy gives none. App open ads
     * wait less, since they hold the app's start; a null format gets the common default.
     */
    public static long getDeafultRequestTimeByFormat(MCAdFormat format) {
        if (format == APP_OPEN) {
            return 3000L;
        }
        return 5000L;
    }
}
