package com.telnonix.EVLocSys;

/**
 * One fix of a device: serial, position, time ("yyyy-MM-dd HH:mm:ss") and fix type ("1" satellite,
 * "2" base station).
 */
public class PointInfo 
{
	private String sn;
	private float  lat;
	private float  lng;
	private String time;
	private String type;
	
	public PointInfo(String sn, float lat, float lng, String time, String type)
	{
		this.sn = sn;
		this.lat = lat;
		this.lng = lng;
		this.time = time;
		this.type = type;
	}
	
	public String getSn()
	{
		return sn;
	}
	
	public float getLat()
	{
		return lat;
	}
	
	public float getLng()
	{
		return lng;
	}
	
	public String getTime()
	{
		return time;
	}
	
	public String getType()
	{
		return type;
	}
}
