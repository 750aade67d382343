/*
 * Inflates the home screen and, when Google Play services is available, routes clicks on its two
 * buttons to this fragment. Otherwise it shows a short toast through the hosting MapActivity and
 * attaches no listeners. A click asks MapActivity to load the map as "available" or "free". The
 * fragment casts its host to MapActivity, so it only works inside that activity.
 */
package com.tordatia.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class HomeFragment extends Fragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_fragment, container, false);
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.getActivity());
        if (ConnectionResult.SUCCESS != resultCode) {
            ((MapActivity) getActivity()).toastShort(R.string.no_google_play_services);
        } else {
            Button availableButton = (Button) view.findViewById(R.id.index_available_button);
            availableButton.setOnClickListener(this);
            Button freeButton = (Button) view.findViewById(R.id.index_free_button);
            freeButton.setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        MapActivity activity = (MapActivity) this.getActivity();
        switch (v.getId()) {
            case R.id.index_available_button:
                // loadMap returns without effect until the service has connected, so a click that
                // comes too early does nothing.
                activity.loadMap("available");
                break;
            case R.id.index_free_button:
                activity.loadMap("free");
                break;
        }
    }
}
