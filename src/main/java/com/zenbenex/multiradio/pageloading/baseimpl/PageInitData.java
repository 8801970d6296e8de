package com.zenbenex.multiradio.pageloading.baseimpl;

import android.os.Bundle;

/**
 * Which provider a page loads from, and the bundle it is created with.
 */
public class PageInitData {
    private final String pageProviderId;
    private final Bundle pageProviderBundle;

    public PageInitData(String pageProviderId, Bundle pageProviderBundle) {
        this.pageProviderId = pageProviderId;
        this.pageProviderBundle = pageProviderBundle;
    }

    public String getPageProviderId() {
        return pageProviderId;
    }

    public Bundle getPageProviderBundle() {
        return pageProviderBundle;
    }
}
