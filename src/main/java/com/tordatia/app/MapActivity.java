package com.tordatia.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.SearchView;
import android.widget.Toast;

import com.tordatia.adapter.PlacesAutoCompleteAdapter;
import com.tordatia.lib.model.Station;
import com.tordatia.service.TordatiaService;
import com.newrelic.agent.android.NewRelic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Single activity that switches between the home screen, the station map and one station detail
 * panel. It reads station data through a bound TordatiaService.
 */
public class MapActivity extends ToastActivity implements AdapterView.OnItemClickListener {

    private HomeFragment home;
    private ProgressBarFragment progressBar;
    // Keep track of displayed details station
    private Station lastStation;
    // FragmentManager
    private FragmentManager fragmentManager;

    // Connection state of the service
    private boolean mBound = false;
    private LocationManager locationManager;
    private boolean geolocated = false;
    // Service in bounded mode
    private TordatiaService tordatiaService;

    /**
     * Display progress bar when loading data
     *
     */
    public void displayProgressBar(boolean display) {
        if (display) {
            // Adds a progress bar only while home is not shown and none exists, so repeated calls
            // do not stack fragments. Hiding detaches it and clears the field, so the next show
            // builds a fresh one.
            if (this.home == null && progressBar == null) {
                progressBar = new ProgressBarFragment();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(R.id.progress_bar_layout, progressBar, "progress_bar");
                ft.commit();
            }
        } else {
            if (progressBar != null) {
                FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
                ft.hide(progressBar);
                ft.detach(progressBar);
                ft.commit();
                progressBar = null;
            }
        }
    }

