/*
 * Settings screen for recordings: it shows where recordings are stored and a switch for splitting
 * tracks, both read from the app settings when the view is created. Tapping the storage row opens
 * a list dialog of external storages. Picking one saves it and updates the row's text. Toggling
 * the switch saves its new value straight away. The storage row is hidden when there is at most
 * one storage to choose from.
 */
package com.zenbenex.multiradio.fragments.sectionsettings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.zenbenex.multiradio.AppSettings;
import com.zenbenex.multiradio.MultiRadioApp;
import com.zenbenex.multiradio.views.ChoseView;
import com.obdario.R;

import java.util.List;

public class SectionSettingsTracksFragment extends Fragment {
    /**
     * Kept as a field because the dialog's click callback must update the row's text after a
     * storage is picked.
     */
    private ChoseView recordsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fmt_settings_tracks, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SwitchCompat swSplitTracks = view.findViewById(R.id.splitTracks);
        recordsView = view.findViewById(R.id.records);

        // Held in a final local so the switch listener writes through the same settings instance
        // that supplied the initial values.
        final AppSettings settings = MultiRadioApp.getInstance().getSettings();
        final String recordsStorage = settings.getRecordsStorage();
        final boolean splitTracks = settings.getSplitTracks();

        Log.e("recordsStorage",recordsStorage);

        recordsView.setChoseText(recordsStorage);

        // The list is read once, when the view is created; every dialog opened from this view
        // shows this snapshot.
        final List<String> externalStorages = MultiRadioApp.getInstance().getSettings().getExternalStorages();
        recordsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStoragePicker(externalStorages);
            }
        });
        // A storage picker only makes sense when there is more than one storage
        if(externalStorages.size() <= 1){
            recordsView.setVisibility(View.GONE);
        }

        // The switch is checked before its listener is attached, so restoring the saved value does
        // not trigger a redundant save.
        swSplitTracks.setChecked(splitTracks);
        swSplitTracks.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.saveSplitTracks(isChecked);
                Log.i("splitTracks",""+isChecked);
            }
        });
    }

    /**
     * Only persists the choice; the caller is responsible for updating the row's text.
     */
    protected void setStorage(String item) {
        Log.i("setStorage",""+item);
        MultiRadioApp.getInstance().getSettings().saveRecordsStorage(item);
    }

    private void showStoragePicker(final List<String> items){
        // An empty list opens no dialog. For example, with two storages the dialog lists both,
        // while with one the row is already hidden.
        if(items.size() > 0){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, items);

            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // `which` is the index of the tapped row, and the adapter maps it back to the
                    // storage string at that index in items.
                    final String item = adapter.getItem(which);
                    setStorage(item);
                    recordsView.setChoseText(item);
                }
            });

            builder.setTitle(getResources().getString(R.string.label_devices));
            // A null listener means Cancel only dismisses the dialog and leaves the saved storage
            // unchanged.
            builder.setNegativeButton(getResources().getString(R.string.action_cancel), null);
            builder.show();
        }
    }

}
