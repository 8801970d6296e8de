/*
 * Builds its view in code: a root FrameLayout holding a centered progress bar, hidden at first,
 * and a frame with the subclass's list plus a centered empty text that the list shows when it has
 * no rows. setListShown swaps the list frame and the progress bar. setExpandable stores a flag
 * that onPrepareOptionsMenu applies to the expand item. setListShown and setEmptyText use views
 * made in onCreateView, so they must not be called before it.
 */
package com.zenbenex.multiradio.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdario.R;

/**
 * A section built around a list, with a progress indicator, an empty text, and an expand item
 * (R.id.expand) in the options menu that shows only while the section is expandable.
 */
public abstract class ExpandableFragment extends BaseFragment {
    private View progressView;
    private View listContainer;
    private TextView emptyView;
    private boolean expandable;

    protected abstract AbsListView createMainListView(Context context);

    protected abstract void onExpandMenuClick();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        progressView = new ProgressBar(context);
        progressView.setVisibility(View.GONE);
        root.addView(progressView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        FrameLayout listFrame = new FrameLayout(context);
        AbsListView listView = createMainListView(context);
        emptyView = new TextView(context);
        emptyView.setGravity(Gravity.CENTER);
        listFrame.addView(listView);
        listFrame.addView(emptyView);
        listView.setEmptyView(emptyView);
        listContainer = listFrame;
        root.addView(listFrame);
        return root;
    }

    public void setListShown(boolean shown) {
        listContainer.setVisibility(shown ? View.VISIBLE : View.GONE);
        progressView.setVisibility(shown ? View.GONE : View.VISIBLE);
    }

    public void setEmptyText(CharSequence text) {
        emptyView.setText(text);
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
        // Without an activity the flag is only stored; the menu picks it up the next time it is
        // prepared.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem expandItem = menu.findItem(R.id.expand);
        // A menu that does not contain R.id.expand is left as it is.
        if (expandItem != null) {
            expandItem.setVisible(expandable);
        }
    }
}
