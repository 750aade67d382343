/*
 * Bound Android service that gives clients one shared StationManager and an address search. A
 * client binds, takes the service from the binder's getService, then calls its methods directly on
 * that same instance. Nearby station lookups pick a search radius from the map camera's zoom and
 * pass it to the manager, whose station cache lasts as long as this service instance. Autocomplete
 * sends the input to a search service and collects the address field of each result.
 */
package com.tordatia.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.tordatia.lib.manager.StationManager;
import com.tordatia.lib.model.Station;
import com.tordatia.lib.util.NetworkException;
import com.tordatia.lib.util.WebServiceManager;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TordatiaService extends Service
{
	public class TordatiaServiceBinder extends Binder
	{
		/**
		 * Returns the service object itself, which works only for clients running in the same
		 * process.
		 */
		public TordatiaService getService()
		{
			return TordatiaService.this;
		}
	}

	final IBinder binder = new TordatiaServiceBinder();
	/**
	 * One manager per service, so stations cached by earlier queries are reused by getStation
	 * until reset is called.
	 */
	final StationManager manager = new StationManager();
	final WebServiceManager webManager = new WebServiceManager();

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	public HashMap<Integer, Station> getNearStations(CameraPosition cameraPosition) throws NetworkException
	{
		LatLng position = cameraPosition.target;
		Float zoom = cameraPosition.zoom;
		Integer distance = 800;

		// The radius is 800 at zoom 15 and above and 1000 below it: zoom 14.5 gives 1000, zoom 15
		// gives 800.
		if (zoom < 15) {
			distance = 1000;
		}

		return getManager().getNearStations(position.latitude, position.longitude, distance);
	}

	/**
	 * Autocomplete an address using the search web service
	 *
	 * @param input
	 * @return list of matching addresses, or null on error
	 */
	public ArrayList<String> autocomplete(String input)
	{
		String webserviceAnswer;

		// Stays null when a failure happens before the list is created, such as a null input or an
		// unparsable answer. A failure inside the loop returns the addresses gathered so far.
		ArrayList<String> resultList = null;

		try {
			webserviceAnswer = webManager.sendGetRequest("http://maps.addresssearch.example/search?q=" + URLEncoder.encode(input, "utf8"));

			JSONObject jsonObj = new JSONObject(webserviceAnswer);
			JSONArray resultsJsonArray = jsonObj.getJSONArray("results");

			resultList = new ArrayList<String>(resultsJsonArray.length());

			for (int i = 0; i < resultsJsonArray.length(); i++)
			{
				String address = resultsJsonArray.getJSONObject(i).getString("address");

				if (address != null){
					resultList.add(address);
				}
			}
		}
		catch (JSONException e) {
			Log.e("StationManager", "Unable to parse attributes: " + e.getMessage(), e);
		}
		catch (Exception e) {
			Log.e("StationManager", "An error has occured: " + e.getMessage(), e);
		}

		return resultList;
	}

	public StationManager getManager()
	{
		return manager;
	}
}
