/* Stand-in for the Baidu map SDK (not served here; a map renderer is not rebuilt): keeps what the app sets so that it can be read back. */
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