    /**
     * ConfigurationChanged if orientation is change, need to recreate station details and progress bar
     *
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Details and progress bar are removed and re-added so their layouts are inflated again
        // for the new orientation.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ||
                newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // recreate station detail
            if (lastStation != null) {
                this.hideDetailsFragment(lastStation);
                this.loadDetailsFragment(lastStation);
            }
            // recreate progressbar too
            if (progressBar != null) {
                this.displayProgressBar(false);
                this.displayProgressBar(true);
            }
        }
    }

    /**
     * On click menu manager
     *
     * @param item Menu = Home, geolocalize, switch to free / available and by default search
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toParent = true;
        switch(item.getItemId()) {
            case android.R.id.home:
                TordatiaApplication.notifyTouch("action_home");
                /* show home layout when click on home menu */
                this.hideLastDetailsFragment();
                this.loadHome();
                break;
            case R.id.action_geolocate:
                TordatiaApplication.notifyTouch("action_geolocate");
                /* geolocate device location */
                this.geolocate();
                break;
            case R.id.action_switch_to_available:
                /* switch view available / free on map menu
                 * default title = switch view available
                 * click = switch view free*/
                TordatiaApplication.notifyTouch("action_switch_to_available");
                this.hideLastDetailsFragment();
                this.loadMap("available");
                break;
            case R.id.action_switch_to_free:
                TordatiaApplication.notifyTouch("action_switch_to_free");
                this.hideLastDetailsFragment();
                this.loadMap("free");
                break;
            // Search logs a touch and then falls through to the default case, so the parent
            // handles the action view.
            case R.id.action_search:
                TordatiaApplication.notifyTouch("action_switch_to_search");
            default:
                toParent = super.onOptionsItemSelected(item);
        }
        return toParent;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // getService returns null before onServiceConnected, for example when a recreated activity
        // restores its menu; the menu then offers the switch from the default "available" type.
        String mapType = this.getService() == null ? null : this.getService().getManager().getType();
        // Only the switch to the mode not currently shown is made visible.
        MenuItem switchToAvailable = menu.findItem(R.id.action_switch_to_available);
        MenuItem switchToFree = menu.findItem(R.id.action_switch_to_free);
        if ("free" == mapType) {
            switchToAvailable.setVisible(true);
            switchToFree.setVisible(false);
        } else {
            switchToAvailable.setVisible(false);
            switchToFree.setVisible(true);
        }
        MenuItem geolocate = menu.findItem(R.id.action_geolocate);
        // The geolocate action appears only after a location was found and geocoded without an
        // IOException.
        geolocate.setVisible(this.geolocated);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflate the menu and set up the places search
     *
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.main, menu);
        // Any failure while setting up search is logged, and the menu is still created without
        // autocomplete.
        try {
            //inflate places search
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
            searchView.setQueryHint(this.getResources().getString(R.string.search_hint));
            // The search view's inner text field is looked up by its platform id name at runtime,
            // so the places adapter can be attached to it.
            int searchAutoCompleteTextViewResId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            final AutoCompleteTextView searchText = (AutoCompleteTextView) searchView.findViewById(searchAutoCompleteTextViewResId);
            final PlacesAutoCompleteAdapter adapter = new PlacesAutoCompleteAdapter(this, R.layout.list_item);
            searchText.setAdapter(adapter);
            searchText.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Starting with an empty list means a geocoder IOException leaves no address
                    // to move to.
                    List<Address> addresses = new ArrayList<Address>();
                    Geocoder geocoder = new Geocoder(getBaseContext());
                    try {
                        String location = adapter.getItem(position).toString();
                        // Only the first geocoder match is used.
                        addresses = geocoder.getFromLocationName(location, 1);
                    } catch (IOException e) {
                        Log.e("MapActivity::onItemClick", "IOException: " + e.getMessage(), e);
                    }
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    StationMapFragment map = (StationMapFragment) fragmentManager.findFragmentById(R.id.map_layout);
                    Iterator<Address> itr = addresses.iterator();
                    // With no match, the map does not move and the keyboard stays open.
                    if (itr.hasNext()) {
                        Address address = itr.next();
                        map.setLocation(address.getLatitude(), address.getLongitude());
                        // hide keyboard on select
                        imm.hideSoftInputFromWindow(searchText.getApplicationWindowToken(), 0);
                    }
                }
            });
        } catch (Exception e) {
            Log.v("MapActivity", "inflated" + e.getMessage() + "--" + e.getClass() + "-" + e.getClass());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Assumes the adapter's items are Strings.
        String item = (String) adapterView.getItemAtPosition(position);
        Toast.makeText(this, item, Toast.LENGTH_SHORT).show();
    }

    /**
     * Bind service
     */
    @Override
    protected void onStart() {
        super.onStart();
        TordatiaApplication.notifyActivity();

        Intent intent = new Intent(this, TordatiaService.class);
        // mBound becomes true as soon as the bind request is accepted, before onServiceConnected
        // has set tordatiaService.
        mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // Geolocating on every start recenters the map each time the activity becomes visible.
        this.geolocate();
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     *
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to TordatiaService, cast the IBinder and get TordatiaService instance
            TordatiaService.TordatiaServiceBinder binder = (TordatiaService.TordatiaServiceBinder) service;
            // The binder comes from the same process, so the service object is used directly.
            tordatiaService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
            tordatiaService = null;
        }
    };

    protected void geolocate() {
        // Uses the last known GPS location if there is one, otherwise the network provider's.
        Location location = this.getLastKnownLocation(LocationManager.GPS_PROVIDER, R.string.not_support_gps);
        if (location != null) {
            try {
                // The flag is set before geocoding and reset on IOException, so the menu shows
                // geolocate only after a successful lookup.
                this.geolocated = true;
                Geocoder geocoder = new Geocoder(this);
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(),
                        location.getLongitude(), 1);
                // With no address the method returns early, skipping the menu refresh, while
                // geolocated stays true.
                if (addresses.isEmpty())
                    return;
                StationMapFragment map = (StationMapFragment) fragmentManager.findFragmentById(R.id.map_layout);
                // Zoom level 15, centred on the geocoded address rather than the raw fix.
                map.moveCamera(
                        addresses.get(0).getLatitude(),
                        addresses.get(0).getLongitude(),
                        15
                );
            } catch (IOException e) {
                this.geolocated = false;
                Log.e("MapActivity::onCreate", "IOException: " + e.getMessage(), e);
                toastLong(R.string.network_exception);
            }
            // Rebuilding the menu lets onPrepareOptionsMenu show or hide the geolocate action.
            this.invalidateOptionsMenu();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unbind from the tordatiaService
        if (mBound) {
            // Unbinding here pairs with the bind in onStart, so each start and stop cycle holds at
            // most one binding.
            unbindService(mConnection);
            mBound = false;
        }
    }

    /**
     * @return service loaded
     */
    public TordatiaService getService() {
        return tordatiaService;

    }

    /**
     * Load home
     *
     */
    public void loadHome() {

        // A new HomeFragment is added each time. The field tells loadMap, displayProgressBar and
        // onBackPressed that home is showing.
        this.home = new HomeFragment();

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.fadein, R.anim.fadeout);
        ft.add(R.id.map_layout_wrapper, home, "home_layout");
        ft.commit();
        // remove progressbar if present
        this.displayProgressBar(false);
        // hide map layout
        StationMapFragment map = (StationMapFragment) fragmentManager.findFragmentById(R.id.map_layout);
        map.hide();
        // hide ActionBar when showing home
        this.getActionBar().hide();
    }

    /**
     * Load map
     *
     */
    public void loadMap(String mapType) {
        /* wait service bounded before load map */
        if (!this.mBound || this.getService() == null) {
            // Without a connected service the call does nothing. The map type lives in the
            // service's manager, where the fragments read it.
            Log.v("MapActivity", "no tordatiaService bound");
            return;
        }
        /* set type */
        this.getService().getManager().setType(mapType);
        /* rebuild menu and load map */
        this.invalidateOptionsMenu();
        this.getActionBar().show();
        StationMapFragment map = (StationMapFragment) fragmentManager.findFragmentById(R.id.map_layout);
        map.hide();
        map.show();
        // Removes the home overlay if present and clears the field that onBackPressed uses to
        // choose between going home and finishing.
        if (this.home != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(R.anim.fadein, R.anim.fadeout);
            ft.hide(this.home);
            ft.detach(this.home);
            ft.remove(this.home);
            ft.commit();
            this.home = null;
        }
    }

    /**
     * On create manager
     *
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fragments are not rebuilt from a saved state: the details and info panels need the
        // service's stations, which a recreated activity has not reached yet, so it starts afresh.
        super.onCreate(null);
        // The action bar feature must be requested before setContentView. The bar stays hidden
        // until a map is loaded.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        this.getActionBar().hide();
        this.getActionBar().setDisplayHomeAsUpEnabled(true);

        // Permitting all operations stops StrictMode from flagging main-thread disk or network
        // work, such as the Geocoder calls in this class.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        this.setContentView(R.layout.map_activity);
        TordatiaApplication.notifyView("map_activity");

        // fragmentManager must be set before loadMapFragment and every other method that looks up
        // fragments.
        this.fragmentManager = getSupportFragmentManager();
        this.loadMapFragment();

        // Picks up a home fragment declared in the layout, otherwise home stays null.
        this.home = (HomeFragment) fragmentManager.findFragmentById(R.id.home_layout);

        /* App monitoring with newrelic */
        NewRelic.withApplicationToken(
                this.getString(R.string.newrelic_token)
        ).start(this.getApplication());
    }

    /**
     * On backpressed
     */
    @Override
    public void onBackPressed() {
        // Back first closes a detail panel, then returns to home, and only finishes from home.
        if (lastStation != null) {
            this.hideLastDetailsFragment();
        } else if (this.home == null) {
            this.loadHome();
        } else {
            this.finish();
        }
    }

    /**
     * On destroy
     *
     */
    @Override
    public void onDestroy() {
        StationMapFragment map = (StationMapFragment) fragmentManager.findFragmentById(R.id.map_layout);
        // The map is reset before super.onDestroy, while its fragment can still be found. An
        // activity left before its service connected has no station cache to reset.
        if (this.getService() != null) {
            map.reset();
        }
        super.onDestroy();
    }

    /**
     * Load location manager for further use and set up the map
     */
    public void loadMapFragment() {
        this.locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        StationMapFragment map = (StationMapFragment) fragmentManager.findFragmentById(R.id.map_layout);
        map.setUpMap();
    }

    /**
     * Only one detail panel is kept at a time. The previous one is removed first, and each panel
     * is tagged "station_" plus the id so it can be found again.
     */
    public void loadDetailsFragment(Station station) {
        // Keep track last station
        this.hideLastDetailsFragment();
        this.lastStation = station;
        FragmentTransaction ft = fragmentManager.beginTransaction();

        StationDetailsFragment stationFragment = new StationDetailsFragment(station);
        ft.setCustomAnimations(R.anim.from_bottom, R.anim.fadeout);

        ft.add(R.id.map_layout_wrapper, stationFragment, "station_" + station.getId());
        ft.commit();
    }

    public void hideLastDetailsFragment() {
        if (lastStation != null) {
            StationDetailsFragment stationFragment = (StationDetailsFragment) fragmentManager
                    .findFragmentByTag("station_" + lastStation.getId());

            // lastStation is cleared only when its fragment was found, otherwise it stays set.
            if (stationFragment != null) {
                hideDetailsFragment(lastStation);
                lastStation = null;
            }
        }
    }

    /**
     * Does not clear lastStation, so onConfigurationChanged can re-add the same station right
     * after.
     */
    public void hideDetailsFragment(Station station) {
        StationDetailsFragment stationFragment = (StationDetailsFragment) fragmentManager
                .findFragmentByTag("station_" + station.getId());
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.from_bottom, R.anim.fadeout);
        ft.hide(stationFragment);
        ft.detach(stationFragment);
        ft.remove(stationFragment);
        ft.commit();
    }

    /**
     * Returns the provider's last known location when it is enabled and has one. Otherwise it shows
     * the error toast and falls back to the network provider's last location, which may be null.
     */
    private Location getLastKnownLocation(final String provider, final int errorResId) {
        Location location = null;
        if (this.locationManager.isProviderEnabled(provider)) {
            location = this.locationManager.getLastKnownLocation(provider);
            if (null != location)
                return location;
        }
        this.toastLong(errorResId);
        location = this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        return location;
    }

}
