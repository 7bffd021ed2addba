/* Stand-in for the Baidu map SDK (not served here; a map renderer is not rebuilt): keeps what the app sets so that it can be read back. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class DotOptions extends OverlayOptions {
    public LatLng center;
    public int color;

    public DotOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public DotOptions color(int color) {
        this.color = color;
        return this;
    }

    public DotOptions radius(int radius) {
        return this;
    }
}
