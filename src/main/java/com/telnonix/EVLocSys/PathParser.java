/*
 * Collapses a GPS track into runs of nearby points and derives a map view for it. parse walks the
 * points in order and closes a run whenever a point lies more than ERROR degrees in latitude or
 * longitude from the run's first point. It then takes the bounding box of the runs to set the
 * static centerPoint and zoom, which keep their values between calls. Finally the runs pass
 * through Trace_filter, and its result is returned.
 */
package com.telnonix.EVLocSys;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PathParser {
	public static LatLng centerPoint = null;
	public static float zoom=16;
	/**
	 * Tolerance in degrees, applied to latitude and longitude separately.
	 */
	private static double ERROR = 0.0004;
	/**
	 * Scale steps: zoom becomes 19 minus the index of the first entry larger than the scaled
	 * extent.
	 */
	private static float zoomList[] = { 20, 50, 100, 200, 500, 1000, 2000, 5000,
		     10000, 20000, 25000, 50000, 100000, 200000, 500000, 1000000, 2000000};
	public static List<ConvergePointInfo> parse(List<PointInfo> pathList) {
	
		 List<ConvergePointInfo> list = new ArrayList<>();
		 List<PointInfo> tmp_pointInfo = new ArrayList<>();
		 int i; 
		 for(i=0; i<pathList.size(); i++){
			 PointInfo pointInfo = pathList.get(i);
			 // A point that would start a run but is the final input has nothing to join, so it
			 // becomes a run of count 1.
			 if(tmp_pointInfo.size() == 0){
				//还没有点
				 if(i<pathList.size()-1){
				 	tmp_pointInfo.add(pointInfo);
				 }
				 else{
					 //到了集合尾部
					 ConvergePointInfo cvPointInfo = new ConvergePointInfo(pointInfo,1);
					 list.add(cvPointInfo);
				 }
			 }
			 else{
				 PointInfo  exPointInfo = tmp_pointInfo.get(0);
				 // Compared with the run's first point rather than the previous one, so slow drift
				 // still breaks the run once it passes ERROR.
				 if(Math.abs(pointInfo.getLat() - exPointInfo.getLat())>ERROR ||
					Math.abs(pointInfo.getLng() - exPointInfo.getLng())>ERROR){
					//已经有点了，取第一个为代表，最后一个为结束
					ConvergePointInfo cvPointInfo = new ConvergePointInfo(tmp_pointInfo.get(0),tmp_pointInfo.get(tmp_pointInfo.size()-1),tmp_pointInfo.size());
					list.add(cvPointInfo);
					 tmp_pointInfo.clear();
					 // The point that broke the run starts the next one.
					 if(i<pathList.size()-1){
						 	tmp_pointInfo.add(pointInfo);
					 }
					 else{
						 //到了集合尾部
						 ConvergePointInfo cvPointInfo_1 = new ConvergePointInfo(pointInfo,1);
						 list.add(cvPointInfo_1);
					 }
				 }
				 else{
					 tmp_pointInfo.add(pointInfo);
					 //到了集合尾部
					 
					 if(i==pathList.size()-1){
						 ConvergePointInfo cvPointInfo = new ConvergePointInfo(tmp_pointInfo.get(0),tmp_pointInfo.get(tmp_pointInfo.size()-1),tmp_pointInfo.size());
						 list.add(cvPointInfo);
						 tmp_pointInfo.clear();
					 }
				 }
			 }
		 }
		// Max starts at 0 and min at 200, so the check below passes only after the runs have moved
		// all four bounds.
		float lat_max = 0,  lat_min = 200, lng_max = 0, lng_min = 200;
		 for (i = 0; i < list.size(); i++) {
			 
				PointInfo pointInfo = list.get(i);
				float lat = pointInfo.getLat();
				float lng = pointInfo.getLng();	
				lat_max = Math.max(lat, lat_max);
				lat_min = Math.min(lat, lat_min);
				lng_max = Math.max(lng, lng_max);
				lng_min = Math.min(lng, lng_min);								
		 }
		 
		if(lat_max != 0 && lng_max != 0 && lat_min != 200 && lng_min != 200){
			double len = Math.max(Math.abs(lat_max-lat_min), Math.abs(lng_max-lng_min));
			// pick the first zoom level whose scale exceeds the scaled extent
			len = Math.ceil(30000.0 * len);
			for(i=0; i<PathParser.zoomList.length; i++){
				if(len < PathParser.zoomList[i]){
					PathParser.zoom = 19-i;
					
					break;
				}
			}
			LatLng point = new LatLng(0.5*(lat_max+lat_min), 0.5*(lng_max+lng_min));
			CoordinateConverter converter  = new CoordinateConverter();  
			// The centre is converted from GPS coordinates into the map library's coordinate
			// system before it is stored.
			converter.from(CoordinateConverter.CoordType.GPS);  
			converter.coord(point);  
			PathParser.centerPoint = converter.convert();  
		}
		else if(pathList.size() > 0) {
				// An empty pathList skips this and keeps the last centre and zoom.
				double lat = pathList.get(pathList.size()-1).getLat();
				// Fallback: centre on the last raw point with a fixed zoom of 14.
				double lng = pathList.get(pathList.size()-1).getLng();
				LatLng point = new LatLng(lat, lng);
				CoordinateConverter converter  = new CoordinateConverter();  
				converter.from(CoordinateConverter.CoordType.GPS);  
				converter.coord(point);  
				PathParser.centerPoint = converter.convert();  
				PathParser.zoom = 14;
	      }
		
		// The filter receives the grouped runs and 50, and its output replaces the list that is
		// returned.
		Trace_filter trace = new Trace_filter(list, 50);
		list = trace.traceFilter(); 
		
		return list;
	}
	
	public static LatLng getCenterPoint(List<Map<String,Object>>  pathList)
	{
		LatLng center_pt = null;
	    for (int i = 0; i < pathList.size(); i++) {
			}
		return center_pt;
		
		
	}
	
	

}
