package com.zenbenex.multiradio.pageloading.baseimpl;

import android.os.Bundle;

import com.zenbenex.multiradio.pageloading.PageDataProvider;
import com.zenbenex.multiradio.pageloading.Store;

import java.util.HashMap;
import java.util.Map;

/**
 * Classes which implements {@link PageData} could be supported in this way.
 * For example you need to support classes named PagesA, PagesB extends PageData
 * To do it:
 *   1) create class PageProviderA implements PageDataProvider etc.
 *   2) create class PageProviderB implements PageDataProvider etc.
 *   3) create instance of {@link PageProviderStorableBuilder} or use lambda expression
 *   for classes PageProviderA class and PageProviderB class constructors and any others
 */
public class PageManager implements Store<PageProviderStorableBuilder<? extends PageDataProvider<?>>> {

    /**
     * Maps each provider id to the builder that creates that provider. There is one builder per
     * id, and a later put replaces the earlier one.
     */
    private Map<String, PageProviderStorableBuilder<? extends PageDataProvider<?>>> providers;

    public PageManager() {
        providers = new HashMap<>();
    }

    public <T> PageDataProvider<T> getPageProvider(PageInitData pageInitData) {
        return getPageProvider(pageInitData.getPageProviderId(), pageInitData.getPageProviderBundle());
    }

    @Override
    public PageProviderStorableBuilder<? extends PageDataProvider<?>> get(String classId) {
        return providers.get(classId);
    }

    @Override
    public void put(String classId, PageProviderStorableBuilder<? extends PageDataProvider<?>> pageDataProviderBuilder) {
        providers.put(classId, pageDataProviderBuilder);
    }

    /**
     * The id must have been registered through put, because get returns null for an unknown id.
     * The cast is unchecked, so a wrong T only shows up where the page data is used.
     */
    public <T> PageDataProvider<T> getPageProvider(String pageProviderId, Bundle bundle) {
        return (PageDataProvider<T>)get(pageProviderId).createProvider(bundle);
    }
}
