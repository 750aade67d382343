package com.tordatia.lib.manager;

import android.graphics.Bitmap;

import com.tordatia.lib.model.Station;
import com.tordatia.lib.util.NetworkException;

import java.util.HashMap;

/**
 * Only getNearStations declares a checked failure. The other methods must return a value even when
 * the network is unreachable.
 */
public interface StationManagerInterface
{
	/**
	 * Get cached stations
	 *
	 * @return HashMap of Station
	 */
	public HashMap<Integer, Station> getStations();

	/**
	 * Reset stations cache
	 */
	public void reset();

	/**
	 * Get a station related to an id
	 *
	 * @param id
	 * @return Station
	 */
	public Station getStation(int id);

	/**
	 * Get an image for google static map
	 *
	 * @param station
	 * @param size
	 * @return Bitmap image of the google static map
	 */
	public Bitmap getMapImage(Station station, int size);

	/**
	 * Get near stations
	 *
	 * @param latitude
	 * @param longitude
	 * @param radius of the search
	 *
	 * @return Array of tordatia Stations
	 */
	public HashMap<Integer, Station> getNearStations(Double latitude, Double longitude, Integer radius) throws NetworkException;
}
