/*
 * Tests of the address search field and of geolocation, with Android's Geocoder replaced by a
 * shadow whose answers each test sets. device() resets the shadow's static list and failure flag
 * and gives the GPS provider a fix, so every test starts with GPS on and no address known.
 * Suggestions come from the stub web services through the adapter. Picking a suggestion or
 * geolocating asks the shadow geocoder and moves the camera to the address it returns.
 */
package com.tordatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.SearchView;

import com.google.android.gms.maps.model.CameraPosition;
import com.tordatia.adapter.PlacesAutoCompleteAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchAndGeolocateTest.DeviceGeocoder.class)
public class SearchAndGeolocateTest {
    /** The device's geocoder: it answers the addresses a test gives it, or fails. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static and shared across tests, so device() must reset them before each one.
         */
        static List<Address> addresses;
        static boolean fails;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            // Reverse lookups ignore the position and answer the same list as a name search.
            return getFromLocationName(null, maxResults);
        }

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
            if (fails) {
                throw new IOException("no network");
            }
            // Returns at most maxResults of the given addresses, and an empty list when none were
            // given.
            return addresses.subList(0, Math.min(maxResults, addresses.size()));
        }
    }

    private LocationManager locationManager;

    private static void answer(double latitude, double longitude) {
        // Only the coordinates are set; every other field keeps Address's defaults.
        Address address = new Address(Locale.FRANCE);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        DeviceGeocoder.addresses.add(address);
    }

    @Before
    public void device() {
        DeviceGeocoder.addresses = new ArrayList<Address>();
        DeviceGeocoder.fails = false;
        locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The fix is 48.8605, which differs from the 48.8606 the geocoder answers in the
        // geolocation test, so that test shows the camera follows the address and not the raw fix.
        fix.setLatitude(48.8605);
        fix.setLongitude(2.3376);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Types in the action bar's search field and waits for its suggestions. */
    private static AutoCompleteTextView type(MapActivity activity, String text) throws InterruptedException {
        // The widget's text field is found by the platform id search_src_text, looked up by name.
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();
        AutoCompleteTextView field = (AutoCompleteTextView) search.findViewById(
                search.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
        field.setText(text);
        // Suggestions arrive from the filter's worker thread, so the test polls until the adapter
        // has any.
        assertTrue(Device.waitFor(() -> field.getAdapter().getCount() > 0, 5000));
        return field;
    }

    @Test
    public void typingInTheSearchFieldSuggestsAddresses() throws Exception {
        MapActivity activity = Device.start();
        Device.choose(activity, R.id.index_available_button);
        PlacesAutoCompleteAdapter adapter = (PlacesAutoCompleteAdapter) type(activity, "quai des").getAdapter();
        // The stub service answers exactly one address for quai des.
        assertEquals(1, adapter.getCount());
        assertEquals("Quai des Orfevres", adapter.getItem(0));
    }

    @Test
    public void pickingAnAddressMovesTheMapThereAndHidesTheKeyboard() throws Exception {
        MapActivity activity = Device.start();
        Device.openMap(activity, R.id.index_available_button);
        AutoCompleteTextView field = type(activity, "rivoli");
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(field, 0);

        // The geocoder knows no address yet, so picking the suggestion leaves the camera at the
        // 48.857 start.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        Device.waitFor(() -> false, 100);
        assertEquals(48.857, StationMapFragment.map.getCameraPosition().target.latitude, 0.0001);

        // Now the geocoder has an address, so the same pick moves the camera there and hides the
        // keyboard shown above.
        answer(48.87, 2.33);
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        Device.waitFor(() -> false, 100);
        CameraPosition camera = StationMapFragment.map.getCameraPosition();
        assertEquals(48.87, camera.target.latitude, 0.0001);
        assertEquals(2.33, camera.target.longitude, 0.0001);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void geolocationMovesTheCameraToTheFixAndShowsTheMenuItem() throws Exception {
        // Given before start so that the geolocation run at start-up finds it; that move sets zoom
        // 15.
        answer(48.8606, 2.3377);
        MapActivity activity = Device.start();
        CameraPosition camera = StationMapFragment.map.getCameraPosition();
        assertEquals(48.8606, camera.target.latitude, 0.0001);
        assertEquals(15, camera.zoom, 0);
        Device.choose(activity, R.id.index_available_button);
        Device.waitFor(() -> false, 100);
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_geolocate).isVisible());

        // Replaced so that the menu item's geolocation has to produce a new position, 48.85.
        DeviceGeocoder.addresses.clear();
        answer(48.85, 2.36);
        shadowOf(activity).clickMenuItem(R.id.action_geolocate);
        Device.waitFor(() -> false, 100);
        assertEquals(48.85, StationMapFragment.map.getCameraPosition().target.latitude, 0.0001);
    }

    @Test
    public void withoutGpsAToastSaysSo() throws Exception {
        // With GPS off, start-up shows the not_support_gps toast.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MapActivity activity = Device.start();
        assertTrue(ShadowToast.showedCustomToast(activity.getString(R.string.not_support_gps), R.id.toast_text));
    }

    @Test
    public void aGeocoderFailureShowsTheNetworkToastAndHidesTheMenuItem() throws Exception {
        // When the geocoder throws at start-up, the network toast shows and the geolocate item
        // stays hidden once the map opens.
        DeviceGeocoder.fails = true;
        MapActivity activity = Device.start();
        assertTrue(ShadowToast.showedCustomToast(activity.getString(R.string.network_exception), R.id.toast_text));
        Device.choose(activity, R.id.index_available_button);
        Device.waitFor(() -> false, 100);
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_geolocate).isVisible());
    }
}
