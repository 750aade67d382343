/*
 * One timestamped reading of a station's free and available counts, with a reference to the
 * station that owns it. Setters return this so readings can be built in one chain.
 */
package com.tordatia.lib.model;

import java.util.Date;

public class StationDetail
{
	private Integer id;
	private Station station;
	private Integer free;
	private Integer available;
	private Date dateTime;

	public Integer getId()
	{
		return id;
	}

	public StationDetail setId(Integer id)
	{
		this.id = id;
		return this;
	}

	public Integer getFree()
	{
		return free;
	}

	public StationDetail setFree(Integer free)
	{
		this.free = free;
		return this;
	}

	public Integer getAvailable()
	{
		return available;
	}
	public StationDetail setAvailable(Integer available)
	{
		this.available = available;
		return this;
	}

	public Date getDateTime()
	{
		return dateTime;
	}

	public StationDetail setDateTime(Date dateTime)
	{
		this.dateTime = dateTime;
		return this;
	}

	public Station getStation()
	{
		return station;
	}

	/**
	 * Station.addDetail calls this, so a detail created but never added keeps a null station.
	 */
	public StationDetail setStation(Station station)
	{
		this.station = station;
		return this;
	}
}
