package com.zenbenex.multiradio.pageloading.baseimpl;

import android.os.Bundle;

import com.zenbenex.multiradio.pageloading.PageDataProvider;

/**
 * Creates a page's provider from the page's bundle.
 */
public interface PageProviderStorableBuilder<P extends PageDataProvider<?>> {
    P createProvider(Bundle bundle);
}
