/*
 * Inflates the progress bar layout without attaching it to the container, because the fragment
 * manager adds the returned view itself.
 */
package com.tordatia.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Indeterminate progress bar shown over the map while stations load.
 */
public class ProgressBarFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.progress_bar_fragment, container, false);
    }
}
