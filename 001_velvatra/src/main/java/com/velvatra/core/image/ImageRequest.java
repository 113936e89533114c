package com.velvatra.core.image;

/**
 * One image to load. type says where it is expected to come from; ImageLoader itself picks the
 * reader by the url's scheme.
 */
public class ImageRequest {

    public final int type;
    public final String url;

    public ImageRequest(int type, String url) {
        this.type = type;
        this.url = url;
    }
}
