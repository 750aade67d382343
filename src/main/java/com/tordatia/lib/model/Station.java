/*
 * Holds one station's counts and position plus a list of timestamped details. Every setter returns
 * this, so a station can be filled in one chained expression. Details are added one at a time
 * through addDetail, which also links each detail back to this station. getReversedDetails builds
 * its reversed copy once and keeps it.
 */
package com.tordatia.lib.model;

import java.util.ArrayList;
import java.util.Collections;

public class Station
{
	private Integer id;
	private Integer stationId;
	private String address;
	private Integer free;
	private Integer available;
	private Integer total;
	private Double latitude;
	private Double longitude;

	/**
	 * Starts empty, so getDetails never returns null, and details keep the order in which
	 * addDetail received them.
	 */
	private ArrayList<StationDetail> stationDetails = new ArrayList<StationDetail>();
	/**
	 * Stays null until the first getReversedDetails call builds it.
	 */
	private ArrayList<StationDetail> reversedStationDetails;

	public Integer getId()
	{
		return id;
	}

	public Station setId(Integer id)
	{
		this.id = id;
		return this;
	}

	public Integer getStationId()
	{
		return stationId;
	}

	public Station setStationId(Integer stationId)
	{
		this.stationId = stationId;
		return this;
	}

	public String getAddress()
	{
		return address;
	}

	public Station setAddress(String address)
	{
		this.address = address;
		return this;
	}

	public Integer getFree()
	{
		return free;
	}

	public Station setFree(Integer free)
	{
		this.free = free;
		return this;
	}

	public Integer getAvailable()
	{
		return available;
	}

	public Station setAvailable(Integer available)
	{
		this.available = available;
		return this;
	}

	public Integer getTotal()
	{
		return total;
	}

	public Station setTotal(Integer total)
	{
		this.total = total;
		return this;
	}

	public Double getLatitude()
	{
		return latitude;
	}

	public Station setLatitude(Double latitude)
	{
		this.latitude = latitude;
		return this;
	}

	public Double getLongitude()
	{
		return longitude;
	}

	public Station setLongitude(Double longitude)
	{
		this.longitude = longitude;
		return this;
	}

	/**
	 * The back reference is set before the add, so getStation on any detail held here returns this
	 * station.
	 */
	public Station addDetail(StationDetail detail)
	{
		detail.setStation(this);
		stationDetails.add(detail);
		return this;
	}

	/**
	 * Returns the live list, so changes made by a caller change this station's details.
	 */
	public ArrayList<StationDetail> getDetails()
	{
		return stationDetails;
	}

	public ArrayList<StationDetail> getReversedDetails()
	{
		// Once built, the copy is reused: with details A, B, C this returns C, B, A, and after
		// adding D it still returns C, B, A.
		if (reversedStationDetails != null) {
			return reversedStationDetails;
		}

		// Copying first leaves stationDetails in its original order when the copy is reversed.
		reversedStationDetails = new ArrayList<StationDetail>(getDetails());
		Collections.reverse(reversedStationDetails);

		return reversedStationDetails;

	}
}
