package com.zenbenex.multiradio.pageloading;

import java.util.List;

public interface PageLoadListener<T> {
    /**
     * The items of page pageNumber; itemsLoaded is how many the list already holds. Null or an
     * empty list ends the loading.
     */
    List<T> load(int pageNumber, int itemsLoaded);
}
