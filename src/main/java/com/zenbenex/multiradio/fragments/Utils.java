/*
 * Static helper that turns an AbsListView into a multi-select list whose contextual action bar
 * removes rows through the caller's OnRemoveListener.
 */
package com.zenbenex.multiradio.fragments;

import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

import androidx.fragment.app.Fragment;

import com.obdario.R;

public class Utils {

    public interface OnRemoveListener {
        /**
         * checkedIds are the positions of the selected rows.
         */
        void remove(long[] checkedIds);
    }

    /**
     * A long press starts selecting rows under R.menu.contextual_menu; its delete item hands the
     * selected positions to the listener and ends the selection.
     */
    public static void setupRemoveContextAction(final Fragment fragment, final AbsListView list,
                                                final OnRemoveListener listener) {
        list.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        list.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // requireActivity throws if the fragment is not attached when the action mode
                // starts.
                fragment.requireActivity().getMenuInflater().inflate(R.menu.contextual_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False reports the menu unchanged; nothing is updated as rows are checked.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() != R.id.item_delete) {
                    return false;
                }
                // The sparse array can still hold rows that were unchecked, with value false, so
                // only true entries are copied, in ascending position order; e.g. {1:true,
                // 3:false, 4:true} with a checked count of 2 gives [1, 4].
                SparseBooleanArray checked = list.getCheckedItemPositions();
                long[] positions = new long[list.getCheckedItemCount()];
                int count = 0;
                // The count bound keeps the copy inside the array sized by getCheckedItemCount.
                for (int i = 0; i < checked.size() && count < positions.length; i++) {
                    if (checked.valueAt(i)) {
                        positions[count++] = checked.keyAt(i);
                    }
                }
                listener.remove(positions);
                // Finishing the mode ends the selection after the listener has run.
                mode.finish();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
    }
}
