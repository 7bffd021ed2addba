/*
 * Wraps a PointInfo with a count and a start and end time, so a run of points can be held as one
 * point at the first point's position; distance and speed compare two such points.
 */
package com.telnonix.EVLocSys;

import java.sql.Timestamp;

public class ConvergePointInfo extends PointInfo 
{
	private int    convergeCnt;
	private String strTime;
	private String endTime;
	
	public ConvergePointInfo(PointInfo pt, int cnt)
	{
		super(pt.getSn(), pt.getLat(), pt.getLng(), pt.getTime(), pt.getType());
		this.setStrTime(pt.getTime());
		this.setEndTime(pt.getTime());
		this.setConvergeCnt(cnt);
	}
	
	public ConvergePointInfo(PointInfo ptStr, PointInfo ptEnd, int cnt)
	{
		super(ptStr.getSn(), ptStr.getLat(), ptStr.getLng(), ptStr.getTime(), ptStr.getType());
		this.setStrTime(ptStr.getTime());
		this.setEndTime(ptEnd.getTime());
		this.setConvergeCnt(cnt);
	}
	
	public float distance(ConvergePointInfo ptSrc)
	{
		float dis   = 0;
		float lat_a = Math.abs(this.getLat() - ptSrc.getLat());
		float lng_a = Math.abs(this.getLng() - ptSrc.getLng());
		
		// Flat approximation: degree differences are scaled by 111120, the longitude part is
		// further scaled by the cosine of this point's latitude, and the two are combined by
		// Pythagoras.
		dis = (float) Math.pow(((Math.pow(111120.0F * lng_a * Math.cos(3.1415926525 * this.getLat() / 180), 2)) + Math.pow(111120.0F * lat_a, 2)), 0.5);
		
		return dis;
	}
	
	public float speed(ConvergePointInfo ptSrc)
	{
		float dis = distance(ptSrc);
		// The value in seconds is a millisecond gap from ptSrc's start to this end time;
		// Timestamp.valueOf throws on strings not in yyyy-mm-dd hh:mm:ss form.
		float seconds = Math.abs(Timestamp.valueOf(this.getEndTime()).getTime() - Timestamp.valueOf(ptSrc.getStrTime()).getTime());

        // Multiplying by 1000 gives distance per second: 100 over 20000 ms is 5; a zero gap yields
        // Infinity or NaN.
        return (dis * 1000 / seconds);
	}
	
	public int getConvergeCnt()
	{
		return convergeCnt;
	}
	
	public void setConvergeCnt(int cnt)
	{
		this.convergeCnt = cnt;
	}

	public String getStrTime() 
	{
		return strTime;
	}

	public void setStrTime(String strTime) 
	{
		this.strTime = strTime;
	}

	public String getEndTime() 
	{
		return endTime;
	}

	public void setEndTime(String endTime)
	{
		this.endTime = endTime;
	}
}
