package com.velvatra.core.image;

/**
 * One image to load. type says where it is expected to come from (TYPE_LOCAL or TYPE_NETWORK);
 * ImageLoader itself picks the reader by the url's scheme.
 */
public class ImageRequest {

    public static final int TYPE_LOCAL = 1;
    public static final int TYPE_NETWORK = 2;

    public final int type;
    public final String url;

    public ImageRequest(int type, String url) {
        this.type = type;
        this.url = url;
    }
}
