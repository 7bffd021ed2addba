/* Stand-in for the Baidu route-search SDK (not served here): plans the straight segment between the two nodes. */
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.DrivingRouteLine;

import java.util.List;

/** Draws a driving route line on the map as one polyline. */
public class DrivingRouteOverlay {
    private final BaiduMap map;
    private DrivingRouteLine line;

    public DrivingRouteOverlay(BaiduMap map) {
        this.map = map;
    }

    public void setData(DrivingRouteLine line) {
        this.line = line;
    }

    public void addToMap() {
        if (line != null) {
            map.addOverlay(new PolylineOptions().width(5).color(0xAA3F51B5).points(line.getPoints()));
        }
    }

    /** Centres the map on the middle of the route's bounds. */
    public void zoomToSpan() {
        if (line == null || line.getPoints().isEmpty()) {
            return;
        }
        List<LatLng> points = line.getPoints();
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (LatLng p : points) {
            minLat = Math.min(minLat, p.latitude);
            maxLat = Math.max(maxLat, p.latitude);
            minLng = Math.min(minLng, p.longitude);
            maxLng = Math.max(maxLng, p.longitude);
        }
        map.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                .target(new LatLng((minLat + maxLat) / 2, (minLng + maxLng) / 2)).build()));
    }
}
