/*
 * Immutable width and height pair. The BANNER preset matches the default size of the banner format
 * in MCAdFormat.
 */
package com.velvatra.banner.api;

/**
 * Banner size in dp.
 */
public class MCBannerSize {

    public static final MCBannerSize BANNER = new MCBannerSize(320, 50);

    public final int width;
    public final int height;

    public MCBannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        // BANNER prints as "320x50".
        return width + "x" + height;
    }
}
