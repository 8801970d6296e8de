package com.zenbenex.multiradio.pageloading.adapters;

public interface PageLoadingStateListener {
    void onStartLoading();

    /**
     * itemsCount is the number of items the list holds once the page is in.
     */
    void onStopLoading(int itemsCount);

    void onItemCountChange(int total);
}
