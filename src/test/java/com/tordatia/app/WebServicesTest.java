/*
 * Robolectric tests of station lookups against WebServicesServer, which each test starts before it
 * runs and starts again afterwards, while stop() makes the next request fail. They check that
 * StationManager reads near stations and caches them, serves a station from its cache or else
 * fetches it by id, and draws a square map image. They also check that TordatiaService picks its
 * search radius from the camera's zoom and answers autocomplete, giving null when the server is
 * down.
 */
package com.tordatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.tordatia.lib.manager.StationManager;
import com.tordatia.lib.model.Station;
import com.tordatia.lib.util.NetworkException;
import com.tordatia.service.TordatiaService;
import com.tordatia.stubs.WebServicesServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {
    /**
     * JUnit makes a new test instance for each test, so every test starts with an empty manager
     * cache.
     */
    private final StationManager manager = new StationManager();

    @Before
    public void listen() throws Exception {
        WebServicesServer.start();
    }

    /**
     * Starts the server again, so a test that stopped it leaves it running for the next test.
     */
    @After
    public void listenAgain() throws Exception {
        WebServicesServer.start();
    }

    @Test
    public void nearStationsAreReadFromTheServiceAndCached() throws Exception {
        // Stations come back keyed by id, and id 1 is the one at the query point itself.
        HashMap<Integer, Station> near = manager.getNearStations(48.857, 2.3415, 800);
        assertEquals(11, near.size());
        Station rivoli = near.get(1);
        assertEquals("2 Rue de Rivoli, 75001 Paris", rivoli.getAddress());
        assertEquals("Place du Chatelet", near.get(2).getAddress());
        assertEquals(48.857, rivoli.getLatitude(), 0);
        assertEquals(2.3415, rivoli.getLongitude(), 0);
        assertEquals(15, (int) rivoli.getAvailable());
        assertEquals(4, rivoli.getDetails().size());
        assertEquals(15, (int) rivoli.getDetails().get(0).getAvailable());
        // Details are ordered newest first, so the first detail is later than the second.
        assertTrue(rivoli.getDetails().get(0).getDateTime().after(rivoli.getDetails().get(1).getDateTime()));
        // The station read here is the very object now held in the manager's cache under the same
        // id.
        assertSame(rivoli, manager.getStations().get(1));
    }

    @Test
    public void theSearchRadiusIs800MetresFromZoom15And1000Below() throws Exception {
        TordatiaService service = Robolectric.setupService(TordatiaService.class);
        LatLng target = new LatLng(48.857, 2.3415);
        // At zoom 15 the 800 m search leaves station 12 out, while at 14.5 the 1000 m search
        // reaches it, so zoom 15 itself already uses 800 m.
        assertFalse(service.getNearStations(new CameraPosition(target, 15, 0, 0)).containsKey(12));
        assertTrue(service.getNearStations(new CameraPosition(target, 14.5f, 0, 0)).containsKey(12));
    }

    @Test(expected = NetworkException.class)
    public void nearStationsThrowWhenTheServiceIsDown() throws Exception {
        WebServicesServer.stop();
        manager.getNearStations(48.857, 2.3415, 800);
    }

    @Test
    public void aStationIsServedFromTheCacheElseFetchedById() throws Exception {
        WebServicesServer.stop();
        // With the server down and nothing cached, getStation still returns a Station with no
        // address rather than throwing.
        assertNull(manager.getStation(12).getAddress());
        WebServicesServer.start();
        Station fetched = manager.getStation(12);
        assertEquals("Place Saint-Michel", fetched.getAddress());
        assertEquals(48.849, fetched.getLatitude(), 0);
        assertEquals(4, fetched.getDetails().size());
        WebServicesServer.stop();
        // The server is stopped again, so this third call can succeed only from the cache,
        // returning the object fetched before.
        assertSame(fetched, manager.getStation(12));
    }

    @Test
    public void theMapImageIsASquareOfTheSizeAsked() {
        // Only the coordinates are set; the image must come back as 120 by 120 pixels.
        Station station = new Station().setLatitude(48.857).setLongitude(2.3415);
        Bitmap image = manager.getMapImage(station, 120);
        assertEquals(120, image.getWidth());
        assertEquals(120, image.getHeight());
    }

    @Test
    public void autocompleteGivesTheMatchingAddressesAndNullWhenTheRequestFails() throws Exception {
        TordatiaService service = Robolectric.setupService(TordatiaService.class);
        // Matching ignores case: lowercase "rivoli" and uppercase "PARIS" still find the address.
        assertEquals(Arrays.asList("2 Rue de Rivoli, 75001 Paris"), service.autocomplete("rivoli PARIS"));
        WebServicesServer.stop();
        // Once the server is stopped, the failed request gives null, not an empty list.
        assertNull(service.autocomplete("rivoli"));
    }
}
