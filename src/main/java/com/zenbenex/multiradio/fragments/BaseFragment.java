/*
 * Base fragment whose getImageProvider looks up the app-wide ImageProvider from the application
 * component on every call.
 */
package com.zenbenex.multiradio.fragments;

import androidx.fragment.app.Fragment;

import com.zenbenex.multiradio.MultiRadioApp;
import com.zenbenex.multiradio.domain.ImageProvider;

public class BaseFragment extends Fragment {

    public ImageProvider getImageProvider() {
        return MultiRadioApp.getInstance().getComponent().getImageProvider();
    }
}
