package com.zenlezo.appStore.model;

import java.io.Serializable;

/**
 * An image URL with a description; the developer screens keep the image's storage name in desc.
 */
public class ListSliderItem implements Serializable {
    private final String url, desc;

    public ListSliderItem(String url) {
        this(url, "");
    }

    public ListSliderItem(String url, String desc) {
        this.url = url;
        this.desc = desc;
    }

    public String getUrl() { return url; }

    public String getDesc() { return desc; }
}
