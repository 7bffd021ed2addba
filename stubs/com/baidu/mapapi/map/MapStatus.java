/* Stand-in for the Baidu map SDK (not served here; a map renderer is not rebuilt): keeps what the app sets so that it can be read back. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatus {
    public final LatLng target;
    public final float zoom;

    MapStatus(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static final class Builder {
        private LatLng target;
        private float zoom = -1;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        /** What is not set stays as the map has it. */
        public MapStatus build() {
            return new MapStatus(target, zoom);
        }
    }
}
