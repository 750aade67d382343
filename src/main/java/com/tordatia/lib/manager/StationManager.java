package com.tordatia.lib.manager;

import android.graphics.Bitmap;
import android.util.Log;

import com.tordatia.lib.model.Station;
import com.tordatia.lib.model.StationDetail;
import com.tordatia.lib.util.NetworkException;
import com.tordatia.lib.util.WebServiceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Caches stations by id and fetches from the stations web service on a miss. The cache map is
 * shared by getStation and getNearStations.
 */
public class StationManager implements StationManagerInterface
{
	private HashMap<Integer, Station> stations;
	private String type;

	public StationManager()
	{
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getType()
	{
		// Defaults to "available" when unset. The value is sent as the type query parameter in
		// getNearStations.
		if (type == null) {
			type = "available";
		}

		return type;
	}

	public HashMap<Integer, Station> getStations()
	{
		// Created lazily so callers and addStation never see a null map.
		if (stations == null) {
			stations = new HashMap<Integer, Station>();
		}

		return stations;
	}

	public void reset()
	{
		// Replaces the map instead of clearing it, so a map returned earlier by getStations keeps
		// its old entries.
		stations = new HashMap<Integer, Station>();
	}

	/**
	 * Get a station related to an id
	 * 
	 * @param id
	 * @return A tordatia Station
	 */
	public Station getStation(int id)
	{
		Station station;

		// A cached station is returned without a network call and stays as it is until reset or a
		// later getNearStations refreshes it.
		if (isStationLoaded(id)) {
			station = stations.get(id);
		}
		else {
			// On any failure below, the error is logged and the partly filled station is returned
			// but not cached, so a later call fetches it again. A network failure yields "" from
			// get, which makes the JSON parse fail and leaves every field null.
			station = new Station();

			try {
				// Retrieve the station in a JSON format
				String url = "http://data.bikestations.example/api/stations/" + id;
				JSONObject jsonObject = new JSONObject(get(url));

				// Set the station's attributes
				station.setId(jsonObject.getInt("id"));
				station.setStationId(jsonObject.getInt("station_id"));
				// "computed_address" is preferred when present; otherwise "address" is required.
				station.setAddress(jsonObject.has("computed_address") ? jsonObject.getString("computed_address") : jsonObject.getString("address"));
				station.setFree(jsonObject.getInt("free"));
				station.setAvailable(jsonObject.getInt("available"));
				station.setTotal(jsonObject.getInt("total"));
				station.setLatitude(jsonObject.getDouble("latitude"));
				station.setLongitude(jsonObject.getDouble("longitude"));

				// Retrieve the station details in a JSON format
				JSONArray jsonDetails = jsonObject.getJSONArray("details");

				for (int y = 0; y < jsonDetails.length(); y++)
				{
					// Each details entry must be an object; anything else throws
					// ClassCastException, handled by the generic catch.
					JSONObject jsonDetail = (JSONObject) jsonDetails.get(y);

					// Convert the string datetime to Date type
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
					Date dateTime = sdf.parse(jsonDetail.getString("date_time"));

					// Create a new station's detail
					StationDetail stationDetail = new StationDetail();
					stationDetail
							.setId(jsonDetail.getInt("id"))
							.setFree(jsonDetail.getInt("free"))
							.setAvailable(jsonDetail.getInt("available"))
							.setDateTime(dateTime);

					// Add the station detail to the station
					station.addDetail(stationDetail);
				}

				// Put new station in reference array
				addStation(id, station);
			}
			catch (JSONException e) {
				Log.e("StationManager", "Unable to parse attributes: " + e.getMessage(), e);
			}
			catch (ParseException e) {
				Log.e("StationManager", "Unable to parse datetime: " + e.getMessage(), e);
			}
			catch (Exception e) {
				Log.e("StationManager", "An error has occured: " + e.getMessage(), e);
			}
		}

		return station;
	}

	public Bitmap getMapImage(Station station, int size)
	{
		// The same coordinates serve as map center and marker. The size is used for both sides, so
		// 300 requests a 300x300 image. The result is null if the download or decode fails.
		String url = "http://maps.googleapis.com/maps/api/staticmap?"
				+ "center=" + station.getLatitude() + "," + station.getLongitude()
				+ "&markers=" + station.getLatitude() + "," + station.getLongitude()
				+ "&zoom=16"
				+ "&size=" + size + "x" + size
				+ "&sensor=false";

		return getBitmap(url);
	}

	/**
	 * Get near stations
	 * 
	 * @param latitude
	 * @param longitude
	 * @param radius of the search
	 * @return Array of tordatia Stations
	 */
	public HashMap<Integer, Station> getNearStations(Double latitude, Double longitude, Integer radius) throws NetworkException
	{
		// Get cache stations
		stations = getStations();

		// Init variable for newly imported stations
		HashMap<Integer, Station> imported = new HashMap<Integer, Station>();

		JSONArray jsonStations;

		// An unparsable response, including the "" returned on a network error, becomes
		// NetworkException, so callers can tell "no data" apart from "no stations".
		try {
			// Retrieve the stations in a JSON format
			String url = "http://data.bikestations.example/api/stations/around?type=" + getType() + "&latitude=" + latitude.toString() + "&longitude=" + longitude.toString() + "&radius=" + radius.toString();
			jsonStations = new JSONArray(get(url));
		}
		catch (JSONException e) {
			Log.e("StationManagerError", "Unable to parse attributes: " + e.getMessage(), e);
			throw new NetworkException();
		}

		// A failure on one station stops the loop. Stations parsed before it stay in both the
		// cache and the result, and the failing one is added to neither.
		try {
			// Parse the JSON object to a station array
			for (int i = 0; i < jsonStations.length(); i++)
			{
				JSONObject jsonStation = (JSONObject) jsonStations.get(i);

				// Get station id
				int id = jsonStation.getInt("id");

				Station station = new Station();

				// Set the station's attributes
				station.setId(id);
				station.setStationId(jsonStation.getInt("station_id"));
				station.setAddress(jsonStation.has("computed_address") ? jsonStation.getString("computed_address") : jsonStation.getString("address"));
				station.setFree(jsonStation.getInt("free"));
				station.setAvailable(jsonStation.getInt("available"));
				station.setTotal(jsonStation.getInt("total"));

				// Here coordinates are nested in a "geoloc" object, unlike the single-station
				// response, which has them at the top level.
				JSONObject jsonGeoloc = (JSONObject) jsonStation.get("geoloc");
				station.setLatitude(jsonGeoloc.getDouble("latitude"));
				station.setLongitude(jsonGeoloc.getDouble("longitude"));

				// Retrieve the station details in a JSON format
				JSONArray jsonDetails = jsonStation.getJSONArray("details");

				for (int y = 0; y < jsonDetails.length(); y++)
				{
					JSONObject jsonDetail = (JSONObject) jsonDetails.get(y);

					// Convert the string datetime to Date type
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
					Date dateTime = sdf.parse(jsonDetail.getString("date_time"));

					// Create a new station's detail
					StationDetail stationDetail = new StationDetail();
					stationDetail
							.setId(jsonDetail.getInt("id"))
							.setFree(jsonDetail.getInt("free"))
							.setAvailable(jsonDetail.getInt("available"))
							.setDateTime(dateTime);

					// Add the station detail to the station
					station.addDetail(stationDetail);
				}

				// Put in cache stations
				addStation(id, station);

				// Put in near stations
				imported.put(id, station);
			}
		}
		catch (JSONException e) {
			Log.e("StationManagerError", "Unable to parse attributes: " + e.getMessage(), e);
		}
		catch (Exception e) {
			Log.e("StationManagerError", "An error has occured: " + e.getMessage(), e);
		}

		return imported;
	}

	/**
	 * Get a bitmap using an url
	 * 
	 * @param url
	 * @return Bitmap
	 */
	public Bitmap getBitmap(String url)
	{
		WebServiceManager webManager = new WebServiceManager();
		return webManager.getBitmap(url);
	}

	/**
	 * Assumes stations is non-null; both callers go through getStations first.
	 */
	private void addStation(int id, Station station)
	{
		stations.put(id, station);
	}

	private boolean isStationLoaded(int id)
	{
		return getStations().containsKey(id);
	}

	/**
	 * Get a service response in a string
	 * 
	 * @param url
	 * @return String
	 */
	private String get(String url)
	{
		// Returns "" rather than throwing when the request fails.
		WebServiceManager webManager = new WebServiceManager();
		return webManager.sendGetRequest(url);
	}
}
