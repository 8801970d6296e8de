package com.zenbenex.multiradio.pageloading.adapters;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.zenbenex.multiradio.pageloading.PageLoadListener;

import java.util.ArrayList;
import java.util.List;

/**
 * An ArrayAdapter that, as the list's scroll listener, loads the next page when fewer than
 * visibleThreshold rows are left below the visible ones. An empty page ends the loading until
 * clear() starts it over.
 */
public class PagedAdapter<T> extends ArrayAdapter<T> implements AbsListView.OnScrollListener {
    private final PageLoadListener<T> pageListener;
    private final int visibleThreshold;
    private final PageLoadingStateListener stateListener;
    private int pageNumber;
    private boolean allLoaded;

    public PagedAdapter(Context context, PageLoadListener<T> pageListener, int visibleThreshold,
                        PageLoadingStateListener stateListener) {
        this(context, pageListener, new ArrayList<T>(), visibleThreshold, stateListener);
    }

    public PagedAdapter(Context context, PageLoadListener<T> pageListener, List<T> items,
                        int visibleThreshold, PageLoadingStateListener stateListener) {
        super(context, 0, items);
        this.pageListener = pageListener;
        this.visibleThreshold = visibleThreshold;
        this.stateListener = stateListener;
    }

    /**
     * Empties the list and loads it again from the first page.
     */
    @Override
    public void clear() {
        super.clear();
        pageNumber = 0;
        allLoaded = false;
        loadNextPage();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) {
            loadNextPage();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    private void loadNextPage() {
        if (allLoaded) {
            return;
        }
        stateListener.onStartLoading();
        List<T> page = pageListener.load(pageNumber, getCount());
        if (page == null || page.isEmpty()) {
            allLoaded = true;
        } else {
            pageNumber++;
            addAll(new ArrayList<>(page));
        }
        stateListener.onStopLoading(getCount());
        stateListener.onItemCountChange(getCount());
    }
}
