package com.zenbenex.multiradio.pageloading;

/**
 * Loads the pages of one kind of page data.
 */
public interface PageDataProvider<T> extends PageLoadListener<T> {
}
