/*
 * Bundles a camera position with stations keyed by integer so both travel together as one update;
 * the getters hand back the same references the constructor stored.
 */
package com.tordatia.service.payload;

import com.tordatia.lib.model.Station;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.HashMap;

public class UpdatePayload {

	HashMap<Integer, Station> stations;
	CameraPosition position;

	public UpdatePayload(CameraPosition position, HashMap<Integer, Station> stations) {
		this.position = position;
		this.stations = stations;
	}

	public HashMap<Integer, Station> getStations() {
		return stations;
	}

	public CameraPosition getPosition() {
		return position;
	}

}
